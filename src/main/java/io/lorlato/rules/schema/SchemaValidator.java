/*
 * Loads one JSON Schema (draft 2020-12) per Kind into a shared singleton, once, when the class
 * initializes. It then validates a document against the schema chosen by its kind. Violations
 * carry JSON Pointer locations and come back sorted, so repeated runs report them in the same
 * order.
 */
package io.lorlato.rules.schema;

import com.fasterxml.jackson.databind.JsonNode;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.PathType;
import com.networknt.schema.SchemaValidatorsConfig;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Checks documents against the JSON schemas that ship as resources beside this class. */
public final class SchemaValidator {

    /** The document kinds with a schema; each reads {@code <kind>.schema.json}. */
    public enum Kind { CASE, RULE, SUITE, MANIFEST }

    /** One place where a document breaks its schema. */
    public record Violation(String pointer, String message) {}

    /**
     * Built eagerly. A schema that is missing or unreadable therefore fails class initialization,
     * and the first use surfaces it as ExceptionInInitializerError.
     */
    private static final SchemaValidator INSTANCE = new SchemaValidator();

    /**
     * The constructor fills this for every Kind and nothing changes it afterwards, so schemas.get
     * never returns null.
     */
    private final Map<Kind, JsonSchema> schemas = new EnumMap<>(Kind.class);

    private SchemaValidator() {
        JsonSchemaFactory factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V202012);
        // JSON_POINTER makes instance locations pointers such as /detector/id.
        SchemaValidatorsConfig config = SchemaValidatorsConfig.builder().pathType(PathType.JSON_POINTER).build();
        for (Kind kind : Kind.values()) {
            // For example, Kind.RULE reads rule.schema.json, resolved relative to this class's
            // package.
            String resource = kind.name().toLowerCase(java.util.Locale.ROOT) + ".schema.json";
            try (InputStream in = SchemaValidator.class.getResourceAsStream(resource)) {
                if (in == null) {
                    throw new IllegalStateException("missing schema resource " + resource);
                }
                schemas.put(kind, factory.getSchema(in, config));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static SchemaValidator instance() {
        return INSTANCE;
    }

    /** Every violation, ordered by pointer; empty when the document conforms. */
    public List<Violation> validate(Kind kind, JsonNode document) {
        // Sorting by pointer and then by message keeps the order from depending on how the library
        // walks the document.
        return schemas.get(kind).validate(document).stream()
                .map(SchemaValidator::violation)
                .sorted(Comparator.comparing(Violation::pointer).thenComparing(Violation::message))
                .toList();
    }

    private static Violation violation(ValidationMessage m) {
        // Only the instance location and the error text are kept.
        return new Violation(m.getInstanceLocation().toString(), m.getError());
    }
}
