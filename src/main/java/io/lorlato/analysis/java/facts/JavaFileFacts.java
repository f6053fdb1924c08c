package io.lorlato.analysis.java.facts;

import io.lorlato.analysis.java.SourceText;

import org.eclipse.jdt.core.dom.CompilationUnit;

import java.util.List;

/** One analysed file: its text, its syntax tree with resolved bindings, and its compile errors. */
public record JavaFileFacts(SourceText source, CompilationUnit unit, List<SyntaxProblem> problems) {

    public String path() {
        return source.path();
    }

    /** 1-based line of an offset. */
    public int lineOf(int offset) {
        return unit.getLineNumber(offset);
    }
}
