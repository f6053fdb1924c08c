/*
 * Drives the case lifecycle end to end by running the command against a fresh temporary project,
 * passing an actor on each call so author and reviewer can differ. Each test writes a snippet case
 * and generates a draft from it. It then steps the draft through validate, submit, approve,
 * release, save or reject, and reads the resulting state from the JSON output or from state.json.
 * Generated files are read back under .lorlato/bug2rule/<caseId>/draft/draft-<caseId>. The steps
 * depend on order: validation comes before submit or save, and approval must come from someone
 * other than the author.
 */
package io.lorlato.bug2rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.analysis.java.JavaProjectContext;
import io.lorlato.analysis.java.JdtAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.CancelToken;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** The case lifecycle through the command, as a team runs it. */
class LifecycleTest {

    /**
     * A new directory for each test, so no case state carries over between tests.
     */
    @TempDir
    Path project;

    /**
     * Global options go before the subcommand; for example, bug2rule("bob", "release", "inc-row")
     * becomes --project <dir> --actor bob release inc-row.
     */
    private Cli.Ran bug2rule(String actor, String... args) {
        String[] all = new String[args.length + 4];
        all[0] = "--project";
        all[1] = project.toString();
        all[2] = "--actor";
        all[3] = actor;
        System.arraycopy(args, 0, all, 4, args.length);
        return Cli.run(all);
    }

    /**
     * Checks for exit 0 first, with both streams as the failure message, so a failed step is not
     * misread as a wrong state.
     */
    private String state(Cli.Ran r) throws Exception {
        assertEquals(0, r.code(), r.err() + r.out());
        return r.json().get("state").asText();
    }

    private Path draft(String caseId) {
        return project.resolve(".lorlato/bug2rule/" + caseId + "/draft/draft-" + caseId);
    }

    /**
     * Writes inc-row.json into the project root and returns its path for generate and suggest.
     */
    private String rowCase() throws Exception {
        return Cli.write(project, Cli.snippetCase("inc-row", Cli.ROW_BAD, Cli.ROW_GOOD, List.of())).toString();
    }

    @Test
    void reviewedDraftIsReleasedAndThenCoversTheIncident() throws Exception {
        String file = rowCase();
        // auto leaves the template choice to the command; the rule id given here is the one that
        // later shows up as covering the incident.
        assertEquals("GENERATED", state(bug2rule("alice", "generate", file, "auto", "SR-TEAM-ROW-001")));
        Cli.Ran validated = bug2rule("alice", "validate", "inc-row");
        assertEquals(0, validated.code(), validated.out());
        // Every case in the first test report must pass; a failure prints that case's JSON.
        for (JsonNode c : validated.json().get("testReports").get(0).get("cases")) {
            assertTrue(c.get("passed").asBoolean(), c.toString());
        }
        assertEquals("REVIEW_PENDING", state(bug2rule("alice", "submit", "inc-row")));
        // The author approving their own submission is refused with exit 1 and an error mentioning
        // the author; a different actor's approval then succeeds and writes approval.json.
        Cli.Ran own = bug2rule("alice", "approve", "inc-row");
        assertEquals(1, own.code());
        assertTrue(own.err().contains("author"), own.err());
        assertEquals("APPROVED", state(bug2rule("bob", "approve", "inc-row", "--notes", "checked")));
        assertTrue(Files.isRegularFile(draft("inc-row").resolve("approval.json")));
        Cli.Ran released = bug2rule("bob", "release", "inc-row");
        assertEquals(0, released.code(), released.out());
        // Release installs the rule with APPROVED trust, whereas save installs it as LOCAL_DRAFT.
        assertEquals("APPROVED", released.json().get("installed").get("trust").asText());
        assertTrue(Files.readString(project.resolve(".lorlato/bug2rule/inc-row/state.json")).contains("RELEASED"));

        // After release, suggest on the same incident lists the installed rule as already covering
        // it and proposes the next id, 002 after 001.
        JsonNode suggestion = bug2rule("carol", "suggest", file).json();
        assertEquals("SR-TEAM-ROW-001", suggestion.get("coveredBy").get(0).get("ruleId").asText());
        assertEquals("SR-TEAM-ROW-002", suggestion.get("ruleId").asText());
    }

    @Test
    void sequenceDraftNeedsABoundaryCaseFromACounterExample() throws Exception {
        String without = Cli.write(project, Cli.snippetCase("inc-sum", Cli.SUM_BAD, Cli.SUM_GOOD, List.of())).toString();
        // Without counter examples, the sequence draft is generated with a BOUNDARY message, and
        // validate then fails with exit 1.
        Cli.Ran g = bug2rule("alice", "generate", without, "NUMBERED_SEQUENCE_DUPLICATE_GAP", "SR-TEAM-SUM-001");
        assertTrue(g.json().get("messages").toString().contains("BOUNDARY"));
        Cli.Ran failed = bug2rule("alice", "validate", "inc-sum");
        assertEquals(1, failed.code());
        assertTrue(failed.out().contains("requires a BOUNDARY case"), failed.out());

        // Rewrites the same inc-sum.json with one counter example, v1 to v3 with no repeat and no
        // gap, and generates again under the same case id; validation then passes.
        String with = Cli.write(project, Cli.snippetCase("inc-sum", Cli.SUM_BAD, Cli.SUM_GOOD,
                List.of("int[] pick(int v1, int v2, int v3) { return new int[] {v1, v2, v3}; }"))).toString();
        bug2rule("alice", "generate", with, "NUMBERED_SEQUENCE_DUPLICATE_GAP", "SR-TEAM-SUM-001");
        Cli.Ran passed = bug2rule("alice", "validate", "inc-sum");
        assertEquals(0, passed.code(), passed.out());
    }

