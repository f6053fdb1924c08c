/*
 * Parses a rule's version constraint into comparisons and tests detector versions against them;
 * DetectorRegistry.find keeps only the detectors whose version the range contains.
 */
package io.lorlato.rules.catalog;

import io.lorlato.rules.spi.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A set of versions written as space-separated comparisons that must all hold, e.g.
 * {@code ">=1.0.0 <2.0.0"}; a bare version means exactly that version.
 */
public final class VersionRange {

    /**
     * Each part is an optional operator directly followed by a three-number version with nothing
     * in between, so ">= 1.0.0" fails to parse.
     */
    private static final Pattern PART = Pattern.compile("(>=|<=|>|<|=)?(\\d+\\.\\d+\\.\\d+)");

    private record Bound(String op, Version version) {}

    private final String text;
    private final List<Bound> bounds;

    private VersionRange(String text, List<Bound> bounds) {
        this.text = text;
        this.bounds = bounds;
    }

    /** @throws IllegalArgumentException when the text is not a range */
    public static VersionRange parse(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("empty version range");
        }
        List<Bound> bounds = new ArrayList<>();
        // Parts are split on runs of whitespace, and every part must match, so one bad part
        // rejects the whole text.
        for (String part : text.strip().split("\\s+")) {
            Matcher m = PART.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("not a version range: " + text);
            }
            // A bare version is stored with the = operator, which contains treats as equality.
            bounds.add(new Bound(m.group(1) == null ? "=" : m.group(1), Version.parse(m.group(2))));
        }
        return new VersionRange(text.strip(), List.copyOf(bounds));
    }

    /**
     * Every bound must hold: for >=1.0.0 <2.0.0, version 1.4.0 passes both bounds, while 2.0.0
     * fails the second.
     */
    public boolean contains(Version v) {
        for (Bound b : bounds) {
            int c = v.compareTo(b.version());
            boolean holds = switch (b.op()) {
                case ">=" -> c >= 0;
                case ">" -> c > 0;
                case "<=" -> c <= 0;
                case "<" -> c < 0;
                default -> c == 0;
            };
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // Returns the stripped text, as shown in RuleCompiler's not-found message.
        return text;
    }
}
