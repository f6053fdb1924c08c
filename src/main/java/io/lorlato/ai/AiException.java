package io.lorlato.ai;

import io.lorlato.api.ErrorCode;

/** A request the provider could not complete. */
public class AiException extends Exception {

    private final ErrorCode code;

    public AiException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public ErrorCode code() {
        return code;
    }
}
