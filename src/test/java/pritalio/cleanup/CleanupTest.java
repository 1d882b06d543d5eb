/*
 * Drives the cleanup tool in-process through `Cleanup.run` with captured output streams, and once
 * as a separate JVM, to check its exit codes, messages and deletions. The `cleanup` helper always
 * adds a `--temp-dir` and an `--emu-root` under the JUnit folder, so tests that pass more
 * `--temp-dir` options add further roots. Staging folders are built by `stale`, which backdates
 * every entry with the shared `OLD` time. Exit code 0 means success, 1 means a scan failure and 2
 * means an argument error.
 */
package pritalio.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class CleanupTest {
    /**
     * Computed once, when the class loads, as 48 hours before that moment. Folders carrying this
     * time are treated as stale by the tool in every test here.
     */
    private static final FileTime OLD = FileTime.from(Instant.now().minus(Duration.ofHours(48)));

    @TempDir
    Path dir;

    /**
     * Exit code and the text written to each stream, decoded as UTF-8.
     */
    private record Result(int code, String out, String err) {}

    // Runs the tool on a temp root and an emulator root inside the JUnit folder, never the real ones.
    private Result cleanup(Path temp, String... more) {
        // Mutable copy, because `List.of` is immutable and the extra arguments are appended next.
        List<String> args = new ArrayList<>(List.of("--temp-dir", temp.toString(), "--emu-root", dir.resolve("emu").toString()));
        args.addAll(List.of(more));
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        int code = Cleanup.run(args.toArray(String[]::new), new PrintStream(out, true), new PrintStream(err, true));
        return new Result(code, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    // Makes a folder holding the given files (five bytes each), all 48 hours old, children first.
    private static Path stale(Path folder, String... files) throws IOException {
        Files.createDirectories(folder);
        // Each file is backdated straight after it is written.
        for (String file : files) age(Files.writeString(folder.resolve(file), "12345"));
        // The folder is aged last, because creating its children updates its modification time.
        // `toRealPath` resolves any linked parent so the expected path text matches what the tool
        // prints.
        return age(folder).toRealPath();
    }

    private static Path age(Path path) throws IOException {
        // `NOFOLLOW_LINKS` ages a symbolic link itself rather than its target. The null arguments
        // leave the access and creation times unchanged.
        Files.getFileAttributeView(path, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setTimes(OLD, null, null);
        return path;
    }

    @Test
    void helpPrintsUsage() {
        for (String option : List.of("--help", "-h")) {
            Result result = cleanup(dir, option);
            assertEquals(0, result.code());
            assertTrue(result.out().contains("Usage: java -jar WII-UU-Cleanup.jar [--apply]"), result.out());
        }
    }

    @Test
    void argumentErrorsReturnTwo() {
        // A blank path counts as missing, and an option such as `--apply` in path position is not
        // taken as a path.
        String[][] cases = {{"--bogus"}, {"--temp-dir"}, {"--emu-root", " "}, {"--temp-dir", "--apply"}};
        String[] messages = {"Unknown option --bogus", "Missing path for --temp-dir", "Missing path for --emu-root",
            "Missing path for --temp-dir"};
        for (int i = 0; i < cases.length; i++) {
            Result result = cleanup(dir, cases[i]);
            assertEquals(2, result.code());
            assertEquals(messages[i] + ". See --help.", result.err().strip());
        }
    }

    @Test
    void previewListsStagingFoldersOfEveryRoot() throws IOException {
        Path first = dir.resolve("one"), second = dir.resolve("two");
        // Matching names here: `wiiuu-upgrade-` with a numeric suffix, `wiiuu-web.` and
        // `wiiuu-app.` with a non-empty suffix, and `wiiuu-actions-`.
        List<Path> listed = List.of(stale(first.resolve("wiiuu-upgrade-12"), "a", "b"),
            stale(first.resolve("wiiuu-web.Ab3"), "a"), stale(second.resolve("wiiuu-actions-7")),
            stale(second.resolve("wiiuu-app.x9"), "a"));
        // A non-numeric upgrade suffix, an empty `web.` suffix and an unrelated name are not
        // eligible even when old.
        List<Path> unlisted = List.of(stale(first.resolve("wiiuu-upgrade-x"), "a"),
            stale(first.resolve("wiiuu-web."), "a"), stale(second.resolve("other"), "a"));
        Result result = cleanup(first, "--temp-dir", second.toString());
        assertEquals(0, result.code(), result.err());
        // Five bytes per file, so two, one, zero and one files give 10, 5, 0 and 5, which total
        // the 20 checked below.
        int[] sizes = {10, 5, 0, 5};
        for (int i = 0; i < listed.size(); i++)
            assertTrue(result.out().contains("Would remove " + listed.get(i) + " (" + sizes[i] + " bytes)"), result.out());
        for (Path path : unlisted) assertFalse(result.out().contains(path + " ("), result.out());
        assertTrue(result.out().contains("4 staging folder(s), 20 bytes eligible for removal."), result.out());
        assertTrue(result.out().contains("rerun with --apply to delete."));
        // Preview mode must leave every listed folder in place.
        for (Path path : listed) assertTrue(Files.exists(path));
    }

    @Test
    void previewListsKnownEmulatorNewFolders() throws IOException {
        Path emulators = dir.resolve("emu/emulators");
        // Only `.new` folders for a known emulator name qualify, so `unknown.new` and the plain
        // `dolphin` folder are ignored.
        Path known = stale(emulators.resolve("dolphin.new"), "a");
        stale(emulators.resolve("unknown.new"), "a");
        stale(emulators.resolve("dolphin"), "a");
        Result result = cleanup(dir.resolve("temp"));
        assertTrue(result.out().contains("Would remove " + known + " (5 bytes)"), result.out());
        assertTrue(result.out().contains("1 staging folder(s), 5 bytes eligible for removal."), result.out());
    }

    @Test
    void applyDeletesEligibleFolders() throws IOException {
        Path temp = dir.resolve("temp");
        // The nested folder is made first, so the outer `stale` call ages the parent after both
        // children exist. Size counts nested files: 5 + 5 = 10 bytes.
        stale(temp.resolve("wiiuu-upgrade-1/inner"), "a");
        Path removed = stale(temp.resolve("wiiuu-upgrade-1"), "b");
        Path kept = stale(temp.resolve("wiiuu-kept"), "a");
        Result result = cleanup(temp, "--apply");
        assertEquals(0, result.code(), result.err());
        assertTrue(result.out().contains("Removed " + removed + " (10 bytes)"), result.out());
        assertTrue(result.out().contains("1 staging folder(s), 10 bytes removed."), result.out());
        assertFalse(Files.exists(removed));
        assertTrue(Files.exists(kept));
    }

    @Test
    void defaultRootsComeFromHomeJavaTempAndEnvironment() throws Exception {
        Path home = Files.createDirectories(dir.resolve("home")), location = dir.resolve("location");
        // The trailing newline must be tolerated, because the test expects `location/tmp` to be
        // found as a root.
        Files.writeString(home.resolve(".pritalio-location"), location + "\n");
        List<Path> listed = List.of(stale(location.resolve("tmp/wiiuu-upgrade-1")),
            stale(home.resolve(".pritalio/tmp/wiiuu-upgrade-2")), stale(dir.resolve("java/wiiuu-upgrade-3")),
            stale(dir.resolve("env/wiiuu-upgrade-4")), stale(dir.resolve("xdg/pritalio-emulators/emulators/cemu.new")));
        // The JVM is started from the directory holding the compiled `Cleanup` class, with no
        // arguments, so it runs a preview.
        Path classes = Path.of(Cleanup.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.home=" + home, "-Djava.io.tmpdir=" + dir.resolve("java"), "-cp", classes.toString(),
            "pritalio.cleanup.Cleanup").redirectErrorStream(true);
        // Clearing the environment keeps the real `TMPDIR` and `XDG_DATA_HOME` from adding roots
        // outside the test folder.
        builder.environment().clear();
        builder.environment().put("TMPDIR", dir.resolve("env").toString());
        builder.environment().put("XDG_DATA_HOME", dir.resolve("xdg").toString());
        Process process = builder.start();
        // Output is read fully before `waitFor`, so a full pipe cannot block the child.
        // `redirectErrorStream` puts errors into the same text for the assertion message.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), out);
        for (Path path : listed) assertTrue(out.contains("Would remove " + path + " (0 bytes)"), out);
        // Five roots: the location file, the home folder, the Java temp dir, `TMPDIR`, and the
        // emulator folder under `XDG_DATA_HOME`.
        assertTrue(out.contains("5 staging folder(s)"), out);
    }

    @Test
    void applyKeepsRecentFoldersAndLinks() throws IOException {
        Path temp = dir.resolve("temp"), outside = stale(dir.resolve("outside"), "target");
        Path recent = temp.resolve("wiiuu-upgrade-1");
        Files.createDirectories(recent);
        // The folder itself is backdated but holds a fresh file, so recency is judged by its
        // contents too.
        Files.writeString(recent.resolve("new"), "1");
        age(recent);
        // An old symbolic link with an eligible name must not even be mentioned, and its target
        // must survive.
        Path linked = age(Files.createSymbolicLink(temp.resolve("wiiuu-upgrade-2"), outside));
        Path holder = temp.resolve("wiiuu-upgrade-3");
        Files.createDirectories(holder);
        // A real folder holding a link to an outside file is removed at 0 bytes, so the link is
        // neither sized nor followed when deleting.
        age(Files.createSymbolicLink(holder.resolve("link"), outside.resolve("target")));
        holder = age(holder).toRealPath();
        Result result = cleanup(temp, "--apply");
        assertTrue(result.out().contains("Skipped " + recent.toRealPath() + " (recent activity)"), result.out());
        assertFalse(result.out().contains(linked.toString()), result.out());
        assertTrue(result.out().contains("Removed " + holder + " (0 bytes)"), result.out());
        assertTrue(Files.exists(recent.resolve("new")) && Files.isSymbolicLink(linked) && !Files.exists(holder));
        assertTrue(Files.exists(outside.resolve("target")));
    }

    @Test
    void applySkipsFolderNamedByRunningProcess() throws Exception {
        Path temp = dir.resolve("temp"), busy = stale(temp.resolve("wiiuu-upgrade-1"), "log");
        // `tail -f` keeps the log open and names it on its command line; this test needs `tail` on
        // the path.
        Process tail = new ProcessBuilder("tail", "-f", busy.resolve("log").toString()).start();
        try {
            Result result = cleanup(temp, "--apply");
            assertTrue(result.out().contains("Skipped " + busy + " (referenced by a running process)"), result.out());
            assertTrue(Files.exists(busy.resolve("log")));
        } finally {
            // Stops `tail` even when an assertion fails, so the process does not outlive the test.
            tail.destroy();
        }
    }

    @Test
    void scanFailuresReturnOne() throws IOException {
        Path file = Files.writeString(dir.resolve("file"), "x");
        // A regular file given as the temp root cannot be scanned, while the missing root below is
        // silently skipped with code 0.
        Result result = cleanup(file);
        assertEquals(1, result.code());
        assertTrue(result.err().startsWith("Could not scan " + file + ": "), result.err());
        assertEquals(0, cleanup(dir.resolve("missing")).code());
    }
}
