/*
 * Turns a JSON rule document into a RuleDefinition, but only after it passes the RULE schema. Any
 * schema violation returns a failed Parsed that holds the issues and no value. Once the check
 * passes, rule reads fields through three helpers: text gives null for absent or JSON-null fields,
 * strings collects array elements into an immutable list, and message builds a Message from its
 * four text fields. The definition also keeps the document name and a digest of its canonical
 * JSON.
 */
package io.lorlato.rules.model;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.schema.SchemaValidator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads rule documents after checking them against their schema. */
public final class RuleDocuments {

    /** A document read: {@code value} is null unless {@code ok}. */
    public record Parsed<T>(boolean ok, List<ValidationReport.Issue> issues, T value) {}

    /**
     * Not instantiable; everything here is static.
     */
    private RuleDocuments() {}

    /** The schema violations of a document as report issues. */
    public static List<ValidationReport.Issue> violations(SchemaValidator.Kind kind, JsonNode json, String name) {
        // Each violation becomes one ERROR issue with INVALID_REQUEST, the document name and the
        // violation's JSON pointer, in the validator's order (by pointer, then message).
        return SchemaValidator.instance().validate(kind, json).stream()
                .map(v -> new ValidationReport.Issue(Severity.ERROR, ErrorCode.INVALID_REQUEST, name,
                        v.pointer(), v.message()))
                .toList();
    }

    public static Parsed<RuleDefinition> rule(JsonNode json, String name) {
        // The schema check comes first. The reads below that use get (scope, detector, its
        // parameters, enabled, message, evidence, tests) take those fields as present once it
        // passes.
        List<ValidationReport.Issue> issues = violations(SchemaValidator.Kind.RULE, json, name);
        if (!issues.isEmpty()) {
            return new Parsed<>(false, issues, null);
        }
        JsonNode scope = json.get("scope");
        JsonNode det = json.get("detector");
        // LinkedHashMap keeps the parameters in document order.
        Map<String, JsonNode> parameters = new LinkedHashMap<>();
        det.get("parameters").fields().forEachRemaining(e -> parameters.put(e.getKey(), e.getValue()));
        Map<String, RuleDefinition.Message> messages = new LinkedHashMap<>();
        // messages may be absent: path then yields a missing node with no fields, so the map stays
        // empty. RuleExecutor looks translations up here by language code.
        json.path("messages").fields().forEachRemaining(e -> messages.put(e.getKey(), message(e.getValue())));
        JsonNode tests = json.get("tests");
        // Optional values have defaults: group falls back to GENERAL, changedCodePolicy to
        // INTERSECT_CONTAINER, and the test flags to false. A group or severity name that the enum
        // lacks makes valueOf throw IllegalArgumentException.
        RuleDefinition d = new RuleDefinition(
                text(json, "formatVersion"), text(json, "id"), text(json, "ruleVersion"), text(json, "title"),
                text(json, "description"), text(json, "language"),
                json.has("group") ? RuleGroup.valueOf(json.get("group").asText()) : RuleGroup.GENERAL,
                text(json, "status"), json.get("enabled").asBoolean(), Severity.valueOf(text(json, "severity")),
                text(json.path("confidence"), "band"), text(json.path("confidence"), "interpretation"),
                new RuleDefinition.Scope(strings(scope.get("include")), strings(scope.path("exclude")),
                        scope.path("changedCodePolicy").asText("INTERSECT_CONTAINER")),
                new RuleDefinition.DetectorRef(text(det, "id"), text(det, "versionRange"),
                        strings(det.path("requiredCapabilities")), parameters),
                message(json.get("message")), messages, strings(json.get("evidence").get("required")),
                new RuleDefinition.Tests(text(tests, "suite"), tests.path("requirePositive").asBoolean(false),
                        tests.path("requireNegative").asBoolean(false),
                        tests.path("requireBoundary").asBoolean(false)),
                new RuleDefinition.Ownership(text(json.path("ownership"), "team"),
                        text(json.path("ownership"), "maintainerRole")),
                new RuleDefinition.Provenance(text(json.path("provenance"), "origin"),
                        text(json.path("provenance"), "incidentId"), text(json.path("provenance"), "notes")),
                name, CanonicalJson.digest(json));
        // On success the issue list is empty.
        return new Parsed<>(true, List.of(), d);
    }

    private static RuleDefinition.Message message(JsonNode m) {
        return new RuleDefinition.Message(text(m, "summary"), text(m, "explanation"), text(m, "suggestion"),
                text(m, "businessVerdict"));
    }

    /**
     * A missing node has no elements, so an absent optional array such as exclude gives an empty
     * list.
     */
    private static List<String> strings(JsonNode array) {
        List<String> out = new ArrayList<>();
        array.forEach(n -> out.add(n.asText()));
        return List.copyOf(out);
    }

    /**
     * Absent and JSON-null fields both give null. Other values go through asText, so a number 3
     * becomes "3".
     */
    private static String text(JsonNode n, String field) {
        return n.hasNonNull(field) ? n.get(field).asText() : null;
    }
}
