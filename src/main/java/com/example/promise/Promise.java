package com.example.promise;

import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The class represents a promise.
 * <p>
 * A promise allows registering a callback that will be called when the value is ready. Also, it
 * allows returning a new promise from the callback to chain promises. The chain of promises is
 * terminated when a callback is added. In case an exception occurs, it is propagated to
 * reject the subsequent chain.
 * <p>
 *
 * @param <ResultType> the type of the value used by the promise
 */
public final class Promise<ResultType> {
    /**
     * Runs the task on the calling thread, so work happens wherever the promise is settled or the
     * callback is added.
     */
    private static final Executor DIRECT_EXECUTOR = new Executor() {
        @Override
        public final void execute(Runnable runnable) {
            runnable.run();
        }
    };

    /**
     * Guards chained, state, value, failure and the two handlers across threads.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Read under the lock together with the handlers, so exactly one of registration and
     * settlement runs a handler.
     */
    private volatile int state;

    private final CancelToken cancelToken;

    private ResultType value;

    private Exception failure;

    /**
     * A promise takes a single continuation; then and addCallback both set this and throw if it is
     * already set.
     */
    private boolean chained;

    private Runnable onFulfilled;

    private Runnable onFailed;

    /**
     * Constructs a promise that can be set manually later. A new cancellation token is used.
     */
    Promise() {
        // Standalone promises start their own chain and so get a fresh token.
        this(new CancelToken());
    }

    /**
     * Constructs a promise that can be set manually later.
     *
     * @param cancelToken the cancellation token that represents the state of the promise
     */
    private Promise(final CancelToken cancelToken) {
        state = Status.PENDING;
        this.cancelToken = cancelToken;
        value = null;
        failure = null;
    }

    /**
     * Constructs a promise rejected with the failure. A new cancellation token is used.
     *
     * @param failure the exception which the promise is rejected with
     */
    Promise(final Exception failure) {
        this.state = Status.FAILED;
        this.cancelToken = new CancelToken();
        this.value = null;
        this.failure = failure;
    }

    /**
     * Constructs a promise fulfilled with a value. A new cancellation token is used.
     *
     * @param value the value which the promise is fulfilled with
     */
    Promise(final ResultType value) {
        this.state = Status.FULFILLED;
        this.cancelToken = new CancelToken();
        this.value = value;
        this.failure = null;
    }

