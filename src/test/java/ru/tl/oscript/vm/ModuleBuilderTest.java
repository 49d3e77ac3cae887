/*
 * Runs ModuleBuilder's main in a separate java process, started from the current java.home and
 * class path, with the config file and startup script passed as system properties and a srcmodules
 * folder as the argument. The child's output and errors are merged and read in full, and each test
 * checks the exit code, the text and the files left behind. The startup script is expected to run
 * through RemoteOScriptVM.runScript, which sends 'run <name> [<args>]' to the listener's dbg.
 */
package ru.tl.oscript.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts ModuleBuilder in a child JVM, since it ends its JVM, with the allevik.* properties.
 */
class ModuleBuilderTest {

    @TempDir
    Path dir;

    private String output;

    private int run(String configFile, Path startupScript, Path srcmodules) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dallevik.configFile=" + configFile, "-Dallevik.startupScript=" + startupScript,
                ModuleBuilder.class.getName(), srcmodules.toString())
                .redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child never blocks on a full pipe
        // while the test waits for it.
        output = new String(process.getInputStream().readAllBytes());
        return process.waitFor();
    }

    @Test
    void runsTheStartupScriptThenBuildsAndExitsZero() throws Exception {
        Path module = dir.resolve("srcmodules/mymodule_1_0");
        Files.createDirectories(module.resolve("GOOD"));
        Files.createDirectories(module.resolve("BAD"));
        Files.writeString(module.resolve("MyModule.ini"), "ospace_0=good\nospace_1=bad\n");
        Files.writeString(module.resolve("GOOD/a.os"), "function F()\nend\n");
        Files.writeString(module.resolve("BAD/b.os"), "function G(\n");
        // A relative path, resolved against the test's working directory.
        Path startup = Paths.get("stubs/ide_startup.lxe");

        // The exit code is 0 even though bad fails: the failure is printed rather than returned as
        // the status. The output is passed as the assertion message to show what happened.
        assertEquals(0, run("stubs/opentext.ini", startup, dir.resolve("srcmodules")), output);

        // runStartupAndListener compiles the script under the name file:<path> and runs it with
        // the one value 'true', which runScript prints as [true].
        assertTrue(output.contains("dbg=run file:" + startup + " [true]"), output);
        assertTrue(Files.exists(module.resolve("ospace/good")));
        assertTrue(output.contains("Build failed. See console output for details"), output);
    }

    @Test
    void stopsOnABadConfigFileOrStartupScript() throws Exception {
        Path startup = dir.resolve("bad.lxe");
        Files.writeString(startup, "function Void Startup(\n");

        // A config file that cannot be read still ends with status 0, and its name must appear in
        // the output.
        assertEquals(0, run("missing.ini", Paths.get("stubs/ide_startup.lxe"), dir));
        assertTrue(output.contains("missing.ini"), output);

        // The '(' in bad.lxe is never closed, so compileScript returns 0 and runStartupAndListener
        // throws this message; the exit status is still 0.
        assertEquals(0, run("stubs/opentext.ini", startup, dir));
        assertTrue(output.contains("The startup script did not compile: " + startup), output);
    }
}
