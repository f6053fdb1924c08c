/*
 * Sends one AiRequest to a chat-completions model server over HTTP and turns the reply into an
 * AiResponse. complete checks the base URL, then builds a JSON body holding the system and user
 * messages, a strict json_schema response format and the token and temperature bounds, and hands
 * the POST to send. send runs the request asynchronously and polls it every 100 ms, so the
 * CancelToken can stop it between polls. Each failure along the way leaves as an AiException whose
 * ErrorCode separates unavailable, failed, invalid and cancelled; this covers a bad URL, a non-200
 * status and an answer without message content.
 */
package io.lorlato.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A model server on this machine that speaks the chat-completions protocol:
 * {@code POST {base}/chat/completions}. The base URL and model come from the settings
 * {@value #URL_SETTING} and {@value #MODEL_SETTING}.
 */
public final class ChatCompletionsProvider implements AiProvider {

    public static final String URL_SETTING = "LORLATO_AI_URL";
    public static final String MODEL_SETTING = "LORLATO_AI_MODEL";

    /**
     * One shared mapper builds request bodies and parses answers for every request of every
     * instance.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String baseUrl;
    private final String model;
    /**
     * One client per provider, reused for every request; the only per-request time limit is the
     * one set on each HttpRequest.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    /** @param model null lets the server use its own */
    public ChatCompletionsProvider(String baseUrl, String model) {
        this.baseUrl = baseUrl;
        this.model = model;
    }

    /**
     * Reads both settings from the process environment. Either may be unset and so null: complete
     * reports a null URL as AI_UNAVAILABLE and treats a null model as letting the server choose.
     */
    public static ChatCompletionsProvider fromEnvironment() {
        return new ChatCompletionsProvider(System.getenv(URL_SETTING), System.getenv(MODEL_SETTING));
    }

    @Override
    public AiResponse complete(AiRequest request, CancelToken cancel) throws AiException {
        // A missing URL is caught before any JSON is built, so a run without the setting fails
        // with AI_UNAVAILABLE rather than with a URI error.
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new AiException(ErrorCode.AI_UNAVAILABLE, "no model server is configured; set " + URL_SETTING
                    + " to its base URL, e.g. http://localhost:8088/v1");
        }
        ObjectNode body = JSON.createObjectNode();
        // Blank counts as unset: the model key is left out of the body rather than sent empty.
        if (model != null && !model.isBlank()) {
            body.put("model", model);
        }
        body.putArray("messages")
                .add(JSON.createObjectNode().put("role", "system").put("content", request.system()))
                .add(JSON.createObjectNode().put("role", "user").put("content", request.user()));
        // strict true with the request's schema asks the server to hold the answer to that schema;
        // the caller still gets the raw content text back.
        ObjectNode format = body.putObject("response_format").put("type", "json_schema");
        format.putObject("json_schema").put("name", request.schemaName()).put("strict", true)
                .set("schema", request.schema());
        body.put("max_tokens", request.maxTokens());
        body.put("temperature", request.temperature());
        HttpRequest post;
        try {
            // Trailing slashes are stripped, so a base ending in '/v1/' still gives
            // '/v1/chat/completions' with a single slash. URI.create throws
            // IllegalArgumentException on a malformed base and writeValueAsString declares
            // IOException; both become INVALID_REQUEST.
            post = HttpRequest.newBuilder(URI.create(baseUrl.replaceAll("/+$", "") + "/chat/completions"))
                    .timeout(request.timeout())
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)))
                    .build();
        } catch (IOException | IllegalArgumentException e) {
            throw new AiException(ErrorCode.INVALID_REQUEST, "cannot build the request to " + baseUrl + ": "
                    + e.getMessage());
        }
        // send either returns a response or throws, so a response is always present after this
        // line.
        HttpResponse<String> response = send(post, cancel);
        if (response.statusCode() != 200) {
            String text = response.body();
            // At most the first 300 characters of the error body go into the message, which keeps
            // a large error page out of the report.
            throw new AiException(ErrorCode.AI_FAILED, "the model server answered HTTP " + response.statusCode()
                    + ": " + (text.length() > 300 ? text.substring(0, 300) : text));
        }
        try {
            JsonNode root = JSON.readTree(response.body());
            // path never yields null, so a missing or empty choices array or a missing message
            // becomes a missing node. That node fails isTextual below, as does a content of JSON
            // null.
            JsonNode content = root.path("choices").path(0).path("message").path("content");
            if (!content.isTextual()) {
                throw new AiException(ErrorCode.AI_FAILED, "the model server's answer holds no message content");
            }
            // The model name the server reports is preferred; when the answer has none, the
            // configured model is used.
            return new AiResponse(content.asText(), root.path("model").asText(model));
        } catch (IOException e) {
            throw new AiException(ErrorCode.AI_FAILED, "the model server's answer is not JSON: " + e.getMessage());
        }
    }

    /** Sends, giving up when the token asks to stop. */
    private HttpResponse<String> send(HttpRequest post, CancelToken cancel) throws AiException {
        // The body is collected into a String. Connection and timeout errors complete the future
        // exceptionally and surface below as ExecutionException.
        CompletableFuture<HttpResponse<String>> pending = http.sendAsync(post, HttpResponse.BodyHandlers.ofString());
        try {
            while (true) {
                if (cancel.shouldStop()) {
                    pending.cancel(true);
                    throw new AiException(ErrorCode.CANCELLED, "the request to the model server was cancelled");
                }
                try {
                    // Waiting 100 ms at a time bounds how long a cancellation goes unnoticed. The
                    // overall deadline is the request's own timeout, which fails the future with
                    // an HttpTimeoutException.
                    return pending.get(100, TimeUnit.MILLISECONDS);
                } catch (TimeoutException stillWaiting) {
                    // ask the token again
                }
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored after cancelling, so callers further up still see
            // that the thread was interrupted.
            pending.cancel(true);
            Thread.currentThread().interrupt();
            throw new AiException(ErrorCode.CANCELLED, "interrupted");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // A timeout counts as AI_FAILED and any other cause, such as a refused connection, as
            // AI_UNAVAILABLE. For example, nothing listening on the port gives AI_UNAVAILABLE with
            // 'cannot reach the model server at' followed by the base URL.
            throw new AiException(cause instanceof HttpTimeoutException ? ErrorCode.AI_FAILED : ErrorCode.AI_UNAVAILABLE,
                    (cause instanceof HttpTimeoutException ? "the model server did not answer in time at "
                            : "cannot reach the model server at ") + baseUrl + " (" + cause + ")");
        }
    }
}
