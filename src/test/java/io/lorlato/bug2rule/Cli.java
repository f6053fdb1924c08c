/*
 * Runs the bug2rule command inside the test JVM, capturing its exit code and both output streams,
 * and builds the JSON case files the tests give it. A test builds a case with snippetCase, saves
 * it with write, and passes the returned path to run. The Ran result then holds the exit code and
 * both streams, and json parses standard output.
 */
package io.lorlato.bug2rule;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Runs the command as a user would and writes case files for it. */
final class Cli {

    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * json parses only standard output; error text stays in err.
     */
    record Ran(int code, String out, String err) {
        JsonNode json() throws IOException {
            return JSON.readTree(out);
        }
    }

    private Cli() {}

    static Ran run(String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Both streams autoflush and use UTF-8, the same charset used to decode them below, so
        // non-ASCII messages survive.
        int code = Bug2RuleCommand.run(args, new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8));
        return new Ran(code, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    /** A SNIPPETS case file, sanitized and allowed for local AI. */
    static ObjectNode snippetCase(String id, String bad, String good, List<String> counters) {
        ObjectNode c = JSON.createObjectNode();
        c.put("caseId", id);
        c.put("title", "Incident " + id);
        ObjectNode s = c.putObject("source");
        s.put("mode", "SNIPPETS");
        s.put("badCode", bad);
        s.put("goodCode", good);
        // putArray runs once, when the method reference is bound, so counterExamples is present
        // even for an empty list.
        counters.forEach(s.putArray("counterExamples")::add);
        c.putObject("privacy").put("classification", "SANITIZED_EXAMPLE").put("aiAllowed", "LOCAL_ONLY");
        return c;
    }

    static Path write(Path dir, JsonNode c) throws IOException {
        // The file is named after caseId, or case.json when the node has none; writeString
        // overwrites an existing file of that name.
        Path file = dir.resolve(c.path("caseId").asText("case") + ".json");
        Files.writeString(file, JSON.writeValueAsString(c));
        return file;
    }

    /**
     * The bad row reads a twice and never reads c; the bad sum repeats v2 where v3 belongs, giving
     * one repeat and one gap.
     */
    static final String ROW_BAD = "Object[] row(Integer a, Integer b) { return new Object[] {a, b, a}; }";
    static final String ROW_GOOD = "Object[] row(Integer a, Integer b, Integer c) { return new Object[] {a, b, c}; }";
    static final String SUM_BAD = "int[] sum(int v1, int v2, int v3, int v4) { return new int[] {v1, v2, v2, v4}; }";
    static final String SUM_GOOD = "int[] sum(int v1, int v2, int v3, int v4) { return new int[] {v1, v2, v3, v4}; }";
}
