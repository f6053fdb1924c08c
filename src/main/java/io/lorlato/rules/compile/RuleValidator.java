/*
 * Checks each parameter value written in a rule against the detector's declared specs, adding one
 * report error per unknown name or ill-typed value; RuleCompiler calls it before filling in
 * defaults.
 */
package io.lorlato.rules.compile;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.Map;

/** Checks values written for a detector against what its descriptor declares. */
public final class RuleValidator {

    private RuleValidator() {}

    /** One issue per bad value, at {@code <pointer>/<name>}. */
    public static void checkParameters(Detector detector, Map<String, JsonNode> values, String file,
                                       String pointer, ValidationReport report) {
        for (Map.Entry<String, JsonNode> e : values.entrySet()) {
            // A name the descriptor does not declare yields null here and is reported as unknown.
            ParameterSpec spec = detector.descriptor().parameter(e.getKey());
            String problem = spec == null ? "not a parameter of " + detector.descriptor().id()
                    : problem(spec, e.getValue());
            if (problem != null) {
                report.error(ErrorCode.INVALID_REQUEST, file, pointer + "/" + e.getKey(),
                        e.getKey() + ": " + problem);
            }
        }
    }

    /**
     * Returns null when the value is acceptable, otherwise the message text.
     */
    private static String problem(ParameterSpec spec, JsonNode v) {
        return switch (spec.type()) {
            case BOOLEAN -> v.isBoolean() ? null : "expected true or false";
            // 2.0 is not an integral number and 3000000000 does not fit an int, so both fail; with
            // a minimum of 2, the value 1 fails the bound.
            case INTEGER -> !v.isIntegralNumber() || !v.canConvertToInt() ? "expected an integer"
                    : spec.minimum() != null && v.intValue() < spec.minimum()
                    ? "must be at least " + spec.minimum() : null;
            case ENUM -> v.isTextual() && spec.allowedValues().contains(v.asText()) ? null
                    : "expected one of " + spec.allowedValues();
            case ENUM_LIST -> {
                // A non-array or an empty array fails at once. After that, each item must be an
                // allowed text value, and repeated items are accepted.
                boolean ok = v.isArray() && !v.isEmpty();
                for (JsonNode item : v) {
                    ok &= item.isTextual() && spec.allowedValues().contains(item.asText());
                }
                yield ok ? null : "expected a non-empty list of " + spec.allowedValues();
            }
        };
    }
}
