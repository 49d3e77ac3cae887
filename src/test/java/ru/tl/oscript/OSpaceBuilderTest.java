/*
 * Drives OSpaceBuilder.process against module folders created in a temporary srcmodules directory,
 * then checks both the captured console and the files left behind. Each test writes a module's ini
 * file and its source folders, calls build, and asserts on the ospace files under the module's
 * ospace folder and on the printed messages. System.out and System.err both go to one buffer that
 * is set before each test; the streams are restored after each test, and the removeSources
 * property that one test sets is cleared then too. The expected ospace contents follow
 * RemoteOScriptVM.compileOLL, which writes each source's relative path, a newline, its text and
 * another newline.
 */
package ru.tl.oscript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs OSpaceBuilder.process as its main does, with the VM stand-in set up by the oclipse.*
 * properties that the pom gives the tests.
 */
class OSpaceBuilderTest {

    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards, so modules from one
     * test never reach another; it is the only argument passed to process.
     */
    @TempDir
    Path srcmodules;

    /**
     * Both streams share this buffer, so assertions see standard output and error together, in the
     * order they were printed.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream console;
    private PrintStream errConsole;

    /**
     * Before each test, both streams are swapped for the buffer; the originals are kept so restore
     * can put them back, or later tests in the same JVM would print into this buffer.
     */
    @BeforeEach
    void captureConsole() {
        console = System.out;
        errConsole = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(out, true));
    }

    @AfterEach
    void restore() {
        System.setOut(console);
        System.setErr(errConsole);
        // removesTheSourcesOfABuiltOSpace sets this property; if it stayed set,
        // buildsEachModuleWithAMatchingIni would lose MYSPACE and fail its check that the sources
        // are kept.
        System.clearProperty("ru.ospaceBuilder.removeSources");
    }

    /**
     * Creates the parent folders first, so a nested path such as MYSPACE/sub/a.os needs only one
     * call; an existing file is overwritten.
     */
    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Calls process as a main would, with the srcmodules folder as the only command-line argument.
     */
    private void build() throws Exception {
        new OSpaceBuilder().process(new String[] {srcmodules.toString()});
    }

    @Test
    void buildsEachModuleWithAMatchingIni() throws Exception {
        // mymodule_1_0 with MyModule.ini is expected to build, while mymodul, whose ini name is
        // longer than its folder name, is expected to be skipped and get no ospace folder.
        Path module = srcmodules.resolve("mymodule_1_0");
        write(module.resolve("MyModule.ini"), "ospace_0=myspace\n");
        write(module.resolve("MYSPACE/a.os"), "function F()\nend\n");
        Path other = srcmodules.resolve("mymodul");
        write(other.resolve("mymodule.ini"), "ospace_0=myspace\n");
        write(other.resolve("MYSPACE/a.os"), "function F()\nend\n");

        build();

        // The ospace myspace is read from the upper-case folder MYSPACE and written to
        // ospace/myspace; the expected text traces compileOLL: the relative path a.os, a newline,
        // the source text, then one more newline.
        assertEquals("a.os\nfunction F()\nend\n\n", Files.readString(module.resolve("ospace/myspace")));
        // The sources stay, because removeSources is not set in this test.
        assertTrue(Files.exists(module.resolve("MYSPACE/a.os")));
        assertFalse(Files.exists(other.resolve("ospace")));
        assertTrue(out.toString().contains("VM started"));
        assertTrue(out.toString().contains("Build fineshed"));
    }

    @Test
    void refusesAMissingArgumentOrPath() {
        // With no argument, process throws before any VM work: the usage text becomes the message,
        // an example of JAVA_OPTS is printed, and 'Start vm' must not appear.
        BuilderException usage = assertThrows(BuilderException.class, () -> new OSpaceBuilder().process(new String[0]));
        assertTrue(usage.getMessage().startsWith("Usage: java [JAVA_OPTS]"));
        assertTrue(out.toString().contains("JAVA_OPTS example"));
        assertFalse(out.toString().contains("Start vm"));

        // A path that does not exist is refused, and the message quotes the path exactly as it was
        // given.
        Path missing = srcmodules.resolve("missing");
        BuilderException path = assertThrows(BuilderException.class,
                () -> new OSpaceBuilder().process(new String[] {missing.toString()}));
        assertEquals("Path '" + missing + "' does not exists", path.getMessage());
    }

    @Test
    void reportsCompileProblemsAndBuildsTheOtherOSpaces() throws Exception {
        Path module = srcmodules.resolve("mymodule_1_0");
        // Three ospaces in ini order: bad has unbalanced brackets, missing has no source folder,
        // and good has one valid file and one empty file.
        write(module.resolve("MyModule.ini"), "ospace_0=bad\nospace_1=missing\nospace_2=good\n");
        // Tracing RemoteOScriptVM.mismatch: '(' opens at row 1, then ']' at row 2, column 1 does
        // not match it, so ']' is reported and parseTree marks the ospace as having parse errors.
        write(module.resolve("BAD/b.os"), "function G(\n]\n");
        write(module.resolve("GOOD/a.os"), "function F()\nend\n");
        // An empty source gives only a parse warning, so good still builds.
        write(module.resolve("GOOD/empty.os"), "");

        // process goes on past the failing ospaces and throws one summary exception at the end,
        // after good has been written.
        BuilderException failed = assertThrows(BuilderException.class, this::build);

        assertEquals("Build failed. See console output for details", failed.getMessage());
        String console = out.toString();
        // The parse error names the file path exactly as parseTree passes it.
        assertTrue(console.contains("[PARSE_ERROR] File " + module.resolve("BAD/b.os")));
        // (?s) lets . span line breaks, so the test only needs a [PROBLEM] report somewhere before
        // an [ERROR] one.
        assertTrue(console.matches("(?s).*\\[PROBLEM\\].*\\[ERROR\\].*"));
        // The missing ospace is reported under its upper-case folder MISSING, which is the path
        // parseTree received and found not to be a directory.
        assertTrue(console.contains("[PARSE_ERROR] File " + module.resolve("MISSING")));
        assertTrue(console.contains("[PARSE_WARNING] File " + module.resolve("GOOD/empty.os")));
        // Neither failing ospace may leave a file behind, while good's is written.
        assertFalse(Files.exists(module.resolve("ospace/bad")));
        assertFalse(Files.exists(module.resolve("ospace/missing")));
        assertTrue(Files.exists(module.resolve("ospace/good")));

        // An ini with only a failing ospace must also end in the exception, not in a quiet
        // success.
        Files.writeString(module.resolve("MyModule.ini"), "ospace_0=missing\n");
        assertThrows(BuilderException.class, this::build);
    }

    @Test
    void removesTheSourcesOfABuiltOSpace() throws Exception {
        // Cleared again in restore.
        System.setProperty("ru.ospaceBuilder.removeSources", "true");
        Path module = srcmodules.resolve("mymodule_1_0");
        write(module.resolve("MyModule.ini"), "ospace_0=myspace\n");
        // The nested sub folder checks that the whole source tree is removed, not only its
        // top-level files.
        write(module.resolve("MYSPACE/sub/a.os"), "function F()\nend\n");

        build();

        assertTrue(Files.exists(module.resolve("ospace/myspace")));
        assertFalse(Files.exists(module.resolve("MYSPACE")));
        // The deletion is logged with the full path of the source folder.
        assertTrue(out.toString().contains("Delete : " + module.resolve("MYSPACE")));
    }

    @Test
    void keepsOnlyWellFormedIniLinesInFileOrder() throws Exception {
        Path module = srcmodules.resolve("mymodule_1_0");
        // An upper-case ini name still matches. Only ospace_2 and ospace_3 should survive: the
        // empty value, the value holding a second '=' and the name=c key are all expected to be
        // dropped.
        write(module.resolve("MYMODULE.INI"), "ospace_0=\nospace_1=a=b\nname=c\nospace_2=twice\nospace_3=twice\n");
        write(module.resolve("TWICE/a.os"), "function F()\nend\n");

        build();

        // Duplicate names are kept, in file order, rather than merged.
        assertTrue(out.toString().contains("[twice, twice]"));
        // split gives one more piece than there are matches as long as text follows the last
        // match, so this counts exactly two builds of twice.
        assertEquals(2, out.toString().split("Building ospace \"twice\"").length - 1);
        assertTrue(Files.exists(module.resolve("ospace/twice")));
    }
}
