package io.lorlato.ai;

/** The model's answer text and the model that gave it. */
public record AiResponse(String content, String model) {}
