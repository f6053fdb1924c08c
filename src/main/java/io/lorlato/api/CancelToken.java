package io.lorlato.api;

/**
 * Cooperative cancellation: long-running analysis, Subversion and model calls ask it between
 * steps and stop early when it says so.
 */
@FunctionalInterface
public interface CancelToken {

    boolean shouldStop();

    /** A token that never asks to stop. */
    static CancelToken none() {
        return () -> false;
    }
}
