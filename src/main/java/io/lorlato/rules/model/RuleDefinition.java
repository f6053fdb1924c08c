package io.lorlato.rules.model;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.Severity;

import java.util.List;
import java.util.Map;

/** A rule document as read: which detector it configures, how, and what it tells the reader. */
public record RuleDefinition(
        String formatVersion, String id, String ruleVersion, String title, String description,
        String language, RuleGroup group, String status, boolean enabled, Severity severity,
        String confidenceBand, String confidenceInterpretation, Scope scope, DetectorRef detector,
        Message message, Map<String, Message> messages, List<String> requiredEvidence, Tests tests,
        Ownership ownership, Provenance provenance, String sourceFile, String contentDigest) {

    /** Files the rule looks at (globs), and which findings a change review keeps. */
    public record Scope(List<String> include, List<String> exclude, String changedCodePolicy) {}

    /** The detector, the versions accepted, and its parameter values as written. */
    public record DetectorRef(String id, String versionRange, List<String> requiredCapabilities,
                              Map<String, JsonNode> parameters) {}

    /** Message texts; {@code {key}} placeholders are filled from a finding's evidence. */
    public record Message(String summary, String explanation, String suggestion, String businessVerdict) {}

    /** Where the rule's suite lies and which case kinds it must hold. */
    public record Tests(String suite, boolean requirePositive, boolean requireNegative, boolean requireBoundary) {}

    public record Ownership(String team, String maintainerRole) {}

    public record Provenance(String origin, String incidentId, String notes) {}
}
