/*
 * Turns array elements and call arguments into resolved variable reads and places detections in
 * the source. read recognises a plain name or an unqualified this.name and wraps its binding in a
 * Read. The detectors group Reads by identity() or by name, then call ranges for per-read evidence
 * and detection to build the Detection. detection finds the nearest enclosing member with
 * container and names it with signature. Binding resolution must be available on the tree, since a
 * name that does not resolve yields no Read.
 */
package io.lorlato.rules.catalog;

import io.lorlato.rules.spi.Detection;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnnotationTypeMemberDeclaration;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Helpers the built-in detectors share: direct variable reads and where a detection sits. */
final class JavaReads {

    /** An element that reads a variable directly, identified by its resolved binding. */
    record Read(Expression node, int index, IVariableBinding variable, String display) {
        /**
         * The key is taken from the declaration's binding, so every read of one variable gives the
         * same key, whichever name form reached it.
         */
        String identity() {
            return variable.getVariableDeclaration().getKey();
        }

        /** LOCAL, PARAMETER or FIELD. */
        String kind() {
            // Field is tested first, and a variable that is neither a field nor a parameter counts
            // as LOCAL.
            return variable.isField() ? "FIELD" : variable.isParameter() ? "PARAMETER" : "LOCAL";
        }
    }

    private JavaReads() {}

    /**
     * The variable an element reads as a whole: a plain name or {@code this.name}. Literals, other
     * expressions and names that do not resolve read no variable.
     */
    static Read read(Expression e, int index) {
        // A qualified name such as obj.f is not a SimpleName node, so it reads no variable here.
        if (e instanceof SimpleName n && n.resolveBinding() instanceof IVariableBinding v) {
            return new Read(e, index, v, n.getIdentifier());
        }
        // Outer.this.f carries a qualifier and is left out, as is a field access whose binding
        // does not resolve.
        if (e instanceof FieldAccess f && f.getExpression() instanceof ThisExpression t && t.getQualifier() == null
                && f.resolveFieldBinding() != null) {
            return new Read(e, index, f.resolveFieldBinding(), "this." + f.getName().getIdentifier());
        }
        return null;
    }

    static Detection detection(ASTNode primary, Integer index, Map<String, Object> evidence) {
        ASTNode container = container(primary);
        // The primary range is the read itself; the container range and signature place it within
        // its member.
        return new Detection(primary.getStartPosition(), end(primary), signature(container),
                container.getStartPosition(), end(container), index, evidence);
    }

    /** Line and offsets of each read, for the evidence. */
    static List<Map<String, Object>> ranges(List<Read> reads) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Read r : reads) {
            Map<String, Object> m = new LinkedHashMap<>();
            // Line numbers come from the compilation unit at the root, so the node must belong to
            // a parsed file's tree.
            m.put("line", ((CompilationUnit) r.node().getRoot()).getLineNumber(r.node().getStartPosition()));
            m.put("startOffset", r.node().getStartPosition());
            m.put("endOffset", end(r.node()));
            out.add(m);
        }
        return out;
    }

    private static int end(ASTNode n) {
        // The end is exclusive: a node at offset 10 with length 3 ends at 13.
        return n.getStartPosition() + n.getLength();
    }

    /** The enclosing member: method, field, initializer or enum constant; the file when none. */
    private static ASTNode container(ASTNode node) {
        // The walk starts at the node itself and stops at the nearest member, so a read in a
        // method of an anonymous or local class belongs to that method, not to the outer one.
        for (ASTNode n = node; n != null; n = n.getParent()) {
            if (n instanceof BodyDeclaration && !(n instanceof AbstractTypeDeclaration)) {
                return n;
            }
        }
        // This is reached when no member encloses the node; signature then returns an empty
        // string.
        return node.getRoot();
    }

    /** {@code Type.method(ParamType, …)}, {@code Type.field}, or {@code Type { ... }} for an initializer. */
    private static String signature(ASTNode container) {
        List<String> types = new ArrayList<>();
        // Named types are collected outermost first, and anonymous classes are not
        // AbstractTypeDeclaration nodes, so they add nothing. For method run(int, String) in class
        // Inner nested in Outer, the result is Outer.Inner.run(int, String).
        for (ASTNode n = container.getParent(); n != null; n = n.getParent()) {
            if (n instanceof AbstractTypeDeclaration t) {
                types.add(0, t.getName().getIdentifier());
            }
        }
        String type = String.join(".", types);
        if (container instanceof MethodDeclaration m) {
            List<String> parameters = new ArrayList<>();
            for (Object p : m.parameters()) {
                // Parameter types are printed from the type node as written in the source.
                parameters.add(((SingleVariableDeclaration) p).getType().toString());
            }
            return type + "." + m.getName().getIdentifier() + "(" + String.join(", ", parameters) + ")";
        }
        if (container instanceof FieldDeclaration f) {
            List<String> names = new ArrayList<>();
            // A field declaration listing a and b in Outer gives Outer.a, b.
            for (Object fr : f.fragments()) {
                names.add(((VariableDeclarationFragment) fr).getName().getIdentifier());
            }
            return type + "." + String.join(", ", names);
        }
        if (container instanceof EnumConstantDeclaration c) {
            return type + "." + c.getName().getIdentifier();
        }
        if (container instanceof AnnotationTypeMemberDeclaration a) {
            return type + "." + a.getName().getIdentifier() + "()";
        }
        // An initializer becomes Type { ... }; the file root is not a body declaration, so it
        // gives an empty string.
        return container instanceof BodyDeclaration ? type + " { ... }" : "";
    }
}
