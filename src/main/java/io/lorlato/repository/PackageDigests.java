package io.lorlato.repository;

import io.lorlato.rules.io.CanonicalJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Digests of a rule package. The payload is every file but the digest index, the approval record
 * and the signature, so approving a package does not change its payload digest.
 */
public final class PackageDigests {

    public static final String INDEX = "files.sha256";
    public static final String APPROVAL = "approval.json";
    public static final String SIGNATURE = "manifest.sig";
    private static final Set<String> NOT_PAYLOAD = Set.of(INDEX, APPROVAL, SIGNATURE);

    /** Bounds on what a package may hold. */
    public record Limits(int maxFiles, long maxFileBytes, long maxTotalBytes) {
        public static Limits defaults() {
            return new Limits(2_000, 4L * 1024 * 1024, 64L * 1024 * 1024);
        }
    }

    private PackageDigests() {}

    /** Writes {@code files.sha256}: one {@code <sha256>  <path>} line per payload file, sorted by path. */
    public static void writeIndex(Path dir, Limits limits) throws IOException {
        Files.writeString(dir.resolve(INDEX), index(dir, limits), StandardCharsets.UTF_8);
    }

    /** The digest of the payload as it stands on disk, whatever the index says. */
    public static String payloadDigest(Path dir) throws IOException {
        return digestOf(currentIndex(dir));
    }

    /** The index of the payload as it stands on disk, as {@code files.sha256} should hold it. */
    static String currentIndex(Path dir) throws IOException {
        return index(dir, Limits.defaults());
    }

    /** The payload digest of an index. */
    static String digestOf(String index) {
        return CanonicalJson.sha256(index.getBytes(StandardCharsets.UTF_8));
    }

    /** Whether {@code files.sha256} holds exactly that index. */
    static boolean indexMatches(Path dir, String index) throws IOException {
        Path file = dir.resolve(INDEX);
        return Files.isRegularFile(file) && Files.readString(file, StandardCharsets.UTF_8).equals(index);
    }

    private static String index(Path dir, Limits limits) throws IOException {
        TreeMap<String, String> files = new TreeMap<>();
        long total = 0;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                String rel = dir.relativize(p).toString().replace('\\', '/');
                if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) || NOT_PAYLOAD.contains(rel)) {
                    continue;
                }
                long size = Files.size(p);
                total += size;
                if (size > limits.maxFileBytes() || total > limits.maxTotalBytes()
                        || files.size() >= limits.maxFiles()) {
                    throw new IOException("package " + dir.getFileName() + " exceeds its limits at " + rel);
                }
                files.put(rel, CanonicalJson.sha256(Files.readAllBytes(p)));
            }
        }
        StringBuilder sb = new StringBuilder();
        files.forEach((path, digest) -> sb.append(digest).append("  ").append(path).append('\n'));
        return sb.toString();
    }
}
