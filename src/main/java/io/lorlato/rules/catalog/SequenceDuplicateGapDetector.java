/*
 * Looks for numbered variables read side by side where one number is read twice and a number
 * inside the family's range is never read. As the contexts parameter allows, the visitor hands
 * families the element list of each array initializer and the argument list of each method,
 * super-method, constructor, this(...) and super(...) call. families groups resolved reads by the
 * name prefix before the trailing digits and emits at most one detection per prefix per list.
 * Detections accumulate in a single list shared by every visit.
 */
package io.lorlato.rules.catalog;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detection;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.ParameterSpec;
import io.lorlato.rules.spi.Version;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Variables named prefix + number read side by side (array elements or call arguments) form a
 * family; a family of at least {@code minFamilySize} reads in which one number repeats while a
 * number between its lowest and highest is missing is one detection, at the repeated read.
 */
final class SequenceDuplicateGapDetector implements Detector {

    /**
     * The lazy prefix used with matches() leaves the trailing one to four digits to the number:
     * item12 splits into item and 12. A name ending in five digits gives its first digit to the
     * prefix, and a name without trailing digits does not match.
     */
    private static final Pattern NUMBERED = Pattern.compile("(.+?)(\\d{1,4})");
    /**
     * These are the names of the contexts parameter; detect tests the list for each one.
     */
    private static final List<String> CONTEXTS = List.of("ARRAY_INITIALIZER", "ARGUMENTS");

    /**
     * RuleCompiler checks a rule's required evidence against the final list, so that list must
     * name every key families puts into evidence.
     */
    private static final DetectorDescriptor DESCRIPTOR = new DetectorDescriptor(
            "java.sequence.duplicate-and-gap", new Version(1, 0, 0),
            List.of(new ParameterSpec("contexts", ParameterSpec.Type.ENUM_LIST, CONTEXTS, CONTEXTS, null),
                    new ParameterSpec("minFamilySize", ParameterSpec.Type.INTEGER, 3, List.of(), 2)),
            List.of("JAVA_AST", "SYMBOL_RESOLUTION"), DetectorDescriptor.InputKind.SINGLE_SNAPSHOT,
            "Numbered variables read side by side where one number repeats and another is missing.",
            List.of("familyPrefix", "duplicatedNumbers", "missingNumbers", "symbolDisplay", "elementIndices",
                    "sourceRanges"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public List<Detection> detect(JavaFileFacts current, JavaFileFacts base, Map<String, Object> parameters,
                                  CancelToken cancel) {
        // Both values are present because RuleCompiler fills in defaults; the context flags are
        // computed once here rather than per node.
        Collection<?> contexts = (Collection<?>) parameters.get("contexts");
        int minFamily = ((Number) parameters.get("minFamilySize")).intValue();
        boolean arrays = contexts.contains("ARRAY_INITIALIZER");
        boolean arguments = contexts.contains("ARGUMENTS");
        List<Detection> out = new ArrayList<>();
        current.unit().accept(new ASTVisitor() {
            // Every visit goes through here, so cancellation is checked even for unwanted
            // contexts. Returning true keeps nested lists, such as a call inside an argument, in
            // view.
            private boolean check(List<?> elements, boolean wanted) {
                if (cancel.shouldStop()) {
                    return false;
                }
                if (wanted) {
                    families(elements, minFamily, out);
                }
                return true;
            }

            @Override
            public boolean visit(ArrayInitializer node) {
                return check(node.expressions(), arrays);
            }

            @Override
            public boolean visit(MethodInvocation node) {
                return check(node.arguments(), arguments);
            }

            @Override
            public boolean visit(SuperMethodInvocation node) {
                return check(node.arguments(), arguments);
            }

            @Override
            public boolean visit(ClassInstanceCreation node) {
                return check(node.arguments(), arguments);
            }

            @Override
            public boolean visit(ConstructorInvocation node) {
                return check(node.arguments(), arguments);
            }

            @Override
            public boolean visit(SuperConstructorInvocation node) {
                return check(node.arguments(), arguments);
            }
        });
        return out;
    }

    /**
     * Each list is analysed on its own, so a family never spans two calls or two initializers.
     */
    private static void families(List<?> elements, int minFamily, List<Detection> out) {
        Map<String, List<JavaReads.Read>> byPrefix = new LinkedHashMap<>();
        Map<JavaReads.Read, Integer> numbers = new LinkedHashMap<>();
        for (int i = 0; i < elements.size(); i++) {
            JavaReads.Read r = JavaReads.read((Expression) elements.get(i), i);
            // The variable's declared name is matched, not the display text, so x2 and this.x2
            // join the same family.
            Matcher m = r == null ? null : NUMBERED.matcher(r.variable().getName());
            if (m != null && m.matches()) {
                byPrefix.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(r);
                // Keyed by Read, which is unique per element because its index differs.
                numbers.put(r, Integer.parseInt(m.group(2)));
            }
        }
        byPrefix.forEach((prefix, reads) -> {
            if (reads.size() < minFamily) {
                return;
            }
            // The map is sorted by number, so firstKey and lastKey give the family's range and
            // duplicated comes out in ascending order.
            TreeMap<Integer, List<JavaReads.Read>> byNumber = new TreeMap<>();
            reads.forEach(r -> byNumber.computeIfAbsent(numbers.get(r), k -> new ArrayList<>()).add(r));
            List<Integer> duplicated = byNumber.entrySet().stream()
                    .filter(e -> e.getValue().size() > 1).map(Map.Entry::getKey).toList();
            List<Integer> missing = new ArrayList<>();
            // Only numbers strictly between the lowest and the highest can be missing. For
            // arguments (v1, v2, v2, v4) with minFamilySize 3, byNumber holds 1, 2 and 4,
            // duplicated is [2] and missing is [3].
            for (int n = byNumber.firstKey() + 1; n < byNumber.lastKey(); n++) {
                if (!byNumber.containsKey(n)) {
                    missing.add(n);
                }
            }
            // Both must hold: a repeat within a complete range, or a gap without a repeat, is not
            // reported.
            if (duplicated.isEmpty() || missing.isEmpty()) {
                return;
            }
            // When several numbers repeat, the smallest one places the detection, and all of them
            // are listed in duplicatedNumbers. In the example above, the detection sits at the
            // second v2, index 2, with elementIndices [1, 2].
            List<JavaReads.Read> repeated = byNumber.get(duplicated.get(0));
            JavaReads.Read primary = repeated.get(1);
            Map<String, Object> evidence = new LinkedHashMap<>();
            evidence.put("familyPrefix", prefix);
            evidence.put("duplicatedNumbers", duplicated);
            evidence.put("missingNumbers", missing);
            evidence.put("symbolDisplay", primary.display());
            evidence.put("elementIndices", repeated.stream().map(JavaReads.Read::index).toList());
            evidence.put("sourceRanges", JavaReads.ranges(repeated));
            out.add(JavaReads.detection(primary.node(), primary.index(), evidence));
        });
    }
}
