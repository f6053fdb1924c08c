package io.lorlato.api;

/** How code is reviewed; SINGLE looks at one snapshot of a file on its own. */
public enum ReviewMode {
    SINGLE
}
