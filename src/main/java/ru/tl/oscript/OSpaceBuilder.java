/*
 * Builds the compiled ospaces for every module folder under one source directory. process checks
 * the command line and calls initBuilder, buildAllProjectOSpaces and then stopBuilder in a finally
 * block. initBuilder fills the shared fields p and vm, and buildOll relies on vm being set.
 * buildAllProjectOSpaces finds each module's ini file, reads the ospace names from it and hands
 * each name to buildOll, which writes the output into the module's "ospace" folder. Subclasses can
 * replace initBuilder and stopBuilder to start and end the VM in another way.
 */
package ru.tl.oscript;

import com.opentext.allevik.vm.process.RemoteOScriptVMProcess;
import com.opentext.oscript.IOScriptVM;
import com.opentext.oscript.OSpaceDTO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import allevik.OScriptCompilerListener;
import allevik.OScriptVMListener;
import allevik.plugin.AllevikPluginHelper;

public class OSpaceBuilder {
    
    /**
     * Stays null until initBuilder succeeds; stopBuilder checks for that before exiting the
     * process.
     */
    protected RemoteOScriptVMProcess p;
    /**
     * Set by initBuilder and used by every buildOll call.
     */
    protected IOScriptVM vm;
    
    public static void main(String[] args) throws BuilderException, RemoteException {
        OSpaceBuilder builder = new OSpaceBuilder();
        builder.process(args);
    }

    protected void process(String[] args) throws BuilderException, RemoteException {
        System.out.println("Start parameters");
        for (String p : args) {
            System.out.println(p);
        }
        
        // With no arguments, the JAVA_OPTS example and the usage line are printed, and then the
        // run fails.
        if (args.length == 0) {
            String msg = String.format(
                    "Usage: "
                    + "java [JAVA_OPTS] "
                    + "classpath [OT ojlib jars] "
                    + "%1$s.OSpaceBuilder [<OTProject>\\srcmodules]",
                    OSpaceBuilder.class.getPackage().getName());
            System.out.println(
                    "JAVA_OPTS example\n"
                    + "set RMI_PORT=1099\n" +
                    "set JAVA_OPTS=-Dfile.encoding=UTF-8\n" +
                    "set JAVA_OPTS=%JAVA_OPTS% -Djava.library.path=%OT_PATH%\\bin\\\n" +
                    "set JAVA_OPTS=%JAVA_OPTS% -Doclipse.rmiPort=%RMI_PORT%\n" +
                    "set JAVA_OPTS=%JAVA_OPTS% -Doclipse.startupScript=%OT_PATH%\\ide_startup.lxe\n" +
                    "set JAVA_OPTS=%JAVA_OPTS% -Doclipse.configFile=%OT_PATH%\\config\\opentext.ini\n" +
                    "set JAVA_OPTS=%JAVA_OPTS% -Doclipse.remoteObject=otbuilderprocess\n" +
                    "set JAVA_OPTS=%JAVA_OPTS% -Doclipse.startByEclipse=false");
            System.out.println(msg);
            throw new BuilderException(msg);
        }
        // Only the first argument is read; any others are printed but ignored.
        String modulepath = args[0];

        try {
            System.out.println("Start vm");
            
            initBuilder();
            System.out.println("VM started");
            
            buildAllProjectOSpaces(modulepath);
            
            System.out.println("Build fineshed");
        } catch (Throwable ex) {
            ex.printStackTrace();
            throw new BuilderException(ex.getMessage(), ex);
        } finally {
            stopBuilder();
        }
    }
    
    /**
     * True only when the system property holds "true" in any letter case; it is read once, when
     * the builder is constructed.
     */
    protected boolean removeSources = Boolean.getBoolean("ru.ospaceBuilder.removeSources");

    /**
     * The order matters: getRemoteOScriptVMProcess already runs processStartup, then the VM is
     * created, then the startup script and listener run.
     */
    public void initBuilder() throws BuilderException, RemoteException {
        p = AllevikPluginHelper.getRemoteOScriptVMProcess();
        vm = p.newVM(new OScriptVMListener(), false);
        p.runStartupAndListener();
        System.out.println(vm);
    }

    public void stopBuilder() throws RemoteException {
        if (Objects.nonNull(p))
            p.exit();
    }

