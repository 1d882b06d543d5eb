/*
 * Finds and optionally deletes leftover update staging folders under temp roots and "<name>.new"
 * folders under an emulator root. run parses options, builds the list of roots, and calls find to
 * gather candidate directories. Each candidate then goes through inspect, which walks it and
 * records every entry's attributes. In apply mode it also goes through a process check and then
 * delete, which re-inspects and compares against that record before removing anything. The exit
 * code is 0 on success, 1 after any scan or cleanup error, or 2 for bad options.
 */
package pritalio.cleanup;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class Cleanup {
    /**
     * Matches whole names only, because find calls matches(), e.g. "wiiuu-upgrade-42" or
     * "wiiuu-web.Ab3"; "wiiuu-upgrade-" with no digits does not match.
     */
    private static final Pattern UPDATE_STAGE = Pattern
        .compile("wiiuu-(?:(?:upgrade|actions)-[0-9]+|(?:web|app)\\.[A-Za-z0-9]+)");
    /**
     * Base names accepted before a ".new" suffix in the emulator root; the lookup is
     * case-sensitive.
     */
    private static final Set<String> EMULATORS = Set.of(
        "fceux", "snes9x", "mgba", "mupen64plus", "mednafen", "melonds", "ppsspp",
        "flycast", "dolphin", "azahar", "cemu", "ryujinx", "duckstation", "rpcs3",
        "shadps4", "pcsx2");
    private static final LinkOption NOFOLLOW = LinkOption.NOFOLLOW_LINKS;

    public static void main(String[] args) {
        int code = run(args, System.out, System.err);
        // Exit is called only for nonzero codes, so a zero result lets main return normally.
        if (code != 0) System.exit(code);
    }

    static int run(String[] args, PrintStream out, PrintStream err) {
        boolean apply = false;
        List<Path> tempRoots = new ArrayList<>();
        Path emulatorRoot = defaultEmulatorRoot();
        try {
            for (int i = 0; i < args.length; i++) switch (args[i]) {
                case "--apply" -> apply = true;
                // ++i moves past the value so the loop does not reread it as an option; repeating
                // --temp-dir adds more roots, while --emu-root keeps only the last value.
                case "--temp-dir" -> tempRoots.add(pathArgument(args, ++i));
                case "--emu-root" -> emulatorRoot = pathArgument(args, ++i);
                case "--help", "-h" -> {
                    out.println("""
                        WII-UU Cleanup (Java 17+)
                        Usage: java -jar WII-UU-Cleanup.jar [--apply] [--temp-dir DIR] [--emu-root DIR]
                          Preview is the default. Close WII-UU and its installers before --apply.
                          A staging folder and everything in it must be at least 24 hours old.
                          --temp-dir DIR  Override the system temp roots. May be repeated.
                          --emu-root DIR  Root used by emulators.sh --prefix (above emulators/).
                        """);
                    return 0;
                }
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        } catch (IllegalArgumentException exception) {
            err.println(exception.getMessage() + ". See --help.");
            // Usage errors, including a missing path, end here with code 2 before anything is
            // scanned.
            return 2;
        }

        // Defaults apply only when no --temp-dir was given, so a single explicit root replaces
        // this whole list.
        if (tempRoots.isEmpty()) {
            Path home = Path.of(System.getProperty("user.home"));
            String configured = System.getenv("PRITALIO_HOME");
            Path locationFile = home.resolve(".pritalio-location");
            if ((configured == null || configured.isBlank()) && Files.isRegularFile(locationFile)) {
                try {
                    // Only one trailing newline is stripped, so a file holding "dir\n" yields
                    // "dir". A read failure is printed but does not mark the run failed.
                    configured = Files.readString(locationFile).replaceFirst("\\r?\\n$", "");
                } catch (IOException exception) {
                    err.println("Could not read " + locationFile + ": " + exception.getMessage());
                }
            }
            if (configured != null && !configured.isBlank()) tempRoots.add(Path.of(configured).resolve("tmp"));
            tempRoots.add(home.resolve(".pritalio/tmp"));
            tempRoots.add(Path.of(System.getProperty("java.io.tmpdir")));
            // The same directory may be added more than once here; find resolves each root to its
            // real path, so the candidate set keeps one copy of each child.
            for (String variable : List.of("TMPDIR", "TEMP", "TMP")) {
                String directory = System.getenv(variable);
                if (directory != null && !directory.isBlank()) tempRoots.add(Path.of(directory));
            }
        }

        // Anything modified after this instant makes its candidate skip.
        FileTime cutoff = FileTime.from(Instant.now().minus(Duration.ofHours(24)));
        LinkedHashSet<Path> candidates = new LinkedHashSet<>();
        boolean failed = false;
        // |= keeps failed true once any root could not be scanned; a missing root still counts as
        // success.
        for (Path root : tempRoots) failed |= !find(root, true, candidates, err);
        if (emulatorRoot != null) failed |= !find(emulatorRoot.resolve("emulators"), false, candidates, err);

        long bytes = 0;
        int count = 0;
        for (Path candidate : candidates) try {
            // Preview mode also inspects, so recent or redirected folders show as Skipped there
            // too.
            Map<Path, Entry> tree = inspect(candidate, cutoff);
            if (apply) {
                // Checked only before deleting; a process whose command line cannot be read counts
                // as not using the folder.
                if (inUse(candidate)) throw new Skip("referenced by a running process");
                delete(candidate, tree, cutoff);
            }
            // Directory entries carry 0 bytes, so this is the total of regular files only.
            long size = tree.values().stream().mapToLong(Entry::bytes).sum();
            out.printf("%s %s (%d bytes)%n", apply ? "Removed" : "Would remove", candidate, size);
            bytes += size;
            count++;
        } catch (Skip skipped) {
            out.println("Skipped " + candidate + " (" + skipped.getMessage() + ")");
        } catch (IOException exception) {
            err.println("Could not " + (apply ? "clean " : "inspect ") + candidate + ": " + exception.getMessage());
            failed = true;
        }
        out.printf("%d staging folder(s), %d bytes %s.%n", count, bytes, apply ? "removed" : "eligible for removal");
        if (!apply && count > 0) out.println("Close WII-UU and its installers, then rerun with --apply to delete.");
        return failed ? 1 : 0;
    }

    private static Path pathArgument(String[] args, int index) {
        // When the option is the last argument, index equals args.length and args[index - 1] is
        // the option itself, e.g. a trailing "--temp-dir" gives "Missing path for --temp-dir".
        if (index >= args.length || args[index].isBlank() || args[index].startsWith("--"))
            throw new IllegalArgumentException("Missing path for " + args[index - 1]);
        return Path.of(args[index]);
    }

    private static Path defaultEmulatorRoot() {
        String configured = System.getenv("PRITALIO_EMU_ROOT");
        if (configured != null && !configured.isBlank()) return Path.of(configured);
        // Off Linux with no PRITALIO_EMU_ROOT set, null turns off the emulator scan.
        if (!System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("linux")) return null;
        String xdg = System.getenv("XDG_DATA_HOME");
        Path data = xdg == null || xdg.isBlank()
            ? Path.of(System.getProperty("user.home"), ".local", "share") : Path.of(xdg);
        return data.resolve("pritalio-emulators");
    }

    // Collects update staging folders (temp roots) or "<emulator>.new" folders (emulator root).
    private static boolean find(Path root, boolean tempFolder, Set<Path> found, PrintStream err) {
        // Resolving the root first gives each child a real-path prefix, which inspect's
        // path-equality checks depend on; a missing root throws NoSuchFileException here.
        try (DirectoryStream<Path> children = Files.newDirectoryStream(root.toRealPath())) {
            for (Path child : children) {
                String name = child.getFileName().toString();
                boolean stale = tempFolder ? UPDATE_STAGE.matcher(name).matches()
                    : name.endsWith(".new") && EMULATORS.contains(name.substring(0, name.length() - 4));
                // NOFOLLOW keeps symbolic links to directories out of the candidates.
                if (stale && Files.isDirectory(child, NOFOLLOW)) found.add(child);
            }
            return true;
        } catch (NoSuchFileException ignored) {
            return true;
        } catch (IOException | DirectoryIteratorException exception) {
            err.println("Could not scan " + root + ": " + exception.getMessage());
            return false;
        }
    }

    /**
     * Record equality compares all five fields, which delete uses to detect a change between
     * scans; bytes holds the size for regular files and 0 for anything else.
     */
    private record Entry(FileTime modified, Object key, long bytes, boolean directory, boolean link) {
        static Entry of(BasicFileAttributes attributes) {
            return new Entry(attributes.lastModifiedTime(), attributes.fileKey(),
                attributes.isRegularFile() ? attributes.size() : 0,
                attributes.isDirectory(), attributes.isSymbolicLink());
        }
    }

    /**
     * Marks a candidate as deliberately left alone rather than failed.
     */
    private static final class Skip extends IOException {
        Skip(String reason) {
            super(reason);
        }
    }

    // Walks the folder, refusing links, mount points, special files and anything newer than the cutoff.
    private static Map<Path, Entry> inspect(Path candidate, FileTime cutoff) throws IOException {
        Map<Path, Entry> entries = new LinkedHashMap<>();
        // Each directory's store is compared with this one, so a mount point inside the candidate
        // stops the walk.
        FileStore store = Files.getFileStore(candidate.getParent());
        Files.walkFileTree(candidate, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attributes) throws IOException {
                // A directory whose real path differs from the walked path was reached through a
                // link somewhere along its path.
                if (!path.equals(path.toRealPath()) || !store.equals(Files.getFileStore(path)))
                    throw new Skip("redirected or mounted directory " + path);
                if (attributes.lastModifiedTime().compareTo(cutoff) > 0) throw new Skip("recent activity");
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) throws IOException {
                // path equals candidate only when the candidate is no longer a directory at walk
                // time, so the walk visits it as a file.
                if (path.equals(candidate) || attributes.isOther()) throw new Skip("unexpected file type " + path);
                if (attributes.lastModifiedTime().compareTo(cutoff) > 0) throw new Skip("recent activity");
                entries.put(path, Entry.of(attributes));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path path, IOException failure) throws IOException {
                if (failure != null) throw failure;
                // Attributes are reread after the children, so each directory is recorded after
                // them. The map therefore lists children before their parents, and delete relies
                // on that order.
                BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, NOFOLLOW);
                if (!attributes.isDirectory() || attributes.lastModifiedTime().compareTo(cutoff) > 0)
                    throw new Skip("directory changed during scan");
                entries.put(path, Entry.of(attributes));
                return FileVisitResult.CONTINUE;
            }
        });
        return entries;
    }

    private static boolean inUse(Path candidate) {
        String path = candidate.toString();
        try (Stream<ProcessHandle> processes = ProcessHandle.allProcesses()) {
            // Plain substring match: a command line naming a longer path that begins with this one
            // also counts as a use.
            return processes.anyMatch(process -> process.info().commandLine()
                .map(command -> command.contains(path)).orElse(false));
        }
    }

    // Deletes children before their directories, rechecking each path just before removal.
    private static void delete(Path candidate, Map<Path, Entry> verified, FileTime cutoff) throws IOException {
        // The fresh scan must match exactly, including order and every recorded attribute, or
        // nothing is deleted.
        if (!verified.equals(inspect(candidate, cutoff))) throw new Skip("changed during scan");
        for (var entry : verified.entrySet()) {
            Path path = entry.getKey();
            Entry expected = entry.getValue();
            Entry current = Entry.of(Files.readAttributes(path, BasicFileAttributes.class, NOFOLLOW));
            boolean safe = expected.directory()
                ? current.directory() && Objects.equals(expected.key(), current.key()) && path.equals(path.toRealPath())
                : expected.equals(current);
            // Rechecking the parent catches a parent swapped for a link after the walk; a plain
            // IOException here, unlike Skip, marks the run failed.
            if (!safe || !path.getParent().equals(path.getParent().toRealPath()))
                throw new IOException("Path changed during cleanup: " + path);
            // Files.delete refuses a non-empty directory, so a file added since the check makes
            // this throw and stops removal of that candidate.
            Files.delete(path);
        }
    }
}
