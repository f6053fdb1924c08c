/*
 * Turns a parsed rule definition into a CompiledRule, or into a report of what prevents it.
 * compile parses the version range and picks the newest fitting detector from the registry. It
 * then checks capabilities, parameter values and required evidence against that detector's
 * descriptor, collecting all such errors before giving up. Only when there are no errors does it
 * merge parameter defaults with the written values and add the project's excludes.
 */
package io.lorlato.rules.compile;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.catalog.VersionRange;
import io.lorlato.rules.model.RuleDefinition;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Binds a rule definition to a detector of the registry and checks that the two fit. */
public final class RuleCompiler {

    /** {@code rule} is null when the report holds errors. */
    public record Result(CompiledRule rule, ValidationReport report) {}

    /**
     * Used only to turn written JsonNode parameter values into plain Java values.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final DetectorRegistry registry;

    public RuleCompiler(DetectorRegistry registry) {
        this.registry = registry;
    }

    /**
     * @param severityOverride a project's severity for the rule; null keeps the rule's own
     * @param extraExcludes globs a project adds to the rule's scope excludes
     */
    public Result compile(RuleDefinition d, String packageId, String packageVersion, Severity severityOverride,
                          List<String> extraExcludes) {
        ValidationReport report = new ValidationReport();
        String file = d.sourceFile();
        VersionRange range;
        // A bad range stops compilation here, since no detector can be looked up without it.
        try {
            range = VersionRange.parse(d.detector().versionRange());
        } catch (IllegalArgumentException e) {
            return new Result(null, report.error(ErrorCode.INVALID_REQUEST, file, "/detector/versionRange",
                    e.getMessage()));
        }
        // When several versions fall in range, the highest wins.
        Detector detector = registry.find(d.detector().id(), range).orElse(null);
        if (detector == null) {
            return new Result(null, report.error(ErrorCode.NOT_FOUND, file, "/detector",
                    "no detector " + d.detector().id() + " " + range + " in the registry"));
        }
        DetectorDescriptor desc = detector.descriptor();
        // From here on, errors accumulate in the report instead of returning, so one run lists
        // every mismatch.
        for (String capability : d.detector().requiredCapabilities()) {
            if (!desc.capabilities().contains(capability)) {
                report.error(ErrorCode.INVALID_REQUEST, file, "/detector/requiredCapabilities",
                        desc.id() + " lacks the capability " + capability);
            }
        }
        RuleValidator.checkParameters(detector, d.detector().parameters(), file, "/detector/parameters", report);
        for (String key : d.requiredEvidence()) {
            if (!desc.produces().contains(key)) {
                report.error(ErrorCode.INVALID_REQUEST, file, "/evidence/required",
                        desc.id() + " does not produce the evidence " + key);
            }
        }
        if (report.hasErrors()) {
            return new Result(null, report);
        }
        // Defaults go in first and written values replace them, so every declared parameter has a
        // value. If a rule writes minElements as 5 and leaves out symbolKinds, detect sees 5 and
        // the symbolKinds default.
        Map<String, Object> values = new LinkedHashMap<>();
        for (ParameterSpec p : desc.parameters()) {
            values.put(p.name(), p.defaultValue());
        }
        // convertValue yields Integer, String, Boolean, List or Map values, which the detectors
        // cast back to Number or Collection.
        d.detector().parameters().forEach((name, value) -> values.put(name, JSON.convertValue(value, Object.class)));
        // The rule's own excludes come first, then the project's; CompiledRule.covers rejects a
        // file that matches any of them.
        List<String> excludes = new ArrayList<>(d.scope().exclude());
        excludes.addAll(extraExcludes);
        report.ok = true;
        // A project severity replaces the rule's severity only when it is not null.
        return new Result(new CompiledRule(d.id(), packageId, packageVersion, d.enabled(),
                severityOverride != null ? severityOverride : d.severity(), detector, d,
                new CompiledRule.Parameters(values), List.copyOf(excludes)), report);
    }
}
