/*
 * Drives AiDraftAssistant through ChatCompletionsProvider against an HTTP server that the test
 * runs on loopback. The server records each request body as JSON. It replies to each request with
 * the next queued string from answers as the assistant message content, under the model name
 * "test-model". Each test queues the answers it expects to be asked for, builds an incident with
 * chosen privacy settings and calls propose. It then checks the attempt count, the problems, the
 * parsed proposal and what was sent.
 */
package io.lorlato.bug2rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import io.lorlato.ai.ChatCompletionsProvider;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.catalog.DetectorRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The AI-assisted proposal through the real provider, against a chat-completions server the test runs. */
class AiTest {

    /**
     * Shared between the server's handler and the test methods; BeforeEach and AfterEach recreate
     * the server around every test.
     */
    private HttpServer server;
    private final List<JsonNode> requests = new ArrayList<>();
    private final List<String> answers = new ArrayList<>();
    private ChatCompletionsProvider provider;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which the provider URL reads back below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each request consumes one queued answer. A test must queue one answer per expected
        // attempt, or remove(0) throws inside the handler.
        server.createContext("/v1/chat/completions", exchange -> {
            requests.add(Cli.JSON.readTree(exchange.getRequestBody()));
            ObjectNode answer = Cli.JSON.createObjectNode().put("model", "test-model");
            answer.putArray("choices").addObject().putObject("message").put("role", "assistant")
                    .put("content", answers.remove(0));
            byte[] body = Cli.JSON.writeValueAsBytes(answer);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The context registered above lies under this base URL.
        provider = new ChatCompletionsProvider("http://localhost:" + server.getAddress().getPort() + "/v1", "m");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private static IncidentCase incident(String classification, String aiAllowed) throws Exception {
        // The snippet case gets a privacy block. Its classification and aiAllowed decide whether
        // the assistant may send the case at all.
        ObjectNode c = Cli.snippetCase("inc-ai", Cli.ROW_BAD, Cli.ROW_GOOD, List.of());
        c.putObject("privacy").put("classification", classification).put("aiAllowed", aiAllowed);
        return IncidentCase.parse(c, "inc-ai.json").value();
    }

    private AiDraftAssistant.Result propose(IncidentCase incident) {
        return new AiDraftAssistant(DetectorRegistry.builtIn()).propose(incident, provider, CancelToken.none());
    }

    /**
     * Builds the JSON text a model would answer with, for the ARRAY_DUPLICATE_REFERENCE template.
     */
    private static String proposal(Map<String, Object> parameters) throws Exception {
        return Cli.JSON.writeValueAsString(Map.of("templateId", "ARRAY_DUPLICATE_REFERENCE",
                "parameters", parameters, "ruleTitle", "Row repeats a column", "rationale", "repeated read",
                "capabilityDecision", "SUPPORTED", "assumptions", List.of(), "counterExampleIdeas", List.of()));
    }

    @Test
    void permittedSanitizedCaseGetsAUsableProposalInOneAttempt() throws Exception {
        // One answer queued; minElements 4 comes through unchanged.
        answers.add(proposal(Map.of("minElements", 4)));
        AiDraftAssistant.Result r = propose(incident("SANITIZED_EXAMPLE", "LOCAL_ONLY"));
        assertTrue(r.usable(), r.problems().toString());
        assertEquals(1, r.attempts());
        assertEquals(Map.of("minElements", 4), r.proposal().parameters());
        assertEquals("test-model", r.proposal().model());
        JsonNode sent = requests.get(0);
        // The request names its response schema, and the second message (index 1) mentions the
        // template id.
        assertEquals("lorlato_bug2rule_proposal", sent.at("/response_format/json_schema/name").asText());
        assertTrue(sent.at("/messages/1/content").asText().contains("ARRAY_DUPLICATE_REFERENCE"));
    }

    @Test
    void caseWithoutLocalAiPermissionIsRefusedBeforeAnyRequest() throws Exception {
        // aiAllowed NEVER is refused before any HTTP call, so there are zero attempts and no
        // recorded requests.
        AiDraftAssistant.Result r = propose(incident("SANITIZED_EXAMPLE", "NEVER"));
        assertEquals(0, r.attempts());
        assertTrue(requests.isEmpty());
        assertTrue(r.problems().get(0).contains("does not permit AI processing"));
    }

    @Test
    void unreadableAnswerIsRetriedAndABadValueDropped() throws Exception {
        // The prose answer fails as attempt 1. The fenced JSON is accepted on attempt 2, but its
        // minElements of 1 is dropped, leaving the parameters empty and adding a problem saying
        // the default is kept.
        answers.add("I think the array template fits.");
        answers.add("```json\n" + proposal(Map.of("minElements", 1)) + "\n```");
        AiDraftAssistant.Result r = propose(incident("SANITIZED_EXAMPLE", "LOCAL_ONLY"));
        assertEquals(2, r.attempts());
        assertTrue(r.usable());
        assertEquals(Map.of(), r.proposal().parameters());
        assertEquals(List.of("attempt 1: output is not valid JSON",
                "model proposed an invalid value for 'minElements'; default kept"), r.problems());
    }

    @Test
    void stoppedServerIsReportedAsTheProvidersFailure() throws Exception {
        // With the server stopped, the single attempt cannot connect, and the problem starts with
        // the provider's AI_UNAVAILABLE code.
        server.stop(0);
        AiDraftAssistant.Result r = propose(incident("SANITIZED_EXAMPLE", "LOCAL_ONLY"));
        assertEquals(1, r.attempts());
        assertTrue(r.problems().get(0).startsWith("AI_UNAVAILABLE: cannot reach the model server"),
                r.problems().toString());
    }
}
