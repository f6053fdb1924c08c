/*
 * Writes snippet cases to a temporary directory and runs recommend on each one, without a project.
 * The JSON output holds the ranked template candidates, each with a decision, and the chosen
 * template. A case that fails schema validation ends with exit 1 and the violation printed on
 * standard output.
 */
package io.lorlato.bug2rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

class RecommendTest {

    @TempDir
    Path dir;

    /**
     * Fails the test on any non-zero exit, showing the error stream.
     */
    private JsonNode recommend(ObjectNode c) throws Exception {
        Cli.Ran r = Cli.run("recommend", Cli.write(dir, c).toString());
        assertEquals(0, r.code(), r.err());
        return r.json();
    }

    @Test
    void repeatedArrayElementRanksTheArrayTemplateFirstOnTheChangedLine() throws Exception {
        JsonNode r = recommend(Cli.snippetCase("inc-row", Cli.ROW_BAD, Cli.ROW_GOOD, List.of()));
        // Candidates are ranked, so index 0 is the top choice; its single finding on changed lines
        // is the repeated a on the line that differs from the good code.
        JsonNode first = r.get("candidates").get(0);
        assertEquals("ARRAY_DUPLICATE_REFERENCE", r.get("chosen").asText());
        assertEquals("ARRAY_DUPLICATE_REFERENCE", first.get("templateId").asText());
        assertEquals("SUPPORTED", first.get("decision").asText());
        assertEquals(1, first.get("findingsOnChangedLines").asInt());
    }

    @Test
    void numberedSequenceWithRepeatAndGapIsSupported() throws Exception {
        JsonNode r = recommend(Cli.snippetCase("inc-sum", Cli.SUM_BAD, Cli.SUM_GOOD, List.of()));
        boolean found = false;
        // Rank is not checked here, only that the sequence template appears among the candidates
        // with a SUPPORTED decision.
        for (JsonNode c : r.get("candidates")) {
            if (c.get("templateId").asText().equals("NUMBERED_SEQUENCE_DUPLICATE_GAP")) {
                assertEquals("SUPPORTED", c.get("decision").asText());
                found = true;
            }
        }
        assertTrue(found);
    }

    @Test
    void undeclaredNameNeedsContextAndIsNamed() throws Exception {
        JsonNode r = recommend(Cli.snippetCase("inc-undeclared",
                "Object[] row(Integer a) { return new Object[] {a, total, a}; }",
                "Object[] row(Integer a, Integer c) { return new Object[] {a, total, c}; }", List.of()));
        // chosen is a JSON null rather than absent, and every candidate needs context, naming
        // total, which neither snippet declares.
        assertTrue(r.get("chosen").isNull());
        for (JsonNode c : r.get("candidates")) {
            assertEquals("NEEDS_CONTEXT", c.get("decision").asText());
            assertEquals("total", c.get("unresolved").get(0).asText());
        }
    }

    @Test
    void caseWithoutTitleExitsOneWithTheViolation() throws Exception {
        ObjectNode c = Cli.snippetCase("inc-untitled", Cli.ROW_BAD, Cli.ROW_GOOD, List.of());
        c.remove("title");
        Cli.Ran r = Cli.run("recommend", Cli.write(dir, c).toString());
        assertEquals(1, r.code());
        assertTrue(r.out().contains("required property 'title' not found"), r.out());
    }
}
