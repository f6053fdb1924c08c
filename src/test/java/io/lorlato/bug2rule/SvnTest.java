/*
 * Creates a real Subversion repository and working copy once for the whole class, so svn and
 * svnadmin must be on the path. Revision 1 adds Prices and Export, and revision 2 changes only the
 * return line of Export.row so that it reads prices.base and c. Tests run log, revision and
 * generate through the command against the working copy, call SvnHistory.compare directly on text,
 * and call SvnClient for its error codes. root and wc are shared by every test, so tests write
 * case files beside the working copy rather than changing it.
 */
package io.lorlato.bug2rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.analysis.java.JavaProjectContext;
import io.lorlato.analysis.java.JdtAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.scm.svn.ScmException;
import io.lorlato.scm.svn.SvnClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Subversion evidence, on a repository made with svnadmin and a working copy checked out from it. */
class SvnTest {

    @TempDir
    static Path root;
    static Path wc;

    /**
     * Merges stderr into stdout and reads all output before waitFor, so a process with a lot of
     * output cannot block on a full pipe; the output becomes the failure message.
     */
    static void sh(Path dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    @BeforeAll
    static void repository() throws Exception {
        sh(root, "svnadmin", "create", "repo");
        // Checks out through a file URL built from the absolute repository path.
        sh(root, "svn", "checkout", "-q", "file://" + root.resolve("repo").toAbsolutePath(), "wc");
        wc = root.resolve("wc");
        Files.createDirectories(wc.resolve("src/shop"));
        Files.writeString(wc.resolve("src/shop/Prices.java"), """
                package shop;

                public class Prices {
                    public Integer base;
                    public Integer tax(Integer amount) { return amount / 10; }
                }
                """);
        Files.writeString(wc.resolve("src/shop/Export.java"), """
                package shop;

                public class Export {
                    private final Prices prices = new Prices();

                    Object[] row(Integer a, Integer b, Integer c) {
                        return new Object[] {a, b, prices.tax(a), a};
                    }

                    String name() {
                        return "export";
                    }
                }
                """);
        sh(wc, "svn", "add", "-q", "src");
        sh(wc, "svn", "commit", "-q", "-m", "Add the export");
        Path export = wc.resolve("src/shop/Export.java");
        // Turns {a, b, prices.tax(a), a} into {a, b, prices.tax(a), prices.base, c}, so after the
        // fix row uses both a method and a field of Prices.
        Files.writeString(export, Files.readString(export).replace("prices.tax(a), a}", "prices.tax(a), prices.base, c}"));
        sh(wc, "svn", "commit", "-q", "-m", "Fix the last column of the export row");
        // Brings the whole working copy up to the latest revision after the two commits.
        sh(wc, "svn", "update", "-q");
    }

    /**
     * Only --project is prepended; no actor is passed.
     */
    private static Cli.Ran bug2rule(String... args) {
        String[] all = new String[args.length + 2];
        all[0] = "--project";
        all[1] = wc.toString();
        System.arraycopy(args, 0, all, 2, args.length);
        return Cli.run(all);
    }

    @Test
    void logListsRevisionsWithTheirJavaFiles() throws Exception {
        // Log lists the newest revision first: revision 2 changed only Export.java, and revision 1
        // added both files.
        JsonNode log = bug2rule("log").json();
        assertEquals("2", log.get(0).get("revision").asText());
        assertEquals("[\"src/shop/Export.java\"]", log.get(0).get("files").toString());
        assertEquals("1", log.get(1).get("revision").asText());
        assertEquals(2, log.get(1).get("files").size());
    }

    @Test
    void revisionGivesTheChangedMemberAndStubsTheOtherType() throws Exception {
        // The change is identified by its member signature, and its after code holds row but not
        // the untouched name().
        JsonNode r = bug2rule("revision", "src/shop/Export.java", "2").json();
        JsonNode change = r.get("changes").get(0);
        assertEquals("Export.row(Integer, Integer, Integer)", change.get("id").asText());
        assertTrue(change.get("before").get("code").asText().contains("prices.tax(a), a}"));
        assertTrue(change.get("after").get("code").asText().contains("prices.base, c}"));
        assertFalse(change.get("after").get("code").asText().contains("name()"));
        JsonNode stub = r.get("supportFiles").get(0);
        assertEquals("src/shop/Prices.java", stub.get("path").asText());
        // Prices comes back as a stub listing tax and base with fully qualified types and the
        // parameter renamed p0.
        assertTrue(stub.get("content").asText().contains("tax(java.lang.Integer p0)"));
        assertTrue(stub.get("content").asText().contains("java.lang.Integer base;"));
    }

    @Test
    void changedEnumMemberUsingANestedRecordIsSlicedIntoCodeThatCompiles() throws Exception {
        Path other = root.resolve("enum-project");
        Files.createDirectories(other.resolve("src/shop"));
        Files.writeString(other.resolve("src/shop/Prices.java"),
                "package shop;\n\npublic class Prices {\n    public record Line(int amount) {}\n}\n");
        String old = """
                package shop;

                public enum Level {
                    LOW(1), HIGH(3);

                    private final int weight;

                    Level(int weight) {
                        this.weight = weight;
                    }

                    Object line(int x) {
                        return new Prices.Line(x);
                    }
                }
                """;
        // A second project outside Subversion; compare gets both texts directly, along with
        // revision 2 and locale en.
        SvnHistory.Revision r = SvnHistory.compare(ResolvedProject.resolve(other, null), "src/shop/Level.java", 2,
                old, old.replace("Line(x)", "Line(x * 2)"), "en", CancelToken.none());
        SvnHistory.Change change = r.changes().get(0);
        assertEquals("Level.line(int)", change.id());
        // The sliced enum code and the support files are analysed together; both files must come
        // back with no problems, so the slice must compile next to the stub that declares
        // Prices.Line.
        List<SourceText> sources = new ArrayList<>(List.of(SourceText.of("src/shop/Level.java", change.after().code())));
        r.supportFiles().forEach(f -> sources.add(SourceText.of(f.path(), f.content())));
        var facts = new JdtAnalyzer().analyze(JavaProjectContext.builder(root).build(), sources, CancelToken.none());
        assertEquals(2, facts.files().size(), facts.failures().toString());
        facts.files().forEach((path, f) -> assertEquals(List.of(), f.problems(), path));
    }

    /**
     * Builds an SVN_REVISIONS case for Export.java from revision 1 to revision 2, role FIXED,
     * carrying the given support files, and writes it to root as inc-export.json.
     */
    private Path svnCase(JsonNode supportFiles) throws Exception {
        ObjectNode c = Cli.JSON.createObjectNode().put("caseId", "inc-export").put("title", "Export row");
        c.putObject("source").put("mode", "SVN_REVISIONS").put("path", "src/shop/Export.java")
                .put("oldRevision", "1").put("newRevision", "2").put("role", "FIXED").set("supportFiles", supportFiles);
        c.putObject("privacy").put("classification", "INTERNAL").put("aiAllowed", "NO");
        return Cli.write(root, c);
    }

    @Test
    void generateReadsBothRevisionsOfTheCase() throws Exception {
        // The stubs printed by revision are reused as the case's support files.
        JsonNode stubs = bug2rule("revision", "src/shop/Export.java", "2").json().get("supportFiles");
        Cli.Ran g = bug2rule("generate", svnCase(stubs).toString(), "auto", "SR-TEAM-EXPORT-001");
        assertEquals(0, g.code(), g.err() + g.out());
        JsonNode a = g.json().get("assessment");
        // The assessment's bad side holds the revision 1 code and its good side holds the revision
        // 2 code.
        assertTrue(a.get("bad").get("content").asText().contains("prices.tax(a), a}"));
        assertTrue(a.get("good").get("content").asText().contains("prices.base, c}"));
        assertEquals("GENERATED", g.json().get("state").asText());
    }

    @Test
    void noClientIsReportedWithTheNotFoundMessage() throws Exception {
        // --svn names a path with no client, so generate fails with exit 1 and the not-found
        // message on the error stream.
        Cli.Ran g = bug2rule("--svn", root.resolve("no-svn").toString(), "generate",
                svnCase(Cli.JSON.createArrayNode()).toString(), "auto", "SR-TEAM-EXPORT-001");
        assertEquals(1, g.code());
        assertTrue(g.err().contains("no Subversion client found"), g.err());
    }

    @Test
    void clientReportsMissingPathsAndStopsWhenCancelled() throws Exception {
        // Finds svn on the path, or fails the test.
        SvnClient svn = SvnClient.detect("svn").orElseThrow();
        // Gone.java never existed, so cat at revision 1 gives NOT_FOUND; the last argument is a
        // cancel check, which returns false here.
        ScmException missing = assertThrows(ScmException.class,
                () -> svn.cat("src/shop/Gone.java", "1", null, wc, () -> false));
        assertEquals(ErrorCode.NOT_FOUND, missing.code());
        // A cancel check that already returns true makes log fail with CANCELLED.
        ScmException cancelled = assertThrows(ScmException.class,
                () -> svn.log(".", "BASE:1", null, 10, wc, () -> true));
        assertEquals(ErrorCode.CANCELLED, cancelled.code());
    }
}
