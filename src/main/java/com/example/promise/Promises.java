/*
 * Builds promises that are already settled, a combined promise over a list, one that runs a
 * Callable on an executor, and one that wraps each input's value. Combining adds one callback to
 * each input, fills a shared list by index, and settles a Deferred when every input succeeds or on
 * the first failure. Because inputs get addCallback, an input that already has a callback or a
 * then throws IllegalStateException, as does the same promise listed twice.
 */
package com.example.promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class Promises {

    /**
     * The promise is already failed, so a callback added later with the default executor runs at
     * once on the caller's thread.
     */
    public static <ResultType> Promise<ResultType> immediateFailure(Exception exception) {
        return new Promise<>(exception);
    }

    public static <ResultType> Promise<ResultType> immediateSuccess(ResultType result) {
        return new Promise<>(result);
    }

    /**
     * Creates a promise that is fulfilled when all the promises in the provided list are
     * fulfilled, or rejected when the first of them fails.
     *
     * @param promises the list of promises to construct the combined promise from
     * @param <ResultType> the type of values used by the promises to be combined
     *
     * @return the combined promise fulfilled with the list of results
     */
    public static <ResultType> Promise<List<ResultType>> allAsList(
            final List<Promise<ResultType>> promises) {

        //noinspection ConstantConditions
        final List<Promise<ResultType>> snapshot = new CopyOnWriteArrayList<>(promises);
        final Deferred<List<ResultType>> deferred = new Deferred<>();

        // One null slot per input lets each callback write its own index, so results keep input
        // order: three inputs finishing as 2, 0, 1 still give [r0, r1, r2].
        final List<ResultType> results = new CopyOnWriteArrayList<>();
        for (int i=0; i < snapshot.size(); ++i) {
            results.add(null);
        }

        // Counts successes only, so after any rejection it can never reach the input size.
        final AtomicInteger remaining = new AtomicInteger();
        final AtomicBoolean failed = new AtomicBoolean();

        final Lock lock = new ReentrantLock();
        for (int i=0; i < snapshot.size(); ++i) {
            final Promise<ResultType> promise = snapshot.get(i);
            final int index = i;
            final Callback<ResultType> callback =
                    new Callback<ResultType>() {
                        @Override
                        public final void onSuccess(ResultType result) {
                            lock.lock();
                            results.set(index, result);
                            // The callback whose increment makes the count equal the input size
                            // sets the result, whatever its index.
                            if (remaining.incrementAndGet() == snapshot.size()) {
                                lock.unlock();
                                // The lock is released before settling, so downstream handlers do
                                // not run while holding it.
                                deferred.setResult(results);
                            } else {
                                lock.unlock();
                            }
                        }

                        @Override
                        public final void onFailure(Exception exception) {
                            lock.lock();
                            // Only the first failure rejects, because setException on an already
                            // failed promise would throw.
                            if (!failed.get()) {
                                failed.set(true);
                                lock.unlock();
                                deferred.setException(new Exception(
                                        "Some promise has been failed.", exception));
                            } else {
                                lock.unlock();
                            }
                        }
                    };
            //noinspection ConstantConditions
            promise.addCallback(callback);
        }
        // An empty list has no result to wait for.
        if (snapshot.isEmpty()) {
            deferred.setResult(results);
        }

        return deferred.promise;
    }

    public static <ResultType> Promise<ResultType> submit(
            final Callable<ResultType> callable, Executor executor) {
        // The source promise is already fulfilled with null, so the transformer is handed to the
        // executor at once and the callable runs there.
        return immediateSuccess(null).transform(new Transformer<Object, ResultType>() {
            @Override
            public ResultType apply(Object ignored) {
                try {
                    return callable.call();
                } catch (Throwable t) {
                    throw rethrow(t);
                }
            }

            // The generic cast lets a checked Throwable leave apply, which declares only
            // JSONException, without wrapping; transform then turns an Exception into a rejection.
            private <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
                throw (T) t;
            }
        }, executor);
    }

    /**
     * A value becomes a Settled and an exception passes through unchanged, so any failure rejects
     * the combined list; with no arguments the result is an empty list.
     */
    public static Promise<List<Settled>> settleAll(Promise... promises) {
        List<Promise<Settled>> settledPromises = new ArrayList<>();
        for (Promise promise : promises) {
            final Deferred<Settled> deferred = new Deferred<>();
            settledPromises.add(deferred.promise);
            promise.addCallback(new Callback() {
                @Override
                public final void onFailure(Exception exception) {
                    deferred.setException(exception);
                }

                @Override
                public final void onSuccess(Object result) {
                    deferred.setResult(new Settled(result));
                }
            });
        }
        return allAsList(settledPromises);
    }

    public static final class Settled {
        public final Object value;

        private Settled(Object value) {
            this.value = value;
        }
    }
}
