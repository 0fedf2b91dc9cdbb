package com.example.promise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class PromiseTest {

    /** Records what reaches the end of a chain. */
    private static final class Result<T> implements Callback<T> {
        final CountDownLatch done = new CountDownLatch(1);
        T value;
        Exception failure;

        @Override
        public void onSuccess(T result) {
            value = result;
            done.countDown();
        }

        @Override
        public void onFailure(Exception exception) {
            failure = exception;
            done.countDown();
        }

        Result<T> await() throws InterruptedException {
            assertTrue("the chain settled", done.await(5, TimeUnit.SECONDS));
            return this;
        }
    }

    @Test
    public void chainedStepsAndTransformsRunInOrderOnceTheDeferredSettles() throws Exception {
        Deferred<Integer> start = new Deferred<>();
        Result<String> result = new Result<>();
        start.promise
                .then(new Chainer<Integer, Integer>() {
                    @Override
                    public Promise<Integer> chain(Integer value) {
                        return Promises.immediateSuccess(value * 10);
                    }
                })
                .transform(new Transformer<Integer, String>() {
                    @Override
                    public String apply(Integer value) {
                        return "#" + (value + 1);
                    }
                })
                .addCallback(result);
        assertEquals(1, result.done.getCount());

        start.setResult(4);

        assertEquals("#41", result.await().value);
    }

    @Test
    public void aFailureSkipsTheRemainingStepsAndReachesTheCallback() throws Exception {
        final boolean[] transformed = {false};
        Exception cause = new IllegalArgumentException("step failed");
        Result<Integer> result = new Result<>();
        Promises.<Integer>immediateFailure(cause)
                .transform(new Transformer<Integer, Integer>() {
                    @Override
                    public Integer apply(Integer value) {
                        transformed[0] = true;
                        return value;
                    }
                })
                .addCallback(result);

        assertSame(cause, result.await().failure);
        assertFalse(transformed[0]);
    }

    @Test
    public void anExceptionThrownByAStepRejectsTheNextPromise() throws Exception {
        Result<Integer> result = new Result<>();
        Promises.immediateSuccess("not a number")
                .transform(new Transformer<String, Integer>() {
                    @Override
                    public Integer apply(String value) {
                        return Integer.parseInt(value);
                    }
                })
                .addCallback(result);

        assertTrue(result.await().failure instanceof NumberFormatException);
    }

    @Test
    public void aSecondContinuationAndASecondSettlementAreRefused() {
        Deferred<String> deferred = new Deferred<>();
        deferred.promise.addCallback(new Result<String>());
        deferred.setResult("once");
        try {
            deferred.promise.addCallback(new Result<String>());
            throw new AssertionError("a second continuation was accepted");
        } catch (IllegalStateException expected) {
            // single continuation
        }
        try {
            deferred.setException(new Exception());
            throw new AssertionError("a fulfilled promise was failed");
        } catch (IllegalStateException expected) {
            // first settlement wins
        }
    }

    @Test
    public void allAsListKeepsTheInputOrderAndFailsOnTheFirstFailure() throws Exception {
        Deferred<String> first = new Deferred<>();
        Deferred<String> second = new Deferred<>();
        Result<List<String>> all = new Result<>();
        Promises.allAsList(Arrays.asList(first.promise, second.promise)).addCallback(all);
        second.setResult("b");
        first.setResult("a");
        assertEquals(Arrays.asList("a", "b"), all.await().value);

        Exception cause = new Exception("store down");
        Result<List<String>> mixed = new Result<>();
        Promises.allAsList(Arrays.asList(Promises.immediateSuccess("a"),
                Promises.<String>immediateFailure(cause))).addCallback(mixed);
        assertSame(cause, mixed.await().failure.getCause());

        Result<List<String>> none = new Result<>();
        Promises.allAsList(Arrays.<Promise<String>>asList()).addCallback(none);
        assertEquals(Arrays.asList(), none.await().value);
    }

    @Test
    public void settleAllWrapsValuesOfMixedTypesAndIsRejectedByAFailure() throws Exception {
        Result<List<Promises.Settled>> settled = new Result<>();
        Promises.settleAll(Promises.immediateSuccess(7), Promises.immediateSuccess("seven"))
                .addCallback(settled);
        List<Promises.Settled> values = settled.await().value;
        assertEquals(7, values.get(0).value);
        assertEquals("seven", values.get(1).value);

        Result<List<Promises.Settled>> failed = new Result<>();
        Promises.settleAll(Promises.immediateSuccess(7), Promises.immediateFailure(new Exception()))
                .addCallback(failed);
        assertNull(failed.await().value);
        assertTrue(failed.failure != null);
    }

    @Test
    public void submitRunsTheCallableOnTheExecutorAndPassesOnWhatItThrows() throws Exception {
        final AtomicReference<Thread> ranOn = new AtomicReference<>();
        Result<String> result = new Result<>();
        Promises.submit(new Callable<String>() {
            @Override
            public String call() {
                ranOn.set(Thread.currentThread());
                return "done";
            }
        }, ThreadPools.getCachedPool()).addCallback(result);
        assertEquals("done", result.await().value);
        assertFalse(ranOn.get() == Thread.currentThread());

        final Exception checked = new java.io.IOException("offline");
        Result<String> failed = new Result<>();
        Promises.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                throw checked;
            }
        }, ThreadPools.getCachedPool()).addCallback(failed);
        assertSame(checked, failed.await().failure);
    }

    @Test
    public void cancelStopsTheCallbackOfAPendingChain() {
        Deferred<String> deferred = new Deferred<>();
        Result<String> result = new Result<>();
        Cancelable cancelable = deferred.promise
                .transform(new Transformer<String, String>() {
                    @Override
                    public String apply(String value) {
                        return value.toUpperCase();
                    }
                })
                .addCallback(result);
        assertTrue(cancelable.isPending());

        cancelable.cancel();
        deferred.setResult("late");

        assertFalse(cancelable.isPending());
        assertEquals(1, result.done.getCount());
        assertNull(result.value);
    }
}
