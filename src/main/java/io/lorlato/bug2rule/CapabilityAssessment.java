/*
 * Decides how well a draft detector rule reproduces an incident given as code snippets. assess
 * turns the faulty, corrected and counter-example snippets into fixtures and builds the rule:
 * compile produces rule JSON through DraftGenerator, parses it with RuleDocuments and compiles it
 * with RuleCompiler against the shared registry. It then runs the rule through run. run parses one
 * fixture together with the support files using JdtAnalyzer, collects unresolved names and
 * executes the single rule with RuleExecutor. findingsPerRule parses a fixture once and counts
 * findings for many rules. The registry is the only state kept between calls.
 */
package io.lorlato.bug2rule;

import io.lorlato.analysis.diff.ChangedLines;
import io.lorlato.analysis.java.JavaProjectContext;
import io.lorlato.analysis.java.JdtAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.SyntaxProblem;
import io.lorlato.api.CancelToken;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewMode;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.model.RuleDefinition;
import io.lorlato.rules.model.RuleDocuments;
import io.lorlato.rules.runtime.RuleExecutor;
import io.lorlato.rules.runtime.RuleSnapshot;
import io.lorlato.rules.spi.DetectorDescriptor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Judges whether a draft rule can reproduce the incident: run the detector on
 * the {@code bad_code} snippet (must report) and on the {@code good_code}
 * snippet (must stay silent).
 */
public final class CapabilityAssessment {

    /**
     * assess picks a value from the faulty, corrected and counter-example runs, checking its cases
     * in a fixed order.
     */
    public enum Decision {
        /** Reports the faulty sample and nothing on the fix. */
        SUPPORTED,
        /** Reports the faulty sample, but also flags the fix or a counter-example,
         *  or the analysis was limited. */
        PARTIALLY_SUPPORTED,
        /** Reports nothing on the faulty sample, or the draft rule is rejected. */
        UNSUPPORTED,
        /** The samples lack the context needed for the assessment. */
        NEEDS_CONTEXT
    }

    /**
     * @param developmentRequests concrete descriptions of new capabilities an
     *        UNSUPPORTED decision identifies. Empty for supported cases.
     */
    public record Result(Decision decision, List<String> reasons,
                         SnippetFixtures.Fixture bad, SnippetFixtures.Fixture good,
                         Run badRun, Run goodRun, List<String> developmentRequests,
                         int counterExampleFindings) {}

    /** One detector run over a single snippet. */
    public record Run(String status, List<Finding> findings, List<String> limitations,
                      List<String> unresolved) {}

    /**
     * Supplies the detectors against which each draft rule is compiled.
     */
    private final DetectorRegistry registry;

    public CapabilityAssessment(DetectorRegistry registry) {
        this.registry = registry;
    }

