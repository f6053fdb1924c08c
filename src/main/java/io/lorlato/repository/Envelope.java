/*
 * Writes and reads the approval record kept inside a package folder. approve takes the payload
 * digest from the files on disk, builds an Approval and writes it as indented JSON to
 * approval.json. read parses that file back. Because approval.json is left out of the payload,
 * writing it does not change the digest it records, so a later verification can still match it.
 */
package io.lorlato.repository;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/** The approval record attached to a reviewed package ({@code approval.json}). */
public final class Envelope {

    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    /** Who approved which package, for which test results and payload. */
    public record Approval(String packageId, String packageVersion, String approver, String testDigest,
                           String payloadDigest, String notes) {}

    private Envelope() {}

    public static Approval approve(Path dir, String packageId, String packageVersion, String approver,
                                   String testDigest, String notes) throws IOException {
        // The digest comes from the files on disk, so a later edit to any payload file makes the
        // verifier stop treating this approval as matching.
        Approval a = new Approval(packageId, packageVersion, approver, testDigest,
                PackageDigests.payloadDigest(dir), notes);
        JSON.writeValue(dir.resolve(PackageDigests.APPROVAL).toFile(), a);
        return a;
    }

    /** The attached record, if any and readable. */
    public static Optional<Approval> read(Path dir) {
        Path file = dir.resolve(PackageDigests.APPROVAL);
        try {
            return Files.isRegularFile(file) ? Optional.of(JSON.readValue(file.toFile(), Approval.class))
                    : Optional.empty();
        } catch (IOException e) {
            // An unreadable or malformed record counts as no approval. The package then verifies
            // as a local draft instead of failing.
            return Optional.empty();
        }
    }
}
