/*
 * Parses major.minor.patch strings and orders them numerically, so 1.10.0 sorts after 1.9.0. It
 * prints them back in the same form.
 */
package io.lorlato.rules.spi;

/** A {@code major.minor.patch} version. */
public record Version(int major, int minor, int patch) implements Comparable<Version> {

    public static Version parse(String text) {
        String[] parts = text.strip().split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("not a major.minor.patch version: " + text);
        }
        try {
            return new Version(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a major.minor.patch version: " + text);
        }
    }

    @Override
    public int compareTo(Version o) {
        // Major decides first, then minor, then patch; for example, 2.0.0 compares above 1.9.9.
        int c = Integer.compare(major, o.major);
        c = c != 0 ? c : Integer.compare(minor, o.minor);
        return c != 0 ? c : Integer.compare(patch, o.patch);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
