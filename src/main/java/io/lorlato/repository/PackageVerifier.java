/*
 * Verifies a rule package folder and returns issues, test results, digests and trust in one
 * Verification. verify reads and schema-checks manifest.json, compares the digest index with the
 * files on disk and checks the engine range. It then loads and compiles each listed rule, looks up
 * each listed detector in the registry and, when asked, runs each compiled rule's test suite. All
 * issues collect in one ValidationReport. Case fixtures are analysed once per project folder
 * through a shared map. The payload digest and test digest then decide trust against the attached
 * approval.
 */
package io.lorlato.repository;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.analysis.diff.ChangedLines;
import io.lorlato.analysis.java.JavaProjectContext;
import io.lorlato.analysis.java.JdtAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.catalog.VersionRange;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.io.DocumentException;
import io.lorlato.rules.io.SafeDocumentLoader;
import io.lorlato.rules.model.RuleDefinition;
import io.lorlato.rules.model.RuleDocuments;
import io.lorlato.rules.runtime.RuleExecutor;
import io.lorlato.rules.runtime.RuleSnapshot;
import io.lorlato.rules.schema.SchemaValidator;
import io.lorlato.rules.spi.Version;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Checks a rule package as written by the draft generator: its manifest, digest index, rules and
 * detectors, and, with tests on, runs every rule's suite. Reports hold no times, so the same
 * package always gives the same test digest.
 */
public final class PackageVerifier {

    /** The version of this engine, which a manifest's engine range must hold. */
    public static final Version ENGINE_VERSION = new Version(0, 1, 0);
    /**
     * The time budget, in milliseconds, given to the executor for each test case.
     */
    private static final long CASE_BUDGET_MILLIS = 30_000;

    /**
     * Only trust() yields APPROVED. A package without a valid manifest is always LOCAL_DRAFT.
     */
    public enum Trust { APPROVED, LOCAL_DRAFT }

    public record Manifest(String packageId, String packageVersion) {}

    /**
     * failures holds one message per unmet expectation, and passed is true only when it is empty.
     */
    public record CaseResult(String id, String kind, boolean passed, List<String> failures) {}

    public record TestReport(String ruleId, String suite, boolean passed, List<CaseResult> cases) {}

    /** {@code testDigest} is null when the suites were not run. */
    public record Verification(boolean ok, Manifest manifest, List<ValidationReport.Issue> issues,
                               List<TestReport> testReports, String testDigest, String payloadDigest,
                               Trust trust, @JsonIgnore List<CompiledRule> rules) {}

    /**
     * Used both to compile rules and to check the manifest's detectors.
     */
    private final DetectorRegistry registry;

    public PackageVerifier(DetectorRegistry registry) {
        this.registry = registry;
    }

