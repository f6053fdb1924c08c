/*
 * Keeps installed packages on disk under one root folder, one folder per id and version. install
 * copies the regular files of a package into a staging folder, swaps it in for the previous
 * package folder, and only then writes the installed.json record. get reads the record for one id
 * and version. list collects every record. packageDir maps a record back to its files, which the
 * repository verifies again when it hands out rules.
 */
package io.lorlato.repository;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Installed packages below the repository folder: {@code <id>/<version>/package/} holds the
 * package's files and {@code <id>/<version>/installed.json} its payload digest, trust and source.
 */
public final class PackageStore {

    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    /** One installed package; {@code source} says where it came from. */
    public record Installed(String packageId, String packageVersion, String payloadDigest,
                            PackageVerifier.Trust trust, String source) {}

    /**
     * Holds one folder per id, with one folder per version inside it.
     */
    private final Path root;

    public PackageStore(Path root) {
        this.root = root;
    }

    public Optional<Installed> get(String id, String version) throws IOException {
        Path record = root.resolve(id).resolve(version).resolve("installed.json");
        return Files.isRegularFile(record) ? Optional.of(JSON.readValue(record.toFile(), Installed.class))
                : Optional.empty();
    }

    public List<Installed> list() throws IOException {
        List<Installed> out = new ArrayList<>();
        if (!Files.isDirectory(root)) {
            return out;
        }
        // A depth of 3 reaches <id>/<version>/installed.json. A file with that name inside a
        // package's own files lies at depth 4 and is not read as a record.
        try (Stream<Path> walk = Files.walk(root, 3)) {
            // Paths sort name by name as strings, so version 1.10 is listed before 1.9.
            for (Path p : walk.filter(p -> p.getFileName().toString().equals("installed.json")).sorted().toList()) {
                out.add(JSON.readValue(p.toFile(), Installed.class));
            }
        }
        return out;
    }

    /** The folder holding an installed package's files. */
    public Path packageDir(Installed installed) {
        return root.resolve(installed.packageId()).resolve(installed.packageVersion()).resolve("package");
    }

    /** Copies the package in, replacing what was installed under that id and version. */
    Installed install(Path from, Installed installed) throws IOException {
        Path target = packageDir(installed);
        // The new copy is built next to the live folder so that it can replace it in one move on
        // the same file system.
        Path staging = Files.createDirectories(target.getParent()).resolve("package.new");
        // Clears a staging folder left over from an interrupted install. The copies below do not
        // overwrite, so a leftover file would make them fail.
        delete(staging);
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                // Directories are created as files need them. Symbolic links are not followed and
                // are not copied.
                if (Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) {
                    Path to = staging.resolve(from.relativize(p).toString());
                    Files.createDirectories(to.getParent());
                    Files.copy(p, to);
                }
            }
        }
        // Any previous folder is removed first, because a move onto a non-empty folder fails.
        delete(target);
        Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
        // The record is written last, so it only describes a package whose files are already in
        // place.
        JSON.writeValue(target.resolveSibling("installed.json").toFile(), installed);
        return installed;
    }

    private static void delete(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> walk = Files.walk(dir)) {
                // Reverse path order deletes children before their parents, so each folder is
                // empty when its turn comes.
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
    }
}
