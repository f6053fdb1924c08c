/*
 * Turns an incident case document into an immutable IncidentCase, or into an error report when it
 * cannot. load reads the file through SafeDocumentLoader and hands the tree to parse, which checks
 * it against the CASE schema and rejects duplicate support-file paths before building the nested
 * Source and Privacy records. Failures come back inside Loaded with a null value rather than as
 * exceptions.
 */
package io.lorlato.bug2rule;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.io.DocumentException;
import io.lorlato.rules.io.SafeDocumentLoader;
import io.lorlato.rules.schema.SchemaValidator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The incident case: description, confirmed cause, faulty and corrected code,
 * counter-examples and a privacy declaration.
 */
public record IncidentCase(
        String caseId, String title, String impact, String history, String discovery,
        String confirmedCause, String requestedPattern, String owner, String javaSourceLevel,
        Source source, Privacy privacy, String digest) {

    /** Where the code evidence comes from; mode SNIPPETS means pasted code. */
    public record Source(String mode, String badCode, String goodCode,
                         List<String> counterExamples, String path,
                         String oldRevision, String newRevision, String role,
                         List<SupportFile> supportFiles) {
        /**
         * Absent lists become empty and given lists are copied unmodifiable; List.copyOf throws on
         * a null element.
         */
        public Source {
            counterExamples = counterExamples == null ? List.of() : List.copyOf(counterExamples);
            supportFiles = supportFiles == null ? List.of() : List.copyOf(supportFiles);
        }

        /**
         * A null or differently cased mode counts as not SNIPPETS.
         */
        public boolean snippets() {
            return "SNIPPETS".equals(mode);
        }
    }

    /** A file that provides project context beside the sample. */
    public record SupportFile(String path, String content) {
    }

    /** Classification and AI permission declared with the case. */
    public record Privacy(String classification, String aiAllowed, boolean shareable) {
        /**
         * Any value other than exactly LOCAL_ONLY, including null, withholds permission.
         */
        public boolean aiPermitted() {
            return "LOCAL_ONLY".equals(aiAllowed);
        }
    }

    /** Loads and validates a case file. */
    public static Loaded load(Path file) {
        ValidationReport report = new ValidationReport();
        JsonNode n;
        try {
            n = new SafeDocumentLoader().load(file);
        } catch (DocumentException e) {
            // A read failure is reported against the bare file name with no JSON pointer, using
            // the loader's message.
            return new Loaded(null, report.error(ErrorCode.UNSUPPORTED_FORMAT,
                    file.getFileName().toString(), null, e.getMessage()));
        }
        return parse(n, file.getFileName().toString());
    }

    /** Parses an already loaded incident document. */
    public static Loaded parse(JsonNode n, String name) {
        ValidationReport report = new ValidationReport();
        // Every schema violation is collected, so the caller sees all of them rather than only the
        // first.
        for (SchemaValidator.Violation v : SchemaValidator.instance().validate(SchemaValidator.Kind.CASE, n)) {
            report.issues.add(new ValidationReport.Issue(Severity.ERROR, ErrorCode.INVALID_REQUEST,
                    name, v.pointer(), v.message()));
        }
        // The unchecked get(...).asText() calls below would throw on an absent field, so they run
        // only after the schema check passes.
        if (report.hasErrors()) {
            return new Loaded(null, report);
        }
        JsonNode s = n.get("source");
        List<String> counter = new ArrayList<>();
        // path yields a missing node when the field is absent, which iterates as empty and leaves
        // an empty list.
        s.path("counterExamples").forEach(c -> counter.add(c.asText()));
        List<SupportFile> support = new ArrayList<>();
        Set<String> paths = new HashSet<>();
        for (JsonNode f : s.path("supportFiles")) {
            // Paths are compared exactly; given "a/B.java" twice, the second add returns false and
            // parsing stops.
            if (!paths.add(f.get("path").asText())) {
                report.error(ErrorCode.INVALID_REQUEST, name, "/source/supportFiles",
                        "support file listed twice: " + f.get("path").asText());
                return new Loaded(null, report);
            }
            support.add(new SupportFile(f.get("path").asText(), f.get("content").asText()));
        }
        JsonNode p = n.get("privacy");
        IncidentCase c = new IncidentCase(
                n.get("caseId").asText(), n.get("title").asText(), text(n, "impact"),
                text(n, "history"), text(n, "discovery"), text(n, "confirmedCause"),
                text(n, "requestedPattern"), text(n, "owner"), text(n, "javaSourceLevel"),
                new Source(s.get("mode").asText(), text(s, "badCode"), text(s, "goodCode"),
                        counter, text(s, "path"), text(s, "oldRevision"), text(s, "newRevision"),
                        text(s, "role"), support),
                new Privacy(p.get("classification").asText(), p.get("aiAllowed").asText(),
                        p.path("shareable").asBoolean(false)),
                CanonicalJson.digest(n));
        // ok is set only on this success path.
        report.ok = true;
        return new Loaded(c, report);
    }

    /**
     * Returns null for an absent field or a JSON null, kept distinct from an empty string.
     */
    private static String text(JsonNode n, String field) {
        return n.hasNonNull(field) ? n.get(field).asText() : null;
    }

    /**
     * value is null whenever report holds errors.
     */
    public record Loaded(IncidentCase value, ValidationReport report) {
    }
}
