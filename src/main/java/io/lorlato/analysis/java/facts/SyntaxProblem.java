package io.lorlato.analysis.java.facts;

import io.lorlato.api.TextRange;

import org.eclipse.jdt.core.compiler.IProblem;

import java.util.Set;

/** A compiler error reported for one file. */
public record SyntaxProblem(Category category, int id, String message, TextRange range) {

    public enum Category {
        /** The text does not parse. */
        SYNTAX,
        /** A name, type, member or import that does not resolve: missing context. */
        UNRESOLVED,
        /** Any other compile error. */
        SEMANTIC
    }

    /** The JDT problems of names that do not resolve. */
    private static final Set<Integer> UNRESOLVED = Set.of(IProblem.UndefinedType, IProblem.UndefinedName,
            IProblem.UndefinedField, IProblem.UndefinedMethod, IProblem.UndefinedConstructor,
            IProblem.ImportNotFound, IProblem.UnresolvedVariable);

    public static Category categoryOf(int problemId) {
        if (UNRESOLVED.contains(problemId)) {
            return Category.UNRESOLVED;
        }
        return (problemId & IProblem.Syntax) != 0 ? Category.SYNTAX : Category.SEMANTIC;
    }
}
