package com.example.promise;

/**
 * Pairs a pending promise with the means to settle it once.
 */
public final class Deferred <ResultType> {
    public final Promise<ResultType> promise;

    public Deferred() {
        promise = new Promise<>();
    }

    /**
     * Sets the promise state to FAILED.
     */
    public final void setException(Exception exception) {
        //noinspection ConstantConditions
        promise.setException(exception);
    }

    /**
     * Sets the promise state to FULFILLED.
     */
    public final void setResult(ResultType result) {
        //noinspection ConstantConditions
        promise.setResult(result);
    }
}
