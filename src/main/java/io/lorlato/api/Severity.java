package io.lorlato.api;

/** Severity of a report issue or of a rule's findings. */
public enum Severity {
    ERROR, WARNING, INFO
}
