/*
 * Exercises the detectors and the rule executor without the command. A rule is drafted from a
 * template for a fixed incident, parsed, compiled, and run on one Java source analysed by
 * JdtAnalyzer. findings wraps a member body in class T at src/T.java with locale zh, while run
 * lets a test choose the path, the full source and the locale. Every run treats all lines as
 * changed, so no diff is involved.
 */
package io.lorlato.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.lorlato.analysis.diff.ChangedLines;
import io.lorlato.analysis.java.JavaProjectContext;
import io.lorlato.analysis.java.JdtAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewMode;
import io.lorlato.bug2rule.DraftGenerator;
import io.lorlato.bug2rule.IncidentCase;
import io.lorlato.bug2rule.RuleTemplates;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.model.RuleDocuments;
import io.lorlato.rules.runtime.RuleExecutor;
import io.lorlato.rules.runtime.RuleSnapshot;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The detectors' and the executor's rules, through rules drafted from the templates. */
class DetectorRulesTest {

    static final DetectorRegistry REGISTRY = DetectorRegistry.builtIn();
    static final String ARRAY = "ARRAY_DUPLICATE_REFERENCE";
    static final String SEQUENCE = "NUMBERED_SEQUENCE_DUPLICATE_GAP";

    static RuleCompiler.Result compile(String template, Map<String, Object> params) throws Exception {
        IncidentCase incident = IncidentCase.parse(new ObjectMapper().readTree("""
                {"caseId": "inc-test", "title": "t", "source": {"mode": "SNIPPETS", "badCode": "x", "goodCode": "y"},
                 "privacy": {"classification": "SANITIZED_EXAMPLE", "aiAllowed": "LOCAL_ONLY"}}"""), "c.json").value();
        // Every test drafts rule SR-TEST-001, version 0.1.0, from the same incident, using the
        // given template parameters.
        var parsed = RuleDocuments.rule(DraftGenerator.ruleJson(RuleTemplates.byId(REGISTRY, template),
                "SR-TEST-001", "0.1.0", params, incident), "r.json");
        // The result holds the compiled rule, or a null rule together with a report of issues when
        // compilation rejects it.
        return new RuleCompiler(REGISTRY).compile(parsed.value(), "p", "0.1.0", null, List.of());
    }

    static RuleExecutor.Outcome run(String template, Map<String, Object> params, String path, String code,
                                    String locale) throws Exception {
        // run needs parameters the compiler accepts; the test of rejected parameters calls compile
        // directly instead.
        CompiledRule rule = compile(template, params).rule();
        var facts = new JdtAnalyzer().analyze(JavaProjectContext.builder(Path.of(".")).build(),
                List.of(SourceText.of(path, code)), CancelToken.none()).files().get(path);
        return new RuleExecutor().execute(new RuleSnapshot(List.of(rule), List.of(), null, null), facts, null,
                ChangedLines.ALL, new RuleExecutor.Context(ReviewMode.SINGLE, locale, "17", Set.of(), 30_000),
                new RuleExecutor.Health(), CancelToken.none());
    }

    static List<Finding> findings(String template, Map<String, Object> params, String body) throws Exception {
        return run(template, params, "src/T.java", "class T {\n" + body + "\n}\n", "zh").findings();
    }

    @Test
    void arrayNeedsMinElementsElements() throws Exception {
        // With the default, two elements give no finding and three give one; with minElements 4,
        // the three-element array is too short.
        String twice = "Object[] m(Integer a) { return new Object[] {a, a}; }";
        String thrice = "Object[] m(Integer a) { return new Object[] {a, a, 1}; }";
        assertEquals(0, findings(ARRAY, Map.of(), twice).size());
        assertEquals(1, findings(ARRAY, Map.of(), thrice).size());
        assertEquals(0, findings(ARRAY, Map.of("minElements", 4), thrice).size());
    }

    @Test
    void arrayCountsResolvedVariablesOnly() throws Exception {
        String field = "Integer value;\n";
        // The local value and the field this.value are different symbols, so nothing repeats;
        // repeated literals and the expression a + 1 are not variables and are not counted.
        assertEquals(0, findings(ARRAY, Map.of(), field
                + "Object[] m(Integer o) { Integer value = 1; return new Object[] {value, this.value, o}; }").size());
        assertEquals(0, findings(ARRAY, Map.of(), "Object[] m(int a) { return new Object[] {0, 0, a + 1, a + 1}; }")
                .size());
        // The field read twice as this.value gives one finding, displayed as this.value.
        List<Finding> f = findings(ARRAY, Map.of(), field
                + "Object[] m(Integer o) { return new Object[] {this.value, o, this.value}; }");
        assertEquals(1, f.size());
        assertEquals("this.value", f.get(0).evidence.get("symbolDisplay"));
    }

    @Test
    void arrayFindingPointsAtTheSecondReadWithItsEvidence() throws Exception {
        // In {a, b, a, a}, a sits at one-based positions 1, 3 and 4, so the duplicate count is 3
        // and the single finding points at zero-based index 2, the second read.
        List<Finding> f = findings(ARRAY, Map.of(),
                "Object[] m(Integer a, Integer b) { return new Object[] {a, b, a, a}; }");
        assertEquals(1, f.size());
        assertEquals(2, f.get(0).primaryElementIndex);
        assertEquals(List.of(1, 3, 4), f.get(0).evidence.get("displayPositions"));
        assertEquals(3, f.get(0).evidence.get("duplicateCount"));
        assertEquals("T.m(Integer, Integer)", f.get(0).containerSignature);
    }