    /**
     * Cheap context checks run first, then compilation, then the analysis runs. The decision is
     * returned from the first case that applies, and later checks never run once an earlier one
     * has returned.
     */
    public Result assess(IncidentCase incident, RuleTemplates.Template template,
                         String ruleId, Map<String, Object> parameters) {
        List<String> reasons = new ArrayList<>();
        List<String> dev = new ArrayList<>();
        // A template whose input is a snapshot pair cannot use snippets, so this case gets
        // revision-specific advice; any other non-snippet source falls to the next check.
        if (template.inputKind() == DetectorDescriptor.InputKind.SNAPSHOT_PAIR
                && incident.source().snippets()) {
            reasons.add("template " + template.templateId() + " compares two revisions; "
                    + "provide the incident as SVN_REVISIONS (before/after of the regression)");
            return new Result(Decision.NEEDS_CONTEXT, reasons, null, null, null, null, dev, 0);
        }
        if (!incident.source().snippets()) {
            reasons.add("SVN_REVISIONS cases are resolved to snippets by the caller before assessment");
            return new Result(Decision.NEEDS_CONTEXT, reasons, null, null, null, null, dev, 0);
        }

        SnippetFixtures.Fixture bad = SnippetFixtures.of(incident.source().badCode(), "IncidentBad");
        SnippetFixtures.Fixture good = SnippetFixtures.of(incident.source().goodCode(), "IncidentGood");

        CompiledRule rule = compile(template, ruleId, parameters, incident, reasons);
        if (rule == null) {
            return new Result(Decision.UNSUPPORTED, reasons, bad, good, null, null, dev, 0);
        }

        // A missing source level defaults to "17". Every later parse of the fixture,
        // counter-example or support file uses the same level.
        String level = incident.javaSourceLevel() == null ? "17" : incident.javaSourceLevel();
        List<IncidentCase.SupportFile> support = incident.source().supportFiles();
        Run badRun = run(rule, bad, level, support);
        Run goodRun = run(rule, good, level, support);

        // Unresolved identifiers are treated as missing context.
        if (!badRun.unresolved().isEmpty() || !goodRun.unresolved().isEmpty()) {
            Set<String> names = new LinkedHashSet<>(badRun.unresolved());
            names.addAll(goodRun.unresolved());
            reasons.add("the samples use names that cannot be resolved: " + names
                    + "; add their declarations (method parameters, fields or a complete class) "
                    + "instead of letting the tool guess");
            // This check comes before the empty-findings check. A silent faulty sample that has
            // unresolved names therefore gives NEEDS_CONTEXT rather than UNSUPPORTED, and no
            // development request is added.
            return new Result(Decision.NEEDS_CONTEXT, reasons, bad, good, badRun, goodRun, dev, 0);
        }

        // Only this branch fills the development-request list; all other returns pass it empty.
        if (badRun.findings().isEmpty()) {
            reasons.add("the detector " + template.detectorId()
                    + " reports nothing on the faulty sample"
                    + (badRun.limitations().isEmpty() ? "" : " (limitations: " + badRun.limitations() + ")"));
            dev.add("New detection capability needed for incident " + incident.caseId()
                    + ": " + incident.title()
                    + (incident.requestedPattern() == null ? ""
                            : " — requested pattern: " + incident.requestedPattern()));
            return new Result(Decision.UNSUPPORTED, reasons, bad, good, badRun, goodRun, dev, 0);
        }

        // Limitations on the faulty run do not stop the assessment, but they later cap the
        // decision at PARTIALLY_SUPPORTED.
        if (!badRun.limitations().isEmpty()) {
            reasons.add("faulty sample analysed with limitations: " + badRun.limitations());
        }
        // Counter-examples are expected to produce no findings.
        int counterFindings = 0;
        // k numbers the counter-examples from 1, giving fixture names IncidentCounter1,
        // IncidentCounter2 and so on. After the loop it equals their count, which decides whether
        // the summary at the end mentions counter-examples.
        int k = 0;
        for (String counter : incident.source().counterExamples()) {
            k++;
            // Counter-examples are analysed only once the faulty sample has produced findings, and
            // they share its source level and support files.
            Run r = run(rule, SnippetFixtures.of(counter, "IncidentCounter" + k), level, support);
            if (!r.findings().isEmpty()) {
                counterFindings += r.findings().size();
                reasons.add("counter-example " + k + " produces " + r.findings().size()
                        + " finding(s); narrow the scope or parameters, or remove it "
                        + "if it is not correct code");
            }
        }
        if (!goodRun.findings().isEmpty()) {
            reasons.add("the corrected sample still produces " + goodRun.findings().size()
                    + " finding(s); narrow the scope or parameters, or explain the "
                    + "remaining finding as an accepted counter-example");
        }
        // Only a fully silent assessment earns SUPPORTED: counter-example and
        // good-fix findings both demote the rule.
        if (goodRun.findings().isEmpty() && counterFindings <= 0) {
            reasons.add("faulty sample: " + badRun.findings().size() + " finding(s); corrected sample: none"
                    + (k == 0 ? "" : "; counter-examples: none"));
            // Example: a faulty run with 2 findings, a silent corrected run and no limitations
            // gives SUPPORTED. The same run with one limitation gives PARTIALLY_SUPPORTED. The
            // counter-example count passed here is 0, which is what counterFindings holds on this
            // path.
            return new Result(badRun.limitations().isEmpty() ? Decision.SUPPORTED
                    : Decision.PARTIALLY_SUPPORTED, reasons, bad, good, badRun, goodRun, dev, 0);
        }
        // Example: the corrected run has 1 finding and two counter-examples yield 0 and 3
        // findings. The result is PARTIALLY_SUPPORTED with counterExampleFindings 3; the corrected
        // sample's own count appears only in the reasons.
        return new Result(Decision.PARTIALLY_SUPPORTED, reasons, bad, good, badRun, goodRun, dev,
                counterFindings);
    }

    /**
     * Returns null when the draft fails either parsing or compilation, after adding each issue to
     * reasons; assess treats null as UNSUPPORTED.
     */
    private CompiledRule compile(RuleTemplates.Template template, String ruleId,
                                 Map<String, Object> parameters, IncidentCase incident,
                                 List<String> reasons) {
        RuleDocuments.Parsed<RuleDefinition> parsed = RuleDocuments.rule(
                DraftGenerator.ruleJson(template, ruleId, "0.1.0", parameters, incident),
                "draft-rule.json");
        if (!parsed.ok()) {
            parsed.issues().forEach(i -> reasons.add("rule draft invalid: " + i));
            return null;
        }
        // The JSON version "0.1.0" is also passed to the compiler, so the two must stay consistent
        // when either is changed.
        RuleCompiler.Result r = new RuleCompiler(registry)
                .compile(parsed.value(), "draft", "0.1.0", null, List.of());
        if (r.rule() == null) {
            r.report().issues.forEach(i -> reasons.add("rule draft rejected: " + i));
            return null;
        }
        return r.rule();
    }