    public void buildAllProjectOSpaces(String srcmodules) throws BuilderException {
        File srcFolder = new File(srcmodules);
        // A missing path and a plain file fail the same way.
        if(!srcFolder.isDirectory()) 
            throw new BuilderException(String.format("Path '%1$s' does not exists", srcmodules));

        // List all modules
        for (File modulePath : srcFolder.listFiles())
        {
             // Plain files and folders without a matching ini file are skipped silently.
             if (modulePath.isDirectory()) {
                File moduleIniFile = getModuleIniFile(modulePath);
                if (moduleIniFile != null) {
                    System.out.println(modulePath.getAbsolutePath());
                    System.out.println(moduleIniFile.getAbsoluteFile());
                    // Read list of ospaces
                    List<String> ospaces = getOSpacesFromIni(moduleIniFile);
                    System.out.println(ospaces);

                    // Create output directory
                    File ospaceFolder = new File(modulePath.getAbsolutePath() + File.separator + "ospace");
                    // An existing output folder is reused, and its old files are not cleared.
                    if (!ospaceFolder.exists())
                    {
                        ospaceFolder.mkdirs();
                    }
                    // A RemoteException from one ospace is logged, and the remaining ospaces of
                    // the module are still built; the module then fails as a whole, and later
                    // modules are not reached.
                    boolean hasBuildErrors = false;
                    // Build ospaces and output to folder
                    System.out.println(String.format("Building module %1$s:", modulePath.getName()));
                    for (String ospaceName : ospaces) 
                    {
                        try {
                            System.out.println(String.format("Building ospace \"%1$s\"", ospaceName));
                            // Sources are read from the upper-cased ospace folder, and that folder
                            // is deleted only after its own build succeeds and only when
                            // removeSources is set.
                            buildOll(modulePath.getAbsolutePath(), ospaceName, ospaceFolder.getAbsolutePath());
                            // Remove directory with sources from modulePath
                            if (removeSources)
                                deleteDirectory(new File(modulePath.getAbsolutePath() + File.separator + ospaceName.toUpperCase()));
                        } catch (RemoteException ex) {
                            Logger.getLogger(OSpaceBuilder.class.getName()).log(Level.SEVERE, null, ex);
                            hasBuildErrors = true;
                        } catch (IOException ex) {
                            Logger.getLogger(OSpaceBuilder.class.getName()).log(Level.SEVERE, null, ex);
                            throw new BuilderException(ex.getMessage(), ex);
                        }
                    }
                    if (hasBuildErrors) {
                        throw new BuilderException("Build failed. See console output for details");
                    }
                }
                
            }
        }
    }

    /**
     * Keeps the value of each line that starts with "ospace_" and splits into exactly two parts on
     * "=". For example, "ospace_0=mymod" yields "mymod", while "ospace_0=a=b" and "ospace_0=" are
     * dropped. The second case splits to one part because split removes trailing empty strings.
     * Values keep their whitespace and their order in the file.
     */
    private List<String> getOSpacesFromIni(File ini) throws BuilderException {
        try {
            List<String> ospaces = new ArrayList<String>();
            List<String> lines = Files.readAllLines(Paths.get(ini.getAbsolutePath()));
            for (String line : lines) {
                if (line.startsWith("ospace_"))
                {
                    String[] lineElements = line.split("=");
                    if (lineElements.length == 2)
                        ospaces.add(lineElements[1]);
                }
            }
            return ospaces;
        } catch (IOException ex) {
            throw new BuilderException(ex.getMessage(), ex);
        }
    }
    
    private File getModuleIniFile(File modulePath) {
        // The filter matches ".ini" in any letter case.
        File[] iniFiles = modulePath.listFiles((File dir, String name) -> name.toLowerCase().endsWith(".ini"));
        if (iniFiles.length == 0)
        {
            return null;
        }
        String moduleFolderName = modulePath.getName().toLowerCase();
        for (File f : iniFiles) {
            // An ini file matches when the folder name, in lower case, starts with the ini name
            // minus its four-character extension; for example, "MyModule.ini" matches the folder
            // "mymodule_1_0". The first match in listing order is returned.
            if (moduleFolderName.startsWith(f.getName().toLowerCase().substring(0, f.getName().length() - 4)))
                return f;
        }
        return null;
    }

    /**
     * Parses the sources from srcModulePath/OSPACENAME, then writes the compiled ospace into
     * targetPath. A zero builder handle means the sources did not parse, and is thrown as a
     * RemoteException without compiling or freeing anything.
     */
    public void buildOll(String srcModulePath, String ospaceName, String targetPath) throws RemoteException {
        // The digest handle is created fresh for each ospace and passed into the parse.
        long digest = vm.newDigest();
        long builderPtr = vm.parseTree(ospaceName, srcModulePath+File.separator+ospaceName.toUpperCase(), digest, new OScriptCompilerListener());
        if (builderPtr == 0)
            throw new RemoteException(String.format("The ospace \"%1$s\" did not parse", ospaceName));
        // Если ранее открывали ospace, то нужно его закрыть
        OSpaceDTO ospace = vm.getOSpace(ospaceName);
        if (ospace != null)
            vm.closeOSpace(ospaceName);
        try {
            // On Windows the output file gets the ".oll" extension; on other systems the bare
            // ospace name is used. For example, "mymod" becomes ospace\mymod.oll on Windows.
            if (isWindows())
            {
                vm.compileOLL(targetPath + File.separator + ospaceName + ".oll", builderPtr, new OScriptCompilerListener());
            }
            else
            {
                vm.compileOLL(targetPath + File.separator + ospaceName, builderPtr, new OScriptCompilerListener());
            }
        } finally {
            // The builder handle is released once compileOLL returns or throws.
            vm.freeOLLBuilder(builderPtr);
        }
    }

    /**
     * os.name is printed on every call, and "win" is matched anywhere in it, in any letter case.
     */
    private static boolean isWindows() {
        System.out.println(System.getProperty("os.name"));
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

     /**
      * Deletes children before their parent, because File.delete fails on a non-empty directory.
      * listFiles returns null for a plain file, which ends the recursion. A failed delete is
      * printed to standard error and not thrown, so the build carries on.
      */
     private void deleteDirectory(File file)
    {
        // store all the paths of files and folders present inside directory
        File[] subfiles = file.listFiles();
        if (subfiles != null)
        {
            for (File subfile : subfiles)
            {
                // delete the content recursively
                System.out.println("Visit " + subfile);
                deleteDirectory(subfile);
            }
        }

        if (file.delete()) {
            System.out.printf("Delete : %s%n", file);
        } else {
            System.err.printf("Unable to delete file or directory : %s%n", file);
        }
    }
}
