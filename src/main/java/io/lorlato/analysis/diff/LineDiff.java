package io.lorlato.analysis.diff;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

import java.util.ArrayList;
import java.util.List;

/** Line-based difference of two texts. */
public final class LineDiff {

    /**
     * One changed stretch: lines {@code baseFrom..baseTo} of the old text became
     * {@code currentFrom..currentTo} of the new one (1-based, inclusive). An end before its start
     * marks a side with no lines: a pure insertion (base side) or deletion (current side) placed
     * before line {@code from}.
     */
    public record Hunk(int baseFrom, int baseTo, int currentFrom, int currentTo) {}

    private LineDiff() {}

    public static List<Hunk> hunks(String oldText, String newText) {
        List<Hunk> out = new ArrayList<>();
        // Lines end at \n, \r\n or a lone \r, as in the callers' line tables.
        for (AbstractDelta<String> d : DiffUtils.diff(List.of(oldText.split("\\R", -1)),
                List.of(newText.split("\\R", -1))).getDeltas()) {
            int base = d.getSource().getPosition();
            int current = d.getTarget().getPosition();
            out.add(new Hunk(base + 1, base + d.getSource().size(), current + 1, current + d.getTarget().size()));
        }
        return out;
    }
}
