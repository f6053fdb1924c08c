/*
 * Loads JSON documents from disk or from text into Jackson trees, turning size, read and parse
 * failures into a DocumentException that names the document in its message. load checks that the
 * path is a regular file within MAX_BYTES before reading it, then passes the text to parseJson.
 * parseJson applies the length bound again and parses with a mapper that rejects repeated keys and
 * trailing content.
 */
package io.lorlato.rules.io;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads JSON documents from users and models: bounded in size, and strict, so a repeated key or
 * text after the document is an error rather than silently taking one reading.
 */
public final class SafeDocumentLoader {

    /** Largest document accepted. */
    public static final long MAX_BYTES = 8L * 1024 * 1024;

    /**
     * With these features, {"a":1,"a":2} and {} {} are both parse errors.
     */
    private static final ObjectMapper JSON = JsonMapper.builder()
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .build();

    public JsonNode load(Path file) throws DocumentException {
        // A root path has no file name, so the whole path is used in messages.
        String name = file.getFileName() == null ? file.toString() : file.getFileName().toString();
        try {
            if (!Files.isRegularFile(file)) {
                throw new DocumentException(name + ": no such file");
            }
            // Size is checked before reading, so a file over 8388608 bytes (8 MiB) is never loaded
            // into memory.
            if (Files.size(file) > MAX_BYTES) {
                throw new DocumentException(name + ": larger than " + MAX_BYTES + " bytes");
            }
            return parseJson(Files.readString(file, StandardCharsets.UTF_8), name);
        } catch (IOException e) {
            throw new DocumentException(name + ": cannot be read as UTF-8 text (" + e.getMessage() + ")");
        }
    }

    public JsonNode parseJson(String text, String name) throws DocumentException {
        // Here the bound applies to the character count of the text.
        if (text.length() > MAX_BYTES) {
            throw new DocumentException(name + ": larger than " + MAX_BYTES + " bytes");
        }
        try {
            JsonNode node = JSON.readTree(text);
            // Blank input yields no tree, which is reported as an empty document.
            if (node == null || node.isMissingNode()) {
                throw new DocumentException(name + ": empty document");
            }
            return node;
        } catch (JsonProcessingException e) {
            throw new DocumentException(name + ": not valid JSON (" + e.getOriginalMessage() + ")");
        }
    }
}
