package io.lorlato.rules.runtime;

import io.lorlato.analysis.diff.ChangedLines;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.TextRange;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.model.RuleDefinition;
import io.lorlato.rules.spi.Detection;
import io.lorlato.rules.spi.DetectorDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Runs the rules of a snapshot on one file: picks the rules whose language and scope cover it,
 * runs each detector within its time budget, renders the messages and sets suppressed findings
 * apart.
 */
public final class RuleExecutor {

    /**
     * @param locale language of the rendered messages
     * @param onlyRuleIds when not empty, only these rules run
     * @param budgetMillis time one rule may take on one file
     */
    public record Context(ReviewMode mode, String locale, String sourceLevel, Set<String> onlyRuleIds,
                          long budgetMillis) {}

    /** Failures per rule across runs; a rule that failed {@value #QUARANTINE} times is not run again. */
    public static final class Health {
        static final int QUARANTINE = 3;
        private final Map<String, Integer> failures = new HashMap<>();

        boolean quarantined(String ruleId) {
            return failures.getOrDefault(ruleId, 0) >= QUARANTINE;
        }

        void failed(String ruleId) {
            failures.merge(ruleId, 1, Integer::sum);
        }
    }

    public enum Status { COMPLETED, FAILED, BUDGET_EXCEEDED, CANCELLED }

    /** One rule run on the file, with its counts of reported and suppressed findings. */
    public record Run(String ruleId, Status status, int findings, int suppressed) {}

    /** Why a rule did not run or did not finish. */
    public static final class Issue {
        public final String ruleId;
        public final ErrorCode code;
        public final String detail;

        Issue(String ruleId, ErrorCode code, String detail) {
            this.ruleId = ruleId;
            this.code = code;
            this.detail = detail;
        }
    }

    /** {@code findings} leaves out the suppressed ones, which {@code suppressed} holds. */
    public record Outcome(List<Finding> findings, List<Finding> suppressed, List<Issue> issues, List<Run> runs) {}