    /**
     * Fails at registration rather than later inside an executor.
     */
    private static void checkNotNull(final Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Calls the chainer when the promise is fulfilled and uses the promise it returns to
     * fulfill/reject the promise it returns. The new promise shares the cancellation token with
     * this promise.
     *
     * @param chainer the function that PRODUCES A VALUE to fulfill the new promise or THROWS AN
     *                EXCEPTION to reject the new promise
     *
     * @param <NextType> the type of the value to fulfill the promise returned by chainer
     *
     * @return the promise
     */
    public final <NextType> Promise<NextType> then(
            final Chainer<ResultType, NextType> chainer) {
        return then(chainer, DIRECT_EXECUTOR);
    }

    /**
     * Calls the chainer when the promise is fulfilled and uses the promise it returns to
     * fulfill/reject the promise it returns. The new promise share the cancellation token with
     * this promise.
     *
     * @param chainer the function that PRODUCES A VALUE to fulfill the new promise or THROWS AN
     *                EXCEPTION to reject the new promise
     * @param executor the executor to execute the chainer
     *
     * @param <NextType> the type of the value to fulfill the promise returned by chainer
     *
     * @return the promise
     */
    public final <NextType> Promise<NextType> then(
            final Chainer<ResultType, NextType> chainer, final Executor executor) {
        // Both are captured into handlers that may run on another thread, so reject null here.
        checkNotNull(chainer);
        checkNotNull(executor);

        lock.lock();
        // Unlock before throwing, since the lock is not released in a finally block.
        if (chained) {
            lock.unlock();
            throw new IllegalStateException("Then may not be called more than once.");
        } else {
            chained = true;
            final Promise<NextType> next = new Promise<>(cancelToken);
            onFulfilled = new Runnable() {
                @Override
                public final void run() {
                    executor.execute(new Runnable() {
                        @Override
                        public final void run() {
                            // Skip the chainer entirely when the chain was cancelled before it
                            // ran.
                            if (cancelToken.isCancelled()) return;

                            try {
                                Promise<NextType> promise = chainer.chain(value);
                                promise.addCallback(new Callback<NextType>() {
                                    @Override
                                    public final void onSuccess(final NextType result) {
                                        // A cancel that lands while the inner promise is pending
                                        // stops the result from reaching next.
                                        if (cancelToken.isCancelled()) return;

                                        next.setResult(result);
                                    }

                                    @Override
                                    public final void onFailure(final Exception exception) {
                                        if (cancelToken.isCancelled()) return;

                                        next.setException(exception);
                                    }
                                });
                            } catch (Exception e) {
                                next.setException(e);
                            }
                        }
                    });
                }
            };
            // Failures skip the chainer and the executor and pass straight to next.
            onFailed = new Runnable() {
                @Override
                public final void run() {
                    if (cancelToken.isCancelled()) return;

                    next.setException(failure);
                }
            };
            // Handlers run outside the lock so a callback that touches this promise cannot
            // deadlock on it.
            final int settled = state;
            lock.unlock();

            // If the promise settled before registration, run the handler now; otherwise setResult
            // or setException runs it later.
            if (settled == Status.FULFILLED) {
                //noinspection ConstantConditions
                onFulfilled.run();
            } else if (settled == Status.FAILED) {
                //noinspection ConstantConditions
                onFailed.run();
            }

            return next;
        }
    }

    /**
     * Calls the transformer when the promise is fulfilled and returns a new promise which is
     * fulfilled with the value that the transformer returned or rejected with the exception that
     * the transformer threw. The new promise shares the cancellation token with this promise.
     *
     * @param transformer the function that PRODUCES A VALUE to fulfill the new promise or THROWS AN
     *                    EXCEPTION to reject the new promise
     *
     * @param <NextType> the type of the value to fulfill the promise returned by chainer
     *
     * @return the promise
     */
    public final <NextType> Promise<NextType> transform(
            final Transformer<ResultType, NextType> transformer) {
        return transform(transformer, DIRECT_EXECUTOR);
    }

    /**
     * Calls the transformer when the promise is fulfilled and returns a new promise which is
     * fulfilled with the value that the transformer returned or rejected with the exception that
     * the transformer threw. The new promise shares the cancellation token with this promise.
     *
     * @param transformer the function that PRODUCES A VALUE to fulfill the new promise or THROWS AN
     *                    EXCEPTION to reject the new promise
     * @param executor the executor to execute the transformer
     *
     * @param <NextType> the type of the value to fulfill the promise returned by chainer
     *
     * @return the promise
     */
    public final <NextType> Promise<NextType> transform(
            final Transformer<ResultType, NextType> transformer, final Executor executor) {
        // Wraps the transformer's value or exception in an already settled promise, so transform
        // is then without a nested async step.
        return then(new Chainer<ResultType, NextType>() {
            @Override
            public final Promise<NextType> chain(final ResultType result) {
                try {
                    return new Promise<>(transformer.apply(result));
                } catch (Exception e) {
                    return new Promise<>(e);
                }
            }
        }, executor);
    }

    /**
     * Explicitly specify the callback to be called on the result or failure. Sets the state of
     * the cancellation token according to the outcome.
     *
     * @param callback the callback to be executed when the promise succeeds or fails
     * @return the cancellation token to cancel the promise and avoid the callback
     */
    public final Cancelable addCallback(final Callback<ResultType> callback) {
        return addCallback(callback, DIRECT_EXECUTOR);
    }

    /**
     * Explicitly specify the callback to be called on the result or failure. Sets the state of
     * the cancellation token according to the outcome.
     *
     * @param callback the callback to be executed when the promise succeeds or fails
     * @param executor the executor to execute the callback
     *
     * @return the cancellation token to cancel the promise and avoid the callback
     */
    public final Cancelable addCallback(final Callback<ResultType> callback, final Executor executor) {
        // Shares the single-registration rule with then, so the message names then here as well.
        lock.lock();
        if (chained) {
            lock.unlock();
            throw new IllegalStateException("Then may not be called more than once.");
        } else {
            chained = true;
            onFulfilled = new Runnable() {
                @Override
                public final void run() {
                    executor.execute(new Runnable() {
                        @Override
                        public final void run() {
                            // Locks on the token so that cancel cannot slip in between the check
                            // and the state change; after this the token is no longer pending.
                            synchronized (cancelToken) {
                                if (cancelToken.isCancelled()) {
                                    return;
                                } else {
                                    cancelToken.state = CancelToken.TokenState.FULFILLED;
                                }
                            }

                            // Runs outside the token lock, so a cancel arriving after the check no
                            // longer stops the callback.
                            callback.onSuccess(value);
                        }
                    });
                }
            };
            onFailed = new Runnable() {
                @Override
                public final void run() {
                    executor.execute(new Runnable() {
                        @Override
                        public final void run() {
                            synchronized (cancelToken) {
                                if (cancelToken.isCancelled()) {
                                    return;
                                } else {
                                    cancelToken.state = CancelToken.TokenState.FAILED;
                                }
                            }

                            callback.onFailure(failure);
                        }
                    });
                }
            };
            final int settled = state;
            lock.unlock();

            if (settled == Status.FULFILLED) {
                //noinspection ConstantConditions
                onFulfilled.run();
            } else if (settled == Status.FAILED) {
                //noinspection ConstantConditions
                onFailed.run();
            }

            // The whole chain shares this token, so cancelling it stops every stage still pending.
            return cancelToken;
        }
    }

    /**
     * Sets the promise state to FAILED
     */
    public final void setException(final Exception exception) {
        // The first settlement wins; a second setException or setResult throws.
        lock.lock();
        if (state == Status.PENDING) {
            state = Status.FAILED;
            failure = exception;
            final Runnable handler = onFailed;
            lock.unlock();

            // Null when nothing is registered yet; the handler then runs when then or addCallback
            // sees the settled state.
            if (handler != null) handler.run();
        } else if (state == Status.FAILED) {
            lock.unlock();
            throw new IllegalStateException("The promise is already failed.");
        } else if (state == Status.FULFILLED) {
            lock.unlock();
            throw new IllegalStateException("The promise is fulfilled. It can't be failed.");
        }
    }

    /**
     * Sets the promise state to FULFILLED
     */
    public final void setResult(final ResultType result) {
        // A null result is allowed and fulfills the promise with null.
        lock.lock();
        if (state == Status.PENDING) {
            state = Status.FULFILLED;
            value = result;
            final Runnable handler = onFulfilled;
            lock.unlock();

            if (handler != null) handler.run();
        } else if (state == Status.FULFILLED) {
            lock.unlock();
            throw new IllegalStateException("The promise is already fulfilled.");
        } else if (state == Status.FAILED) {
            lock.unlock();
            throw new IllegalStateException("The promise is failed. It can't be fulfilled.");
        }
    }

    /**
     * The class represents a token shared by a chain of promises, through which the chain can be
     * cancelled.
     */
    private static final class CancelToken implements Cancelable {
        /**
         * Written under the token's monitor and volatile so isPending and isCancelled can read it
         * without the lock.
         */
        volatile int state;

        private CancelToken() {
            state = TokenState.PENDING;
        }

        /**
         * Cancels the token.
         */
        @Override
        public final void cancel() {
            synchronized (this) {
                state = TokenState.CANCELLED;
            }
        }

        @Override
        public final boolean isPending() {
            return state == TokenState.PENDING;
        }

        /**
         * @return "true" when the token has been cancelled, "false" otherwise
         */
        public final boolean isCancelled() {
            return state == TokenState.CANCELLED;
        }

        private static final class TokenState {
            public static final int PENDING = 1;
            public static final int FULFILLED = 2;
            public static final int FAILED = 3;
            public static final int CANCELLED = 4;
        }
    }

    /**
     * The state codes are plain ints, so no enum class is loaded.
     */
    private static final class Status {
        public static final int PENDING = 1;
        public static final int FULFILLED = 2;
        public static final int FAILED = 3;
    }
}
