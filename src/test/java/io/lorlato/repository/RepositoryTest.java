/*
 * Generates one draft package for the class by running the command with its output discarded, then
 * gives each test its own copy to tamper with. Tests call RuleRepository.verify, with or without
 * running the package's suites, Envelope.approve to record an approval, and importPackage to store
 * a version. edit rewrites a file and then rebuilds the digest index, so the check that fails is
 * the one about the changed content rather than the index.
 */
package io.lorlato.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.bug2rule.Bug2RuleCommand;
import io.lorlato.rules.catalog.DetectorRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.PrintStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** The verifier's and the store's rules, on a draft package the command generated. */
class RepositoryTest {

    /**
     * Static and shared, holding the generated package that every test copies from.
     */
    @TempDir
    static Path generated;
    static Path draft;

    @TempDir
    Path dir;

    @BeforeAll
    static void generate() throws Exception {
        Path file = generated.resolve("case.json");
        Files.writeString(file, """
                {"caseId": "inc-row", "title": "Row repeats a",
                 "source": {"mode": "SNIPPETS",
                   "badCode": "Object[] row(Integer a, Integer b) { return new Object[] {a, b, a}; }",
                   "goodCode": "Object[] row(Integer a, Integer b, Integer c) { return new Object[] {a, b, c}; }"},
                 "privacy": {"classification": "SANITIZED_EXAMPLE", "aiAllowed": "NO"}}""");
        // Both streams go to a null stream; only the exit code is checked.
        PrintStream quiet = new PrintStream(OutputStream.nullOutputStream());
        assertEquals(0, Bug2RuleCommand.run(new String[] {"--project", generated.toString(), "generate",
                file.toString(), "auto", "SR-TEAM-ROW-001"}, quiet, quiet));
        draft = generated.resolve(".lorlato/bug2rule/inc-row/draft/draft-inc-row");
    }

    private final RuleRepository repository = new RuleRepository(Path.of("unused"), DetectorRegistry.builtIn());

    private Path copy() throws Exception {
        Path to = dir.resolve("pkg");
        // Files.walk yields each directory before its contents, so copying in that order creates
        // pkg and its subdirectories before the files placed in them.
        try (Stream<Path> walk = Files.walk(draft)) {
            for (Path p : walk.toList()) {
                Files.copy(p, to.resolve(draft.relativize(p).toString()));
            }
        }
        return to;
    }

    /** Edits a package file and writes the index again, as a maintainer's tooling would. */
    private static void edit(Path pkg, String file, String from, String to) throws Exception {
        Files.writeString(pkg.resolve(file), Files.readString(pkg.resolve(file)).replace(from, to));
        // Rebuilds the digest index so that it matches the edited file again.
        PackageDigests.writeIndex(pkg, PackageDigests.Limits.defaults());
    }

    @Test
    void fileChangedAfterTheIndexFailsVerification() throws Exception {
        Path pkg = copy();
        // The file is changed without rebuilding the index, so the digest check reports it.
        Files.writeString(pkg.resolve("REVIEW-CHECKLIST.md"), "changed\n");
        PackageVerifier.Verification v = repository.verify(pkg, false);
        assertFalse(v.ok());
        assertTrue(v.issues().get(0).message.contains("digest index"));
    }

    @Test
    void suiteCaseFailsOnItsExpectation() throws Exception {
        Path pkg = copy();
        // Raises the expected finding count to 2 while the rule still finds 1; the package has no
        // issues, yet verification fails on the P-INCIDENT case with that message.
        edit(pkg, "tests/SR-TEAM-ROW-001/suite.json", "\"findingCount\" : 1", "\"findingCount\" : 2");
        PackageVerifier.Verification v = repository.verify(pkg, true);
        assertFalse(v.ok());
        assertTrue(v.issues().isEmpty(), v.issues().toString());
        PackageVerifier.CaseResult positive = v.testReports().get(0).cases().get(0);
        assertEquals("P-INCIDENT", positive.id());
        assertEquals("findingCount: expected 2, got 1", positive.failures().get(0));
    }

    @Test
    void engineOutsideTheManifestRangeFailsVerification() throws Exception {
        Path pkg = copy();
        // Moves the required engine range past 0.1.0, the running engine's version as the message
        // shows.
        edit(pkg, "manifest.json", ">=0.1.0 <0.2.0", ">=0.2.0 <0.3.0");
        PackageVerifier.Verification v = repository.verify(pkg, false);
        assertFalse(v.ok());
        assertTrue(v.issues().get(0).message.contains("engine 0.1.0"), v.issues().toString());
    }

    @Test
    void approvalCountsOnlyForTheSamePayloadAndTestResults() throws Exception {
        Path pkg = copy();
        // Running the suites twice gives the same test digest; an approval counts only for that
        // digest, and one recorded against other results leaves the trust at LOCAL_DRAFT.
        PackageVerifier.Verification v = repository.verify(pkg, true);
        assertEquals(v.testDigest(), repository.verify(pkg, true).testDigest());
        Envelope.approve(pkg, "draft-inc-row", "0.1.0", "bob", v.testDigest(), null);
        assertEquals(PackageVerifier.Trust.APPROVED, repository.verify(pkg, true).trust());
        Envelope.approve(pkg, "draft-inc-row", "0.1.0", "bob", "other results", null);
        assertEquals(PackageVerifier.Trust.LOCAL_DRAFT, repository.verify(pkg, true).trust());
    }

    @Test
    void storeTakesApprovedOrAllowedDraftsAndNeverChangesAVersion() throws Exception {
        Path pkg = copy();
        RuleRepository repo = new RuleRepository(dir.resolve("repo"), DetectorRegistry.builtIn());
        // Without the draft flag an unapproved package is refused; with it the package is stored,
        // and importing identical content again is accepted.
        assertFalse(repo.importPackage(pkg, false, "test").ok());
        RuleRepository.ImportResult saved = repo.importPackage(pkg, true, "test");
        assertTrue(saved.ok());
        assertEquals("SR-TEAM-ROW-001", repo.rules().get(0).id());
        assertTrue(repo.importPackage(pkg, true, "again").ok());
        // A re-indexed edit keeps the package valid but changes its payload, so importing it under
        // the same id and version is refused and the stored digest stays the first one.
        edit(pkg, "fixtures/inc-row-good/src/IncidentGood.java", "final class", "class");
        RuleRepository.ImportResult changed = repo.importPackage(pkg, true, "test");
        assertFalse(changed.ok());
        assertTrue(changed.problems().get(0).contains("other content"));
        assertEquals(saved.installed().payloadDigest(),
                repo.store().get("draft-inc-row", "0.1.0").orElseThrow().payloadDigest());
    }
}