    @Test
    void arraySymbolKindsSelectWhichVariablesCount() throws Exception {
        // With only FIELD kinds, the repeated parameter a is ignored and only f is reported.
        String code = "Integer f;\nObject[] m(Integer a) { return new Object[] {a, f, a, f}; }";
        List<Finding> f = findings(ARRAY, Map.of("symbolKinds", List.of("FIELD")), code);
        assertEquals(1, f.size());
        assertEquals("f", f.get(0).evidence.get("symbolDisplay"));
    }

    @Test
    void sequenceNeedsBothARepeatAndAGap() throws Exception {
        String head = "int[] m(int v1, int v2, int v3, int v4) { return new int[] ";
        // A repeat without a gap, or a gap without a repeat, gives nothing; {v1, v2, v2, v4} has
        // both, so it reports 2 as duplicated, 3 as missing and index 2, the second v2. A minimum
        // family size of 5 leaves this four-element array out.
        assertEquals(0, findings(SEQUENCE, Map.of(), head + "{v1, v2, v2, v3}; }").size());
        assertEquals(0, findings(SEQUENCE, Map.of(), head + "{v1, v2, v4}; }").size());
        List<Finding> f = findings(SEQUENCE, Map.of(), head + "{v1, v2, v2, v4}; }");
        assertEquals(1, f.size());
        assertEquals(List.of(2), f.get(0).evidence.get("duplicatedNumbers"));
        assertEquals(List.of(3), f.get(0).evidence.get("missingNumbers"));
        assertEquals(2, f.get(0).primaryElementIndex);
        assertEquals(0, findings(SEQUENCE, Map.of("minFamilySize", 5), head + "{v1, v2, v2, v4}; }").size());
    }

    @Test
    void sequenceContextsSelectArraysOrArguments() throws Exception {
        String code = "int[] m(int v1, int v2, int v4) { f(v1, v2, v2, v4); return new int[] {v1, v2, v2, v4}; }\n"
                + "void f(int... xs) {}";
        assertEquals(2, findings(SEQUENCE, Map.of(), code).size());
        List<Finding> f = findings(SEQUENCE, Map.of("contexts", List.of("ARGUMENTS")), code);
        assertEquals(1, f.size());
        assertEquals(2, f.get(0).primaryLocation.range.startLine);
    }

    @Test
    void suppressionCommentSetsTheRulesFindingApart() throws Exception {
        // The directive on the line before the return names a rule id, filled in by formatted;
        // only the matching id suppresses the finding, and the suppression is counted both in the
        // outcome and in the rule's run.
        String code = "class T {\n  Object[] m(Integer a) {\n    // lorlato:disable-next-line %s reason=\"end marker\"\n"
                + "    return new Object[] {a, 1, a};\n  }\n}\n";
        RuleExecutor.Outcome own = run(ARRAY, Map.of(), "src/T.java", code.formatted("SR-TEST-001"), "zh");
        assertEquals(0, own.findings().size());
        assertEquals(1, own.suppressed().size());
        assertEquals(1, own.runs().get(0).suppressed());
        RuleExecutor.Outcome other = run(ARRAY, Map.of(), "src/T.java", code.formatted("SR-OTHER-001"), "zh");
        assertEquals(1, other.findings().size());
    }

    @Test
    void messagesAreRenderedInTheContextLanguageWithEvidence() throws Exception {
        String code = "class T { Object[] m(Integer a) { return new Object[] {a, 1, a}; } }";
        // Positions 1 and 3 and the name a are filled into the English and Chinese texts chosen by
        // the locale.
        assertEquals("Array elements 1, 3 read a more than once; check the input mapping.",
                run(ARRAY, Map.of(), "src/T.java", code, "en").findings().get(0).message.summary);
        assertEquals("数组第 1, 3 项重复读取 a，请核对输入映射。",
                run(ARRAY, Map.of(), "src/T.java", code, "zh_CN").findings().get(0).message.summary);
    }

    @Test
    void filesOutsideTheScopeAreNotRun() throws Exception {
        String code = "class T { Object[] m(Integer a) { return new Object[] {a, 1, a}; } }";
        // The drafted rule's scope leaves out src/generated, so no run is recorded for that file.
        RuleExecutor.Outcome o = run(ARRAY, Map.of(), "src/generated/T.java", code, "zh");
        assertTrue(o.runs().isEmpty());
        assertTrue(o.findings().isEmpty());
    }

    @Test
    void compilerRejectsBadParametersAtTheirPointer() throws Exception {
        // minElements 1 is rejected, leaving no compiled rule and an issue whose JSON pointer
        // names that parameter; an unknown context such as LOOPS is reported as INVALID_REQUEST.
        RuleCompiler.Result r = compile(ARRAY, Map.of("minElements", 1));
        assertNull(r.rule());
        assertEquals("/detector/parameters/minElements", r.report().issues.get(0).pointer);
        assertEquals(ErrorCode.INVALID_REQUEST, compile(SEQUENCE, Map.of("contexts", List.of("LOOPS")))
                .report().issues.get(0).code);
    }
}