    public Verification verify(Path dir, boolean runTests) throws IOException {
        ValidationReport report = new ValidationReport();
        JsonNode m = document(dir, "manifest.json", SchemaValidator.Kind.MANIFEST, report);
        // Without a valid manifest nothing else can be checked, so the result is not ok and
        // carries no digests or rules.
        if (m == null) {
            return new Verification(false, null, report.issues, List.of(), null, null, Trust.LOCAL_DRAFT, List.of());
        }
        Manifest manifest = new Manifest(m.get("packageId").asText(), m.get("packageVersion").asText());
        // The payload is hashed once: the same index serves the check and the payload digest.
        String index = PackageDigests.currentIndex(dir);
        // A mismatch is recorded but checking goes on, so one run reports every issue. The payload
        // digest below comes from the files, not from the stale index.
        if (!PackageDigests.indexMatches(dir, index)) {
            fail(report, PackageDigests.INDEX, "the digest index does not match the package files");
        }
        // A range that cannot be parsed gives null and is reported the same way as a range that
        // excludes this engine.
        VersionRange engine = parseRange(m.get("engineVersionRange").asText());
        if (engine == null || !engine.contains(ENGINE_VERSION)) {
            fail(report, "manifest.json", "engine " + ENGINE_VERSION + " is outside " + m.get("engineVersionRange").asText());
        }
        List<String> formats = new ArrayList<>();
        m.get("ruleFormatVersions").forEach(f -> formats.add(f.asText()));
        List<CompiledRule> rules = new ArrayList<>();
        for (JsonNode entry : m.get("rules")) {
            String path = entry.get("path").asText();
            // No schema kind is passed, so the file is only loaded here. RuleDocuments.rule
            // reports the rule's own issues next.
            JsonNode json = document(dir, path, null, report);
            if (json == null) {
                continue;
            }
            RuleDocuments.Parsed<RuleDefinition> parsed = RuleDocuments.rule(json, path);
            report.issues.addAll(parsed.issues());
            if (!parsed.ok()) {
                continue;
            }
            RuleDefinition d = parsed.value();
            // Format and id or version mismatches are recorded, yet the rule is still compiled, so
            // its compile issues also appear.
            if (!formats.contains(d.formatVersion())) {
                fail(report, path, "rule format " + d.formatVersion() + " is not among " + formats);
            }
            if (!d.id().equals(entry.get("id").asText()) || !d.ruleVersion().equals(entry.get("version").asText())) {
                fail(report, path, "the manifest lists " + entry.get("id").asText() + "@"
                        + entry.get("version").asText() + " but the rule is " + d.id() + "@" + d.ruleVersion());
            }
            RuleCompiler.Result r = new RuleCompiler(registry).compile(d, manifest.packageId(),
                    manifest.packageVersion(), null, List.of());
            report.issues.addAll(r.report().issues);
            // A rule that fails to compile is left out, so no suite runs for it.
            if (r.rule() != null) {
                rules.add(r.rule());
            }
        }
        for (JsonNode det : m.get("detectors")) {
            String id = det.get("id").asText();
            String version = det.get("version").asText();
            // The listed version goes through the range parser before the lookup. An unparsable
            // version is reported as absent from the registry.
            VersionRange exact = parseRange(version);
            if (exact == null || registry.find(id, exact).isEmpty()) {
                fail(report, "manifest.json", "detector " + id + "@" + version + " is not in the registry");
            }
        }
        List<TestReport> reports = new ArrayList<>();
        if (runTests) {
            // Shared by all suites, so a fixture project used by several rules or cases is
            // analysed only once.
            Map<Path, JdtAnalyzer.Result> analysed = new HashMap<>();
            for (CompiledRule rule : rules) {
                TestReport t = suite(dir, rule, report, analysed);
                if (t != null) {
                    reports.add(t);
                }
            }
        }
        // Reports hold no times, so the same package gives the same digest on every run. When
        // tests are skipped the digest is null, and trust() then skips its test comparison.
        String testDigest = runTests ? CanonicalJson.digest(reports) : null;
        String payload = PackageDigests.digestOf(index);
        // ok needs an error-free report and every suite passed. A suite that could not be loaded
        // adds an issue rather than a report.
        boolean ok = !report.hasErrors() && reports.stream().allMatch(TestReport::passed);
        return new Verification(ok, manifest, report.issues, reports, testDigest, payload,
                trust(dir, manifest, payload, testDigest), rules);
    }

    /** APPROVED when the attached approval names this package, payload and (when run) test results. */
    private static Trust trust(Path dir, Manifest manifest, String payload, String testDigest) {
        // The approval must name this id, version and payload. Its test digest is compared only
        // when tests ran, so the no-test verification used for installed rules can still report
        // APPROVED.
        return Envelope.read(dir)
                .filter(a -> manifest.packageId().equals(a.packageId())
                        && manifest.packageVersion().equals(a.packageVersion())
                        && payload.equals(a.payloadDigest())
                        && (testDigest == null || testDigest.equals(a.testDigest())))
                .map(a -> Trust.APPROVED).orElse(Trust.LOCAL_DRAFT);
    }