    /**
     * Map rule id to finding count over ONE file, parsed once for the whole
     * set of rules.
     */
    Map<String, Integer> findingsPerRule(List<CompiledRule> rules,
                                         SnippetFixtures.Fixture fixture,
                                         String level,
                                         List<IncidentCase.SupportFile> supportFiles) {
        // Only rules that report at least once get a key; a rule with no findings is absent rather
        // than mapped to 0.
        Map<String, Integer> out = new LinkedHashMap<>();
        JavaFileFacts facts = parse(fixture, level, supportFiles);
        // If the analyzer produced no facts for the fixture, or there are no rules, the result is
        // an empty map without running the executor.
        if (facts == null || rules.isEmpty()) return out;
        var o = new RuleExecutor().execute(
                new RuleSnapshot(rules, List.of(), null, null), facts, null,
                ChangedLines.ALL,
                new RuleExecutor.Context(ReviewMode.SINGLE, "zh", level, Set.of(), 30_000),
                new RuleExecutor.Health(), CancelToken.none());
        // Each finding adds 1 to its rule's count. Example: findings from rule A, B, then A give
        // {A=2, B=1}, in the order each rule first appears.
        for (Finding f : o.findings()) out.merge(f.ruleId, 1, Integer::sum);
        return out;
    }

    /**
     * Returns null when the analyzer has no facts for the fixture's path; the failure detail is
     * dropped here, unlike in run.
     */
    private static JavaFileFacts parse(SnippetFixtures.Fixture fixture, String level,
                                       List<IncidentCase.SupportFile> supportFiles) {
        var ctx = JavaProjectContext.builder(Path.of("/nonexistent-bug2rule"))
                .sourceLevel(level).build();
        List<SourceText> sources = new ArrayList<>();
        sources.add(SourceText.of(fixture.relativePath(), fixture.content()));
        // A support file at the fixture's own path is skipped, so the snippet's content is the one
        // analysed under that path.
        for (var f : supportFiles)
            if (!f.path().equals(fixture.relativePath()))
                sources.add(SourceText.of(f.path(), f.content()));
        return new JdtAnalyzer()
                .analyze(ctx, sources, CancelToken.none()).files().get(fixture.relativePath());
    }

    /**
     * The project root is a fixed placeholder path. Sources are built the same way as in parse,
     * except that a parse failure becomes a FAILED run instead of null.
     */
    Run run(CompiledRule rule, SnippetFixtures.Fixture fixture, String level,
            List<IncidentCase.SupportFile> supportFiles) {
        var ctx = JavaProjectContext.builder(Path.of("/nonexistent-bug2rule"))
                .sourceLevel(level)
                .build();
        var src = SourceText.of(fixture.relativePath(), fixture.content());
        List<SourceText> sources = new ArrayList<>();
        sources.add(src);
        for (var f : supportFiles)
            if (!f.path().equals(fixture.relativePath()))
                sources.add(SourceText.of(f.path(), f.content()));
        var r = new JdtAnalyzer().analyze(ctx, sources, CancelToken.none());
        JavaFileFacts facts = r.files().get(fixture.relativePath());
        if (facts == null) {
            // The failure recorded for the fixture's path becomes the only limitation;
            // String.valueOf turns a missing entry into "null".
            return new Run("FAILED", List.of(), List.of(String.valueOf(
                    r.failures().get(fixture.relativePath()))), List.of());
        }
        List<String> unresolved = new ArrayList<>();
        for (SyntaxProblem p : facts.problems()) {
            if (p.category() == SyntaxProblem.Category.UNRESOLVED) {
                // Each unresolved problem is recorded as the source text its range covers. A token
                // is kept once, in order of first occurrence, so a name used three times is
                // reported once.
                String token = facts.source().text().substring(
                        p.range().startOffset, p.range().endOffset);
                if (!unresolved.contains(token)) unresolved.add(token);
            }
        }
        // Executes only this rule, with the same context values as findingsPerRule, so a single
        // run and a batch count of the same fixture agree.
        var out = new RuleExecutor().execute(
                new RuleSnapshot(List.of(rule), List.of(), null, null),
                facts, null, ChangedLines.ALL,
                new RuleExecutor.Context(ReviewMode.SINGLE, "zh", level, Set.of(), 30_000),
                new RuleExecutor.Health(), CancelToken.none());
        List<String> limitations = new ArrayList<>();
        for (var i : out.issues()) limitations.add(i.code + ": " + i.detail);
        // With no executor run the status is SKIPPED; otherwise it is the name of the first run's
        // status, which covers the only rule in the snapshot.
        String status = out.runs().isEmpty() ? "SKIPPED" : out.runs().get(0).status().name();
        return new Run(status, out.findings(), limitations, unresolved);
    }
}
