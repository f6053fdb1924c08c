package io.lorlato.api;

/** A stretch of source text: offsets are 0-based with an exclusive end, lines are 1-based. */
public final class TextRange {
    public final int startOffset;
    public final int endOffset;
    public final int startLine;
    public final int endLine;

    public TextRange(int startOffset, int endOffset, int startLine, int endLine) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.startLine = startLine;
        this.endLine = endLine;
    }
}
