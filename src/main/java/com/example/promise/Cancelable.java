package com.example.promise;

/**
 * A handle for stopping a chain of promises before its callback runs.
 */
public interface Cancelable {
    /**
     * Cancels the token.
     */
    void cancel();

    /**
     * True until the callback has been reached or the token is cancelled.
     */
    boolean isPending();
}
