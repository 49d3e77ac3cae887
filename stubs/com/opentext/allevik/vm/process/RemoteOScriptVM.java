// Stand-in for the OScript VM, which no registry serves: only what this project's code uses.
// It checks brackets instead of compiling OScript, and writes an ospace as the text of its sources.
package com.opentext.allevik.vm.process;

import com.opentext.oscript.IOScriptVM;
import com.opentext.oscript.IOScriptVMListener;
import com.opentext.oscript.OScriptVM;
import com.opentext.oscript.OSpaceDTO;
import com.opentext.oscript.compiler.AbstractRemoteCompilerListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Keeps the VM's handle tables and its open ospaces.
 */
public class RemoteOScriptVM implements IOScriptVM {

    private record Script(String name) {}
    private record Value(String text) {}
    private record Digest() {}
    private record OLLBuilder(String ospaceName, Path folder, Map<Path, String> sources, boolean hasParseErrors) {}
    private record Mismatch(char bracket, int row, int col) {}

    private final OScriptVM vm;
    private final Map<Long, Object> handles = new HashMap<>();
    private final Map<String, OSpaceDTO> ospaces = new HashMap<>();
    private long lastHandle;

    public RemoteOScriptVM(OScriptVM vm, RemoteOScriptVMProcess process) {
        this.vm = vm;
    }

    private long add(Object target) {
        handles.put(++lastHandle, target);
        return lastHandle;
    }

    private <T> T get(long handle, Class<T> type) throws RemoteException {
        Object target = handles.get(handle);
        if (!type.isInstance(target)) {
            throw new RemoteException("Unknown " + type.getSimpleName() + " handle: " + handle);
        }
        return type.cast(target);
    }

    /**
     * Finds the first ( ) [ ] { } that does not match, outside "..." strings; rows and columns
     * count from 1.
     */
    private static Mismatch mismatch(String text) {
        List<Mismatch> open = new ArrayList<>();
        boolean inString = false;
        int row = 1;
        int col = 0;
        for (char c : text.toCharArray()) {
            col++;
            if (c == '\n') {
                row++;
                col = 0;
            } else if (c == '"') {
                inString = !inString;
            } else if (!inString && "([{".indexOf(c) >= 0) {
                open.add(new Mismatch(c, row, col));
            } else if (!inString && ")]}".indexOf(c) >= 0) {
                if (open.isEmpty() || "([{".indexOf(open.get(open.size() - 1).bracket()) != ")]}".indexOf(c)) {
                    return new Mismatch(c, row, col);
                }
                open.remove(open.size() - 1);
            }
        }
        return open.isEmpty() ? null : open.get(open.size() - 1);
    }

    static String read(Path file) throws RemoteException {
        try {
            return new String(Files.readAllBytes(file));
        } catch (IOException ex) {
            throw new RemoteException("Cannot read " + file, ex);
        }
    }

    public long compileScript(String source, String name, AbstractRemoteCompilerListener listener) {
        Mismatch m = mismatch(source);
        if (m == null) {
            return add(new Script(name));
        }
        if (listener != null) {
            listener.error("Unmatched '" + m.bracket() + "'", name, m.row(), m.col(), m.col());
        }
        return 0;
    }

    public long stringToValue(String text) {
        return add(new Value(text));
    }

    public void deleteValues(long[] values) {
        for (long value : values) {
            handles.remove(value);
        }
    }

    /**
     * Does not interpret OScript: reports the script's name and its argument values to the VM
     * listener, unless the listener asks to stop.
     */
    public void runScript(long script, long[] args, boolean debug) throws RemoteException {
        IOScriptVMListener listener = vm.getListener();
        if (listener.checkAsyncStatus() != 0) {
            return;
        }
        List<String> values = new ArrayList<>();
        for (long arg : args) {
            values.add(get(arg, Value.class).text());
        }
        listener.dbg("run " + get(script, Script.class).name() + " " + values);
    }

    public long newDigest() {
        return add(new Digest());
    }

    public long parseTree(String ospaceName, String sourceFolder, long digest,
            AbstractRemoteCompilerListener listener) throws RemoteException {
        get(digest, Digest.class);
        Path folder = Paths.get(sourceFolder);
        if (!Files.isDirectory(folder)) {
            listener.parseError("Source folder not found", sourceFolder, 0, 0, 0, 0);
            return 0;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        } catch (IOException ex) {
            throw new RemoteException("Cannot list " + folder, ex);
        }
        Map<Path, String> sources = new LinkedHashMap<>();
        boolean hasParseErrors = false;
        for (Path file : files) {
            String text = read(file);
            sources.put(folder.relativize(file), text);
            Mismatch m = mismatch(text);
            if (text.isEmpty()) {
                listener.parseWarning("Empty source", file.toString(), 0, 0, 0, 0);
            } else if (m != null) {
                listener.parseError("Unmatched '" + m.bracket() + "'", file.toString(), m.row(), m.col(), m.row(), m.col());
                hasParseErrors = true;
            }
        }
        return add(new OLLBuilder(ospaceName, folder, sources, hasParseErrors));
    }

    public OSpaceDTO getOSpace(String ospaceName) {
        return ospaces.get(ospaceName);
    }

    public void closeOSpace(String ospaceName) {
        ospaces.remove(ospaceName);
    }

    /**
     * Writes each source's path relative to its source folder, then the text that parseTree read,
     * and opens the ospace. An ospace that is still open cannot be compiled again.
     */
    public void compileOLL(String targetFile, long builder, AbstractRemoteCompilerListener listener)
            throws RemoteException {
        OLLBuilder b = get(builder, OLLBuilder.class);
        if (b.hasParseErrors()) {
            String message = "The ospace " + b.ospaceName() + " has parse errors";
            listener.error(message, b.folder().toString(), 0, 0, 0);
            throw new RemoteException(message);
        }
        if (ospaces.containsKey(b.ospaceName())) {
            throw new RemoteException("The ospace " + b.ospaceName() + " is open");
        }
        StringBuilder out = new StringBuilder();
        b.sources().forEach((path, text) -> out.append(path).append('\n').append(text).append('\n'));
        try {
            Files.write(Paths.get(targetFile), out.toString().getBytes());
        } catch (IOException ex) {
            throw new RemoteException("Cannot write " + targetFile, ex);
        }
        ospaces.put(b.ospaceName(), new OSpaceDTO());
    }

    public void freeOLLBuilder(long builder) {
        handles.remove(builder);
    }

    /**
     * Drops every handle and closes every ospace.
     */
    void shutdown() {
        handles.clear();
        ospaces.clear();
    }
}
