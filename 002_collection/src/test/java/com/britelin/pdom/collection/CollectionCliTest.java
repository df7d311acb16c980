/*
 * Runs the collection command line as a separate JVM for each command, using this test's class
 * path, and checks each run's exit code and combined output. The state carried from one command to
 * the next lives only in the collection directory. The tests cover the document commands, the
 * index commands checked with the SanityCheck program, and the usage text for wrong calls.
 */
package com.britelin.pdom.collection;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the command line as its users do: each command a new process through Main. */
class CollectionCliTest {

    @TempDir
    File tmp;

    /**
     * Two books, each with id and price attributes, title and author children, and loose text.
     */
    static final String BOOKS = "<books>"
        + "<book id='b1' price='12'><title>Blue Sky</title><author>Ann Lee</author>A story of the sky</book>"
        + "<book id='b2' price='9'><title>Red Sea</title><author>Bob Ray</author>Waves and sand</book>"
        + "</books>";

    File write(String name, String text) throws Exception {
        File file = new File(tmp, name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** Output and exit code of one run, as "code|output". */
    static String run(String main, Object... args) throws Exception {
        // The command is the java binary under java.home, then -cp with the test class path, then
        // the main class, then each argument's toString, which for a File is its path.
        String[] command = new String[args.length + 4];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = main;
        for (int i = 0; i < args.length; i++) command[i + 4] = args[i].toString();
        // Standard error is merged into the output so that error messages are captured; all output
        // is read before waitFor so the child cannot block on a full pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Putting the code first lets a check such as startsWith("0|") test the exit status.
        return p.waitFor() + "|" + out;
    }

    static String cli(Object... args) throws Exception {
        return run("com.britelin.pdom.collection.Main", args);
    }

    @Test
    void documentCommands() throws Exception {
        File dir = new File(tmp, "coll");
        File books = write("books.xml", BOOKS);
        File films = write("films.xml", "<films><film id='f1'>Alien</film></films>");
        File bad = write("bad.xml", "<films><film>");

        // A successful create prints "success:" and leaves the __pdom_collection__ file; a second
        // create in the same directory exits 1.
        assertTrue(cli("create", dir).startsWith("0|success:"));
        assertTrue(new File(dir, "__pdom_collection__").exists());
        String again = cli("create", dir);
        assertTrue(again.startsWith("1|") && again.contains("error encountered:"), again);
        // With only a file argument, the document is named by the file's absolute path, as the
        // listing below shows; with a name and a file, the given name is used.
        assertTrue(cli("add-document", dir, books).startsWith("0|"));
        assertTrue(cli("add-document", dir, "films", films).startsWith("0|"));
        // A malformed file exits 1 and, as the listing shows, adds no document.
        assertTrue(cli("add-document", dir, "broken", bad).startsWith("1|"));

        String list = cli("documents", dir);
        // The listing prints each document name on its own line, indented by two spaces.
        assertTrue(list.contains("  " + books.getAbsolutePath() + "\n"), list);
        assertTrue(list.contains("  films\n"), list);
        assertFalse(list.contains("broken"), list);

        assertTrue(cli("rename-document", dir, "films", "movies").startsWith("0|"));
        assertTrue(cli("rename-document", dir, "nothere", "other").startsWith("1|"));
        assertTrue(cli("remove-document", dir, books.getAbsolutePath()).startsWith("0|"));
        list = cli("documents", dir);
        // Once books.xml is removed, the renamed film document is the only name left, on the last
        // line.
        assertTrue(list.endsWith("\n  movies\n"), list);
        assertFalse(list.contains("books.xml"), list);
    }

    @Test
    void indexCommandsAndSanityCheck() throws Exception {
        File dir = new File(tmp, "coll");
        cli("create", dir);
        cli("add-document", dir, "one", write("one.xml", BOOKS));
        // The arguments are name, type, matched element and key path; types are given as "String",
        // "string" and "int", and the full-text index takes only a name.
        assertTrue(cli("add-sv-index", dir, "byid", "String", "book", "@id").startsWith("0|"));
        assertTrue(cli("add-mv-index", dir, "byauthor", "string", "book", "author").startsWith("0|"));
        assertTrue(cli("add-sv-index", dir, "byprice", "int", "book", "@price").startsWith("0|"));
        assertTrue(cli("add-ft-index", dir, "words").startsWith("0|"));
        // "two" is added after the indices exist, so SanityCheck also covers indices that were
        // updated on add.
        cli("add-document", dir, "two", write("two.xml",
            "<books><book id='b3' price='30'><title>Green Hill</title><author>Ann Lee</author>sky high</book></books>"));

        String list = cli("indices", dir);
        for (String name : new String[] {"byid", "byauthor", "byprice", "words"}) {
            assertTrue(list.contains("  " + name + "\n"), list);
        }
        String check = run("com.britelin.pdom.collection.SanityCheck", dir);
        assertTrue(check.startsWith("0|") && check.contains("OK"), check);

        assertTrue(cli("remove-index", dir, "byprice").contains("Removed index 'byprice'"));
        assertFalse(cli("indices", dir).contains("byprice"));
        assertTrue(cli("remove-document", dir, "one").startsWith("0|"));
        check = run("com.britelin.pdom.collection.SanityCheck", dir);
        assertTrue(check.startsWith("0|") && check.contains("OK"), check);

        // Deleting the files whose names start with index_1 makes SanityCheck report an error
        // opening that index, yet add-document still succeeds, and the listing keeps words while
        // byid is gone.
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith("index_1")) assertTrue(f.delete());
        }
        check = run("com.britelin.pdom.collection.SanityCheck", dir);
        assertTrue(check.contains("Error opening index_1"), check);
        assertTrue(cli("add-document", dir, "three", write("three.xml", BOOKS)).startsWith("0|"));
        list = cli("indices", dir);
        assertTrue(list.startsWith("0|") && list.contains("  words\n") && !list.contains("byid"), list);
        // With the pdom_ files deleted, SanityCheck exits 1 and reports a failure.
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith("pdom_")) assertTrue(f.delete());
        }
        check = run("com.britelin.pdom.collection.SanityCheck", dir);
        assertTrue(check.startsWith("1|") && check.contains("failed"), check);
    }

    @Test
    void wrongCommandsPrintTheUsage() throws Exception {
        // An unknown command, a missing directory, too few index arguments, and no arguments at
        // all each print the usage text.
        assertTrue(cli("frobnicate", tmp).contains("usage: java com.britelin.pdom.collection.Main"));
        assertTrue(cli("documents").contains("usage:"));
        assertTrue(cli("add-sv-index", tmp, "byid", "String").contains("usage:"));
        assertTrue(cli().contains("usage:"));
    }
}
