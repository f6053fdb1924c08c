package io.lorlato.bug2rule;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.repository.PackageDigests;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * The governance state of one incident case – persisted as {@code state.json} inside the case
 * directory, with a history that every transition and note appends to.
 */
public final class Bug2RuleWorkflow {

    /**
     * Lifecycle of a case; the allowed moves are listed in ALLOWED.
     */
    public enum State {
        DRAFT, ANALYZED, CAPABILITY_CHECKED, GENERATED, VALIDATED, REVIEW_PENDING,
        APPROVED, RELEASED, UNSUPPORTED, NEEDS_CONTEXT, REJECTED, RETIRED
    }

    /**
     * RETIRED is terminal and REJECTED only reopens as DRAFT. GENERATED may repeat for
     * regeneration, and the rollback to GENERATED from VALIDATED, REVIEW_PENDING and APPROVED is
     * what refresh relies on.
     */
    private static final Map<State, Set<State>> ALLOWED = Map.ofEntries(
            Map.entry(State.DRAFT, EnumSet.of(State.ANALYZED, State.REJECTED, State.NEEDS_CONTEXT)),
            Map.entry(State.ANALYZED, EnumSet.of(State.CAPABILITY_CHECKED, State.UNSUPPORTED,
                    State.NEEDS_CONTEXT, State.REJECTED)),
            Map.entry(State.CAPABILITY_CHECKED, EnumSet.of(State.GENERATED, State.UNSUPPORTED,
                    State.NEEDS_CONTEXT, State.REJECTED)),
            Map.entry(State.GENERATED, EnumSet.of(State.VALIDATED, State.GENERATED, State.REJECTED,
                    State.CAPABILITY_CHECKED)),
            Map.entry(State.VALIDATED, EnumSet.of(State.REVIEW_PENDING, State.GENERATED,
                    State.REJECTED)),
            Map.entry(State.REVIEW_PENDING, EnumSet.of(State.APPROVED, State.REJECTED,
                    State.GENERATED)),
            Map.entry(State.APPROVED, EnumSet.of(State.RELEASED, State.GENERATED, State.REJECTED)),
            Map.entry(State.RELEASED, EnumSet.of(State.RETIRED)),
            Map.entry(State.UNSUPPORTED, EnumSet.of(State.ANALYZED, State.REJECTED)),
            Map.entry(State.NEEDS_CONTEXT, EnumSet.of(State.DRAFT, State.ANALYZED, State.REJECTED)),
            Map.entry(State.REJECTED, EnumSet.of(State.DRAFT)),
            Map.entry(State.RETIRED, EnumSet.noneOf(State.class)));

    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT);

    private final Path file;

    public Bug2RuleWorkflow(Path workspace, String caseId) {
        // 3–80 lowercase letters, digits or hyphens with no slash or dot, so the id always
        // resolves to one folder directly below the workspace; ids from caseId match.
        if (!caseId.matches("[a-z0-9][a-z0-9-]{2,79}")) {
            throw new IllegalArgumentException("invalid case id");
        }
        this.file = workspace.resolve(caseId).resolve("state.json");
    }

    /** Current state or null when the case has no state.json yet. */
    public State state() throws IOException {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        // A missing or unknown state name makes valueOf throw IllegalArgumentException.
        return State.valueOf(JSON.readTree(file.toFile()).path("state").asText());
    }

    /** Raw document for round-tripping artifact pointers across operations. */
    public JsonNode document() throws IOException {
        return Files.isRegularFile(file) ? JSON.readTree(file.toFile()) : JSON.createObjectNode();
    }

    /**
     * Reconciles state with disk before any decision is made: states that depend on the draft's
     * validation or review are invalidated (with a system transition back to GENERATED) when the
     * draft payload changed afterwards.
     */
    public State refresh() throws IOException {
        State s = state();
        if (s == State.VALIDATED || s == State.REVIEW_PENDING || s == State.APPROVED) {
            JsonNode doc = document();
            Path draft = Path.of(doc.path("draftDir").asText());
            String recorded = doc.path("draftPayloadDigest").asText();
            String current = currentDigest(draft);
            // The new digest is stored with the transition, so the next refresh compares against
            // it.
            if (!recorded.equals(current)) {
                transition(State.GENERATED, "system",
                        "draft changed after " + s + "; validation and approval are invalidated",
                        Map.of("draftPayloadDigest", current));
                return State.GENERATED;
            }
        }
        return s;
    }

    /** Digest of the draft package as it stands on disk; "missing" when there is no draft. */
    static String currentDigest(Path draft) throws IOException {
        if (!Files.isDirectory(draft)) {
            return "missing";
        }
        // Writes the package index into the draft directory before hashing, so computing a digest
        // changes the draft on disk.
        PackageDigests.writeIndex(draft, PackageDigests.Limits.defaults());
        return PackageDigests.payloadDigest(draft);
    }

    /**
     * Appends a transition. The first transition sets the state; later ones must be allowed by
     * the lifecycle table. {@code artifacts} are merged into the document root and the history
     * entry.
     */
    public void transition(State to, String actor, String reason, Map<String, String> artifacts)
            throws IOException {
        State from = state();
        // Without a state the table is skipped; the next check then requires DRAFT as the first
        // state.
        if (from != null && !ALLOWED.getOrDefault(from, Set.of()).contains(to)) {
            throw new IllegalStateException("transition " + from + " → " + to + " is not allowed");
        }
        if (from == null && to != State.DRAFT) {
            throw new IllegalStateException("a case starts in DRAFT");
        }
        write(from, to, null, actor, reason, artifacts);
    }

    /**
     * Records an event that keeps the state: no transition is validated, only the history grows
     * and the artifact pointers are updated.
     */
    public void note(String event, String actor, String reason, Map<String, String> artifacts)
            throws IOException {
        State current = state();
        if (current == null) {
            throw new IllegalStateException("unknown case");
        }
        write(current, current, event, actor, reason, artifacts);
    }

    private void write(State from, State to, String event, String actor, String reason,
                       Map<String, String> artifacts) throws IOException {
        // The root of state.json must be a JSON object.
        ObjectNode doc = (ObjectNode) document();
        doc.put("state", to.name());
        doc.put("updatedAt", Instant.now().toString());
        // Artifact pointers overwrite root fields of the same name and are also copied into the
        // history entry.
        artifacts.forEach(doc::put);
        ArrayNode history = doc.has("history")
                ? (ArrayNode) doc.get("history") : doc.putArray("history");
        ObjectNode h = history.addObject();
        h.put("from", from == null ? null : from.name());
        h.put("to", to.name());
        if (event != null) {
            h.put("event", event);
        }
        h.put("at", Instant.now().toString());
        h.put("actor", actor);
        h.put("reason", reason);
        artifacts.forEach(h::put);
        Files.createDirectories(file.getParent());
        // Writing a sibling temp file and moving it atomically means readers never see a
        // half-written state.json; the move fails where the file system cannot do it atomically.
        Path tmp = file.resolveSibling("state.json.tmp");
        JSON.writeValue(tmp.toFile(), doc);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }
}
