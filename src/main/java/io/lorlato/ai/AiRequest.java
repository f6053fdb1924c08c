package io.lorlato.ai;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;

/** One request: the instructions, the data, the JSON schema the answer must follow, and its bounds. */
public record AiRequest(String system, String user, JsonNode schema, String schemaName, int maxTokens,
                        double temperature, Duration timeout) {}
