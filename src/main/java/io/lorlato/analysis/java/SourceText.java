package io.lorlato.analysis.java;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.CharacterCodingException;

/** The text of one source file, with where it came from. */
public record SourceText(String path, String text, Origin origin, String revision) {

    /** Where a text was read from. */
    public enum Origin { TEXT, SVN_REVISION }

    public static SourceText of(String path, String text) {
        return new SourceText(path, text, Origin.TEXT, null);
    }

    /**
     * Decodes file bytes; a byte-order mark is dropped and bytes that are not valid in the
     * charset become U+FFFD, so one bad byte does not lose the whole file.
     */
    public static SourceText decode(String path, byte[] bytes, Charset charset, Origin origin, String revision) {
        String text;
        try {
            text = charset.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE)
                    .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            throw new IllegalStateException(e); // cannot happen with REPLACE
        }
        return new SourceText(path, text.startsWith("\uFEFF") ? text.substring(1) : text, origin, revision);
    }
}
