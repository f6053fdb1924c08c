package io.lorlato.analysis.diff;

import java.util.Set;

/** The lines of a file that a change touched; {@link #ALL} treats every line as changed. */
public record ChangedLines(Set<Integer> lines) {

    public static final ChangedLines ALL = new ChangedLines(null);

    /** Whether any line from {@code from} to {@code to} (1-based, inclusive) changed. */
    public boolean intersects(int from, int to) {
        if (lines == null) {
            return true;
        }
        for (int line = from; line <= to; line++) {
            if (lines.contains(line)) {
                return true;
            }
        }
        return false;
    }
}
