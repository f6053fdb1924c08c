/*
 * Builds a read-only list of rule templates, one for each detector the registry returns, in
 * registry order. Each template takes the detector's id, version, capabilities, input kind and
 * description, plus default parameters from its parameter specs, a version range for the same
 * major version, a chosen subset of its evidence keys and messages keyed by locale. Three detector
 * ids get fixed template ids and titles; every other id gets a derived template id and uses the
 * detector id as its title. Lookup by id rebuilds the whole catalog on each call.
 */
package io.lorlato.bug2rule;

import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Read-only rule template catalog derived from the detector catalog. */
public final class RuleTemplates {

    /** Localized user-visible text fields. */
    public record Messages(String summary, String explanation, String suggestion) {}

    /**
     * One catalog entry; messages are keyed by locale tag, and defaultParameters maps each
     * parameter name to its declared default.
     */
    public record Template(
            String templateId,
            String title,
            String detectorId,
            String detectorVersion,
            String versionRange,
            List<String> requiredCapabilities,
            Map<String, Object> defaultParameters,
            List<String> requiredEvidence,
            Map<String, Messages> messages,
            DetectorDescriptor.InputKind inputKind,
            String description) {}

    private RuleTemplates() {}

    /**
     * Returns a new list on every call, with nothing cached, so it reflects the registry's
     * detectors at the time of the call.
     */
    public static List<Template> catalog(DetectorRegistry registry) {
        List<Template> out = new ArrayList<>();
        for (Detector d : registry.detectors()) {
            DetectorDescriptor desc = d.descriptor();
            // Insertion order follows desc.parameters(); if a name repeats, the later default
            // overwrites the earlier one.
            Map<String, Object> params = new LinkedHashMap<>();
            for (ParameterSpec p : desc.parameters()) {
                params.put(p.name(), p.defaultValue());
            }
            // Accepts any minor or patch release in the same major version: for version 2.3.x this
            // yields ">=2.3.0 <3.0.0", and the patch number is dropped from the lower bound.
            String range = ">=" + desc.version().major() + "." + desc.version().minor() + ".0"
                    + " <" + (desc.version().major() + 1) + ".0.0";
            out.add(new Template(
                    templateId(desc.id()),
                    titleOf(desc.id()),
                    desc.id(),
                    desc.version().toString(),
                    range,
                    desc.capabilities(),
                    params,
                    requiredEvidence(desc),
                    messagesFor(desc),
                    desc.inputKind(),
                    desc.description()));
        }
        return out;
    }

    /**
     * Matches either a template id or a raw detector id and returns the first hit in registry
     * order, or null when nothing matches.
     */
    public static Template byId(DetectorRegistry registry, String templateId) {
        return catalog(registry).stream()
                .filter(t -> t.templateId().equals(templateId) || t.detectorId().equals(templateId))
                .findFirst().orElse(null);
    }

    static String templateId(String detectorId) {
        return switch (detectorId) {
            case "java.array.duplicate-reference" -> "ARRAY_DUPLICATE_REFERENCE";
            case "java.sequence.duplicate-and-gap" -> "NUMBERED_SEQUENCE_DUPLICATE_GAP";
            case "svn.region.reference-replacement" -> "REVISION_REFERENCE_REPLACEMENT";
            // Uppercases the id and collapses each run of characters other than A–Z and 0–9 into
            // one underscore, e.g. "java.foo-bar" becomes "JAVA_FOO_BAR".
            default -> detectorId.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", "_");
        };
    }

    static String titleOf(String detectorId) {
        return switch (detectorId) {
            case "java.array.duplicate-reference" -> "数组初始化中的可疑重复变量引用";
            case "java.sequence.duplicate-and-gap" -> "编号变量序列中重复与缺口并存";
            case "svn.region.reference-replacement" -> "修订前后集计区域中的引用替换";
            // Detectors without a fixed title show their raw id as the title.
            default -> detectorId;
        };
    }

    /**
     * Keeps the preferred keys the detector produces, in the preferred list's order rather than
     * the detector's.
     */
    private static List<String> requiredEvidence(DetectorDescriptor d) {
        List<String> preferred = List.of(
                "symbolIdentity", "symbolDisplay", "elementIndices", "arrayLength", "duplicateCount",
                "sourceRanges", "familyPrefix", "duplicatedNumbers", "missingNumbers",
                "increasedSymbol", "missingSymbol", "matchQuality");
        List<String> out = new ArrayList<>();
        for (String p : preferred) {
            if (d.produces().contains(p)) {
                out.add(p);
            }
        }
        // When no preferred key matches, falls back to the first three produced keys: produces
        // ["a","b","c","d"] gives ["a","b","c"], and an empty produces list gives an empty list.
        return out.isEmpty() ? d.produces().subList(0, Math.min(3, d.produces().size())) : out;
    }

    /**
     * Message texts keep their {name} placeholders unfilled; the map is ordered zh, ja, en for the
     * array detector and zh, en for all others.
     */
    private static Map<String, Messages> messagesFor(DetectorDescriptor d) {
        Map<String, Messages> m = new LinkedHashMap<>();
        switch (d.id()) {
            case "java.array.duplicate-reference" -> {
                m.put("zh", new Messages(
                        "数组第 {displayPositions} 项重复读取 {symbolDisplay}，请核对输入映射。",
                        "同一数组（共 {arrayLength} 项）的直接元素中发现 {duplicateCount} 次同一符号读取。"
                                + "可能有意重复，也可能遗漏了其他输入。",
                        "核对重复位置、相关规格和回归测试；不要仅根据变量名自动替换。"));
                m.put("ja", new Messages(
                        "配列の第 {displayPositions} 要素で {symbolDisplay} を重複して参照しています。入力の対応を確認してください。",
                        "同一配列（全 {arrayLength} 要素）で同じシンボルを {duplicateCount} 回読み取っています。",
                        "重複位置・仕様・回帰テストを確認してください。"));
                m.put("en", new Messages(
                        "Array elements {displayPositions} read {symbolDisplay} more than once; check the input mapping.",
                        "{duplicateCount} reads of the same symbol in one array of {arrayLength} elements.",
                        "Check the positions, the specification and regression tests."));
            }
            default -> {
                // The generic summary embeds the first produced evidence key as its only
                // placeholder, or "ruleId" when the detector produces none; the explanation is
                // left null.
                String first = d.produces().isEmpty() ? "ruleId" : d.produces().get(0);
                m.put("zh", new Messages("检测到需要复核的模式（{" + first + "}）。", null, "请人工核对证据与规格。"));
                m.put("en", new Messages("Pattern that needs review ({" + first + "}).", null, "Check the evidence against the specification."));
            }
        }
        return m;
    }
}