    private TestReport suite(Path dir, CompiledRule rule, ValidationReport report,
                             Map<Path, JdtAnalyzer.Result> analysed) throws IOException {
        RuleDefinition.Tests tests = rule.definition().tests();
        JsonNode suite = document(dir, tests.suite(), SchemaValidator.Kind.SUITE, report);
        if (suite == null) {
            return null;
        }
        // A suite written for another rule or version is recorded as an error, but its cases still
        // run and are reported.
        if (!suite.get("ruleId").asText().equals(rule.id())
                || !suite.get("ruleVersion").asText().equals(rule.definition().ruleVersion())) {
            fail(report, tests.suite(), "the suite is for " + suite.get("ruleId").asText() + "@"
                    + suite.get("ruleVersion").asText());
        }
        List<CaseResult> cases = new ArrayList<>();
        Set<String> kinds = new HashSet<>();
        for (JsonNode c : suite.get("cases")) {
            kinds.add(c.get("kind").asText());
            cases.add(runCase(dir, rule, c, analysed));
        }
        boolean passed = cases.stream().allMatch(CaseResult::passed);
        // Checks the case kinds seen against those the rule requires. A missing required kind
        // fails the suite even when every case passed.
        for (String kind : List.of("POSITIVE", "NEGATIVE", "BOUNDARY")) {
            boolean required = switch (kind) {
                case "POSITIVE" -> tests.requirePositive();
                case "NEGATIVE" -> tests.requireNegative();
                default -> tests.requireBoundary();
            };
            if (required && !kinds.contains(kind)) {
                fail(report, tests.suite(), "the rule requires a " + kind + " case and the suite has none");
                passed = false;
            }
        }
        return new TestReport(rule.id(), tests.suite(), passed, cases);
    }

    private CaseResult runCase(Path dir, CompiledRule rule, JsonNode c, Map<Path, JdtAnalyzer.Result> analysed)
            throws IOException {
        List<String> failures = new ArrayList<>();
        Path project = inside(dir, c.get("project").asText());
        String file = c.get("file").asText();
        // facts is null when the project or file path leaves its folder, or when analysis produced
        // no facts for that file. computeIfAbsent analyses a project on first use only.
        JavaFileFacts facts = project == null || inside(project, file) == null ? null
                : analysed.computeIfAbsent(project, PackageVerifier::analyse).files().get(file);
        JsonNode expect = c.get("expect");
        if (facts == null) {
            failures.add("no analysable file " + file + " in " + c.get("project").asText());
            return new CaseResult(c.get("id").asText(), c.get("kind").asText(), false, failures);
        }
        // The snapshot holds just this rule, and ChangedLines.ALL makes every line of the file
        // count.
        RuleExecutor.Outcome o = new RuleExecutor().execute(new RuleSnapshot(List.of(rule), List.of(), null, null),
                facts, null, ChangedLines.ALL,
                new RuleExecutor.Context(ReviewMode.SINGLE, null, "17", Set.of(), CASE_BUDGET_MILLIS),
                new RuleExecutor.Health(), CancelToken.none());
        List<Finding> found = select(o.findings(), c);
        // Compares the status of the first run; when the executor made no run, the status is taken
        // as SKIPPED.
        check(failures, "execution", expect.get("execution").asText(),
                o.runs().isEmpty() ? "SKIPPED" : o.runs().get(0).status().name());
        // Counts only the findings the case selects, not every finding in the file.
        check(failures, "findingCount", expect.get("findingCount").asInt(), found.size());
        if (expect.has("suppressedCount")) {
            check(failures, "suppressedCount", expect.get("suppressedCount").asInt(), select(o.suppressed(), c).size());
        }
        // Element index, verdict and evidence are checked on the first selected finding. With
        // none, the actual value is null and each stated expectation fails.
        Finding first = found.isEmpty() ? null : found.get(0);
        if (expect.has("primaryElementIndex")) {
            check(failures, "primaryElementIndex", expect.get("primaryElementIndex").asInt(),
                    first == null ? null : first.primaryElementIndex);
        }
        if (expect.has("businessVerdict")) {
            check(failures, "businessVerdict", expect.get("businessVerdict").asText(),
                    first == null ? null : first.message.businessVerdict);
        }
        // path() yields a node with no fields when evidence is absent, so no evidence is checked.
        // Values are compared as text, so an expected "3" matches evidence 3, and a missing key
        // reads as "null".
        for (Iterator<Map.Entry<String, JsonNode>> it = expect.path("evidence").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            check(failures, "evidence." + e.getKey(), e.getValue().asText(),
                    first == null ? null : String.valueOf(first.evidence.get(e.getKey())));
        }
        return new CaseResult(c.get("id").asText(), c.get("kind").asText(), failures.isEmpty(), failures);
    }