    @Test
    void statementSnippetEndingInReturnGivesAFixtureThatCompiles() throws Exception {
        // The snippets are bare statements ending in return rather than methods, yet the generated
        // bad fixture must still analyse with no problems.
        String file = Cli.write(project, Cli.snippetCase("inc-stmt",
                "Integer a = 1, b = 2;\nreturn new Object[] {a, b, a};",
                "Integer a = 1, b = 2, c = 3;\nreturn new Object[] {a, b, c};", List.of())).toString();
        assertEquals("GENERATED", state(bug2rule("alice", "generate", file, "auto", "SR-TEAM-STMT-001")));
        String bad = Files.readString(draft("inc-stmt").resolve("fixtures/inc-stmt-bad/src/IncidentBad.java"));
        var facts = new JdtAnalyzer().analyze(JavaProjectContext.builder(project).build(),
                List.of(SourceText.of("src/IncidentBad.java", bad)), CancelToken.none()).files();
        assertEquals(List.of(), facts.get("src/IncidentBad.java").problems());
    }

    @Test
    void draftEditedAfterValidationGoesBackToGenerated() throws Exception {
        bug2rule("alice", "generate", rowCase(), "auto", "SR-TEAM-ROW-001");
        assertEquals(0, bug2rule("alice", "validate", "inc-row").code());
        // Changing any draft file after validation makes submit fail and returns the case to
        // GENERATED; the check relies on Jackson's pretty-printed " : " spacing in state.json.
        Files.writeString(draft("inc-row").resolve("REVIEW-CHECKLIST.md"), "edited\n");
        Cli.Ran submit = bug2rule("alice", "submit", "inc-row");
        assertEquals(1, submit.code());
        assertTrue(Files.readString(project.resolve(".lorlato/bug2rule/inc-row/state.json"))
                .contains("\"state\" : \"GENERATED\""));
    }

    @Test
    void saveNeedsAValidatedDraftAndInstallsALocalDraft() throws Exception {
        bug2rule("alice", "generate", rowCase(), "auto", "SR-TEAM-ROW-001");
        // Save before validation is refused with a hint to validate first.
        Cli.Ran early = bug2rule("alice", "save", "inc-row");
        assertEquals(1, early.code());
        assertTrue(early.err().contains("validate the draft"), early.err());
        bug2rule("alice", "validate", "inc-row");
        Cli.Ran saved = bug2rule("alice", "save", "inc-row");
        assertEquals(0, saved.code(), saved.out());
        assertEquals("LOCAL_DRAFT", saved.json().get("installed").get("trust").asText());
    }

    @Test
    void openCaseIsRejectedAndAnUnknownOneIsNotFound() throws Exception {
        bug2rule("alice", "generate", rowCase(), "auto", "SR-TEAM-ROW-001");
        // Rejecting takes a reason; for an unknown case id, the NOT_FOUND code appears on standard
        // output rather than on the error stream.
        assertEquals("REJECTED", state(bug2rule("bob", "reject", "inc-row", "duplicate of another rule")));
        Cli.Ran unknown = bug2rule("bob", "reject", "inc-none", "x");
        assertEquals(1, unknown.code());
        assertTrue(unknown.out().contains("NOT_FOUND"));
    }

    @Test
    void generateTakesParametersTitleAndSeverity() throws Exception {
        // --param takes a JSON value, here an array, which ends up unchanged under the detector
        // parameters; --title and --severity replace the template's values.
        Cli.Ran g = bug2rule("alice", "generate", rowCase(), "ARRAY_DUPLICATE_REFERENCE", "SR-TEAM-ROW-001",
                "--param", "symbolKinds=[\"PARAMETER\"]", "--title", "Row repeats a column", "--severity", "ERROR");
        assertEquals("GENERATED", state(g));
        JsonNode rule = Cli.JSON.readTree(draft("inc-row").resolve("rules/SR-TEAM-ROW-001.json").toFile());
        assertEquals("Row repeats a column", rule.get("title").asText());
        assertEquals("ERROR", rule.get("severity").asText());
        assertEquals("[\"PARAMETER\"]", rule.get("detector").get("parameters").get("symbolKinds").toString());
        // An explicit array template produces no BOUNDARY message, unlike the sequence template.
        assertFalse(g.json().get("messages").toString().contains("BOUNDARY"));
    }
}
