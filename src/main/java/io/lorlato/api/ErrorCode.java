package io.lorlato.api;

/** Machine-readable reason attached to a report issue or a failure. */
public enum ErrorCode {
    INVALID_REQUEST,
    NOT_FOUND,
    UNSUPPORTED_FORMAT,
    /** A package, rule or suite that does not pass verification. */
    VERIFICATION_FAILED,
    /** A detector that threw, ran out of budget or was quarantined. */
    DETECTOR_FAILED,
    SVN_UNAVAILABLE,
    SVN_FAILED,
    AI_UNAVAILABLE,
    AI_FAILED,
    CANCELLED
}