    /** The findings of the member or method the case selects; all of them when it selects none. */
    private static List<Finding> select(List<Finding> findings, JsonNode c) {
        return findings.stream()
                .filter(f -> !c.has("selectMember") || c.get("selectMember").asText().equals(f.containerSignature))
                .filter(f -> !c.has("selectMethod") || c.get("selectMethod").asText().equals(methodName(f)))
                .toList();
    }

    /**
     * For "a.b.Foo.bar(int)" the part before '(' is "a.b.Foo.bar" and the result is "bar". Without
     * '(' the result is null, which no selectMethod value matches.
     */
    private static String methodName(Finding f) {
        int paren = f.containerSignature.indexOf('(');
        if (paren < 0) {
            return null;
        }
        String head = f.containerSignature.substring(0, paren);
        return head.substring(head.lastIndexOf('.') + 1);
    }

    /**
     * Only the expected value is dereferenced. Actual may be null, and a null actual is reported
     * as a failure.
     */
    private static void check(List<String> failures, String what, Object expected, Object actual) {
        if (!expected.equals(actual)) {
            failures.add(what + ": expected " + expected + ", got " + actual);
        }
    }

    /** Every Java file of a fixture project, analysed together so that its types resolve. */
    private static JdtAnalyzer.Result analyse(Path project) {
        // Collects sources keyed by forward-slash paths relative to the project, the same form a
        // case's file uses for its lookup.
        List<SourceText> sources = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(project)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                if (Files.isRegularFile(p) && p.toString().endsWith(".java")) {
                    sources.add(SourceText.of(project.relativize(p).toString().replace('\\', '/'),
                            Files.readString(p, StandardCharsets.UTF_8)));
                }
            }
        } catch (IOException e) {
            // A project that cannot be read yields no files and one error keyed by its path, so
            // each of its cases fails as having no analysable file.
            return new JdtAnalyzer.Result(Map.of(), Map.of(project.toString(), e.toString()));
        }
        return new JdtAnalyzer().analyze(JavaProjectContext.builder(project).build(), sources, CancelToken.none());
    }

    /** A file of the package read and, when a kind is given, checked against its schema; null after an issue. */
    private static JsonNode document(Path dir, String path, SchemaValidator.Kind kind, ValidationReport report) {
        // Every package file is reached through this check, including the manifest, rule files and
        // suites.
        Path file = inside(dir, path);
        if (file == null) {
            fail(report, path, "path leaves the package");
            return null;
        }
        try {
            JsonNode json = new SafeDocumentLoader().load(file);
            if (kind == null) {
                return json;
            }
            List<ValidationReport.Issue> violations = RuleDocuments.violations(kind, json, path);
            report.issues.addAll(violations);
            // Schema violations are added to the report and make the result null, so callers skip
            // the document.
            return violations.isEmpty() ? json : null;
        } catch (DocumentException e) {
            fail(report, path, e.getMessage());
            return null;
        }
    }

    private static Path inside(Path dir, String relative) {
        // With dir /p, "../x" normalizes to /x and is refused. startsWith compares whole path
        // names, so /p2/a is not inside /p.
        Path p = dir.resolve(relative).normalize();
        return p.startsWith(dir.normalize()) ? p : null;
    }

    private static VersionRange parseRange(String text) {
        try {
            return VersionRange.parse(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Every check here records an ERROR with the same code; the file names the source, and no
     * further position is given.
     */
    private static void fail(ValidationReport report, String file, String message) {
        report.issues.add(new ValidationReport.Issue(Severity.ERROR, ErrorCode.VERIFICATION_FAILED, file, null,
                message));
    }
}