    private static final Pattern SUPPRESS = Pattern.compile(
            "//\\s*lorlato:disable-next-line\\s+(\\S+)(?:\\s+reason=\"[^\"]*\")?");
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)}");

    /**
     * @param base the earlier snapshot of the file, for detectors that compare two; may be null
     * @param changed lines a change touched; findings outside them are dropped per the rule's policy
     */
    public Outcome execute(RuleSnapshot snapshot, JavaFileFacts facts, JavaFileFacts base, ChangedLines changed,
                           Context ctx, Health health, CancelToken cancel) {
        List<Finding> findings = new ArrayList<>();
        List<Finding> suppressed = new ArrayList<>();
        List<Issue> issues = new ArrayList<>();
        List<Run> runs = new ArrayList<>();
        Map<Integer, Set<String>> suppressions = suppressions(facts.source().text());
        String path = facts.path();
        for (CompiledRule rule : snapshot.rules()) {
            if (!rule.enabled() || snapshot.disabledRuleIds().contains(rule.id())
                    || !ctx.onlyRuleIds().isEmpty() && !ctx.onlyRuleIds().contains(rule.id())
                    || !CompiledRule.languageOf(path).equals(rule.definition().language()) || !rule.covers(path)) {
                continue;
            }
            if (health.quarantined(rule.id())) {
                issues.add(new Issue(rule.id(), ErrorCode.DETECTOR_FAILED, "not run after repeated failures"));
                continue;
            }
            boolean pair = rule.detector().descriptor().inputKind() == DetectorDescriptor.InputKind.SNAPSHOT_PAIR;
            if (pair && base == null) {
                issues.add(new Issue(rule.id(), ErrorCode.INVALID_REQUEST,
                        "the detector compares two snapshots and no earlier one was given"));
                continue;
            }
            long deadline = System.nanoTime() + ctx.budgetMillis() * 1_000_000L;
            CancelToken bounded = () -> cancel.shouldStop() || System.nanoTime() > deadline;
            List<Detection> detections;
            try {
                detections = rule.detector().detect(facts, pair ? base : null, rule.parameters().asMap(), bounded);
            } catch (RuntimeException e) {
                health.failed(rule.id());
                issues.add(new Issue(rule.id(), ErrorCode.DETECTOR_FAILED, String.valueOf(e)));
                runs.add(new Run(rule.id(), Status.FAILED, 0, 0));
                continue;
            }
            // A detector that stopped early may have missed findings, so its partial result is dropped.
            if (cancel.shouldStop()) {
                issues.add(new Issue(rule.id(), ErrorCode.CANCELLED, "cancelled"));
                runs.add(new Run(rule.id(), Status.CANCELLED, 0, 0));
                continue;
            }
            if (System.nanoTime() > deadline) {
                health.failed(rule.id());
                issues.add(new Issue(rule.id(), ErrorCode.DETECTOR_FAILED,
                        "exceeded its budget of " + ctx.budgetMillis() + " ms"));
                runs.add(new Run(rule.id(), Status.BUDGET_EXCEEDED, 0, 0));
                continue;
            }
            int reported = 0;
            int quiet = 0;
            for (Detection d : detections) {
                Finding f = finding(rule, facts, d, ctx.locale());
                TextRange r = f.primaryLocation.range;
                boolean inChange = "INTERSECT_PRIMARY".equals(rule.definition().scope().changedCodePolicy())
                        ? changed.intersects(r.startLine, r.endLine)
                        : changed.intersects(facts.lineOf(d.containerStart()),
                                facts.lineOf(Math.max(d.containerStart(), d.containerEnd() - 1)));
                if (!inChange) {
                    continue;
                }
                if (suppressions.getOrDefault(r.startLine, Set.of()).contains(rule.id())) {
                    suppressed.add(f);
                    quiet++;
                } else {
                    findings.add(f);
                    reported++;
                }
            }
            runs.add(new Run(rule.id(), Status.COMPLETED, reported, quiet));
        }
        return new Outcome(findings, suppressed, issues, runs);
    }

    /** Rule ids suppressed per line: a comment on one line covers the next. */
    private static Map<Integer, Set<String>> suppressions(String text) {
        Map<Integer, Set<String>> out = new HashMap<>();
        String[] lines = text.split("\\R", -1);
        for (int i = 0; i < lines.length; i++) {
            Matcher m = SUPPRESS.matcher(lines[i]);
            if (m.find()) {
                out.computeIfAbsent(i + 2, k -> new HashSet<>()).add(m.group(1));
            }
        }
        return out;
    }

    private static Finding finding(CompiledRule rule, JavaFileFacts facts, Detection d, String locale) {
        TextRange range = new TextRange(d.startOffset(), d.endOffset(), facts.lineOf(d.startOffset()),
                facts.lineOf(Math.max(d.startOffset(), d.endOffset() - 1)));
        Map<String, Object> values = new LinkedHashMap<>(d.evidence());
        values.putIfAbsent("ruleId", rule.id());
        RuleDefinition def = rule.definition();
        String lang = locale == null ? "" : Locale.forLanguageTag(locale.replace('_', '-')).getLanguage();
        // The rule's own message is its default; a translation is used when the rule has one.
        RuleDefinition.Message m = def.messages().getOrDefault(lang, def.message());
        return new Finding(rule.id(), rule.severity(), new Finding.Location(facts.path(), range),
                d.containerSignature(), d.primaryElementIndex(), d.evidence(),
                new Finding.Message(fill(m.summary(), values), fill(m.explanation(), values),
                        fill(m.suggestion(), values), def.message().businessVerdict()));
    }

    /** Replaces {@code {key}} with the value, lists joined by commas; unknown keys stay as written. */
    private static String fill(String text, Map<String, Object> values) {
        if (text == null) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Object v = values.get(m.group(1));
            String shown = v == null ? m.group()
                    : v instanceof Collection<?> c ? c.stream().map(String::valueOf).collect(Collectors.joining(", "))
                    : String.valueOf(v);
            m.appendReplacement(sb, Matcher.quoteReplacement(shown));
        }
        return m.appendTail(sb).toString();
    }
}
