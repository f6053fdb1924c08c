/*
 * Finds array initializers in which two or more elements read the same variable, and reports each
 * such variable once. detect walks the file's syntax tree. For each initializer with enough
 * elements it turns every element into a JavaReads.Read, groups the reads of the selected kinds by
 * binding key, and emits one Detection per group of two or more through JavaReads.detection. The
 * descriptor declares the parameters, capabilities and evidence keys that RuleCompiler checks a
 * rule against before detect runs with the filled-in parameter values.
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
import org.eclipse.jdt.core.dom.Expression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An array initializer with at least {@code minElements} elements in which more than one element
 * reads the same variable: one detection per variable, at its second read.
 */
final class ArrayDuplicateReferenceDetector implements Detector {

    /**
     * These names match what JavaReads.Read.kind() returns, so a kind outside this list would
     * never match any read.
     */
    private static final List<String> KINDS = List.of("LOCAL", "PARAMETER", "FIELD");

    /**
     * RuleCompiler rejects a rule that requires a capability missing from the JAVA_AST /
     * SYMBOL_RESOLUTION list or evidence missing from the last list, so that list must stay in
     * step with the keys detect puts into evidence.
     */
    private static final DetectorDescriptor DESCRIPTOR = new DetectorDescriptor(
            "java.array.duplicate-reference", new Version(1, 0, 0),
            List.of(new ParameterSpec("minElements", ParameterSpec.Type.INTEGER, 3, List.of(), 2),
                    new ParameterSpec("symbolKinds", ParameterSpec.Type.ENUM_LIST, KINDS, KINDS, null)),
            List.of("JAVA_AST", "SYMBOL_RESOLUTION"), DetectorDescriptor.InputKind.SINGLE_SNAPSHOT,
            "Elements of one array initializer that read the same variable more than once.",
            List.of("symbolIdentity", "symbolDisplay", "elementIndices", "displayPositions", "arrayLength",
                    "duplicateCount", "sourceRanges"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public List<Detection> detect(JavaFileFacts current, JavaFileFacts base, Map<String, Object> parameters,
                                  CancelToken cancel) {
        // RuleCompiler fills in defaults, so both keys are present; a value written in JSON
        // arrives as some Number, hence intValue.
        int minElements = ((Number) parameters.get("minElements")).intValue();
        Collection<?> kinds = (Collection<?>) parameters.get("symbolKinds");
        List<Detection> out = new ArrayList<>();
        current.unit().accept(new ASTVisitor() {
            @Override
            public boolean visit(ArrayInitializer node) {
                // Returning false skips this initializer and the ones nested in it; initializers
                // elsewhere stop at this same check.
                if (cancel.shouldStop()) {
                    return false;
                }
                List<?> elements = node.expressions();
                // A short initializer is skipped, but returning true still lets nested
                // initializers, such as the rows of a two-dimensional array, be checked.
                if (elements.size() < minElements) {
                    return true;
                }
                // Grouped by binding, so a local and a field of the same name stay apart.
                Map<String, List<JavaReads.Read>> byVariable = new LinkedHashMap<>();
                // Insertion order keeps the groups in order of each variable's first element. For
                // a field x, both x and this.x resolve to the same field, so they fall into one
                // group.
                for (int i = 0; i < elements.size(); i++) {
                    JavaReads.Read r = JavaReads.read((Expression) elements.get(i), i);
                    // An element that is not a plain variable read gives null, and reads of
                    // unselected kinds are dropped before grouping.
                    if (r != null && kinds.contains(r.kind())) {
                        byVariable.computeIfAbsent(r.identity(), k -> new ArrayList<>()).add(r);
                    }
                }
                for (List<JavaReads.Read> reads : byVariable.values()) {
                    if (reads.size() < 2) {
                        continue;
                    }
                    // For {a, b, a, a} with minElements 3, a's group holds indices 0, 2 and 3. The
                    // detection sits at index 2, with elementIndices [0, 2, 3], displayPositions
                    // [1, 3, 4], duplicateCount 3 and arrayLength 4.
                    JavaReads.Read second = reads.get(1);
                    Map<String, Object> evidence = new LinkedHashMap<>();
                    evidence.put("symbolIdentity", second.identity());
                    evidence.put("symbolDisplay", second.display());
                    evidence.put("elementIndices", reads.stream().map(JavaReads.Read::index).toList());
                    evidence.put("displayPositions", reads.stream().map(r -> r.index() + 1).toList());
                    evidence.put("arrayLength", elements.size());
                    evidence.put("duplicateCount", reads.size());
                    evidence.put("sourceRanges", JavaReads.ranges(reads));
                    out.add(JavaReads.detection(second.node(), second.index(), evidence));
                }
                return true;
            }
        });
        return out;
    }
}
