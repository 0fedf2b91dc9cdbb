/*
 * Runs work on the Android main thread through a Handler, or on one of two shared thread pools,
 * and runs it inline when the caller is already on a suitable thread. The static initializer sizes
 * both pools from a core count: the larger of the /sys CPU entries and the runtime's processor
 * count. Any Throwable from posted or Context-bound work is caught and logged, and failed pool
 * tasks are logged in the pool's afterExecute hook. Threads in the low-priority pool lower their
 * own scheduling priority when they start.
 */
package com.solvirio.topplaces.Util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solvirio.topplaces.log.SmartLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

@SuppressWarnings("WeakerAccess")
public final class AsyncUtils {

    //region Vars

    public interface ContextConsumer<T extends Context> {
        void accept(T t);
    }

    /**
     * Captured once, so each thread check is a reference comparison against the main looper's
     * thread.
     */
    static final Thread UI_THREAD = Looper.getMainLooper().getThread();
    static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());
    static final ThreadPoolExecutor THREAD_POOL;
    static final ThreadPoolExecutor THREAD_POOL_SECONDARY;
    public static final int NUMBER_OF_CORES;

    //endregion Vars

    //region Methods

    static {
        // Counts entries named "cpu" followed only by digits, so cpu0 to cpu7 gives 8 and entries
        // such as cpufreq are skipped. Any failure leaves the count at 0, and the runtime count
        // then decides.
        int coreCountFs = 0;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            String[] files = dir.list();
            if (files != null) {
                Pattern p = Pattern.compile("^cpu[0-9]+$");
                for (String s : files) {
                    if (s != null) {
                        if (p.matcher(s).matches()) {
                            coreCountFs++;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            SmartLog.e("AsyncUtils", e, "CPU Count via fs failed: " + e);
        }
        int coreCountRuntime = Runtime.getRuntime().availableProcessors();

        // Takes the larger of the two counts, then floors the result at 1 so pool sizes stay
        // positive: fs 8 and runtime 4 gives 8; fs 0 and runtime 0 gives 1.
        int coreCount = Math.max(coreCountFs, coreCountRuntime);
        coreCount = Math.max(coreCount, 1);
        SmartLog.i("AsyncUtils", "CPU Count: " + coreCount + " (" + coreCountFs + " via fs, " + coreCountRuntime + " available)");
        // Must be assigned before the pools are built, because AppThreadPool reads it for its
        // sizes.
        NUMBER_OF_CORES = coreCount;

        THREAD_POOL = new AppThreadPool(false);
        THREAD_POOL_SECONDARY = new AppThreadPool(true);
    }

    /**
     * On the main thread the consumer runs immediately and any Throwable is logged. From other
     * threads the work is posted to the main looper, and only a weak reference to the context is
     * held until it runs.
     */
    public static <T extends Context> void onUiThread(T t, ContextConsumer<T> consumer) {
        if (Thread.currentThread() == UI_THREAD) {
            try {
                consumer.accept(t);
            } catch (Throwable e) {
                SmartLog.e("AsyncUtils", e, "Uncaught exception in onUiThread: " + e);
            }
        } else {
            UI_HANDLER.post(new SafeContextConsumer<>(t, consumer));
        }
    }
    public static void onUiThreadRaw(Runnable runnable) {
        onUiThreadRaw(false, runnable);
    }
    /**
     * With forcePost the runnable is always queued, even from the main thread, so it runs after
     * the current message instead of inside the caller.
     */
    public static void onUiThreadRaw(boolean forcePost, Runnable runnable) {
        if (forcePost || Thread.currentThread() != UI_THREAD) {
            UI_HANDLER.post(new SafeRunnable(runnable));
        } else {
            try {
                runnable.run();
            } catch (Throwable e) {
                SmartLog.e("AsyncUtils", e, "Uncaught exception in onUiThreadRaw: " + e);
            }
        }
    }

    public static <T extends Context> void asyncSafe(T t, ContextConsumer<T> consumer) {
        asyncSafe(t, false, consumer);
    }
    /**
     * Work runs inline only for a normal-priority call made from a background thread. A
     * low-priority call always goes to the secondary pool, and a call from the main thread is
     * queued, so this work never runs on the main thread.
     */
    public static <T extends Context> void asyncSafe(T t, boolean lowPriority, ContextConsumer<T> consumer) {
        if (lowPriority || Thread.currentThread() == UI_THREAD) {
            getThreadPool(lowPriority).submit(new SafeContextConsumer<>(t, consumer));
        } else {
            try {
                consumer.accept(t);
            } catch (Throwable e) {
                SmartLog.e("AsyncUtils", e, "Uncaught exception in asyncSafe: " + e);
            }
        }
    }

    public static void asyncRaw(Runnable runnable) {
        asyncRaw(false, runnable);
    }
    /**
     * Unlike asyncSafe, the runnable is submitted unwrapped, so an exception it throws on a pool
     * thread is reported by AppThreadPool.afterExecute.
     */
    public static void asyncRaw(boolean lowPriority, Runnable runnable) {
        if (lowPriority || Thread.currentThread() == UI_THREAD) {
            getThreadPool(lowPriority).submit(runnable);
        } else {
            try {
                runnable.run();
            } catch (Throwable e) {
                SmartLog.e("AsyncUtils", e, "Uncaught exception in asyncRaw: " + e);
            }
        }
    }

    /**
     * Just run it in BG regardless of current thread
     * @param runnable Runnable to run in BG Thread
     */
    public static void asyncForce(Runnable runnable) {
        asyncForce(false, runnable);
    }

    /**
     * Just run it in BG regardless of current thread
     * @param lowPriority If thread priority should be lowered
     * @param runnable Runnable to run in BG Thread
     */
    public static void asyncForce(boolean lowPriority, Runnable runnable) {
        getThreadPool(lowPriority).submit(runnable);
    }

    public static ThreadPoolExecutor getThreadPool(boolean lowPriority) {
        return lowPriority ? THREAD_POOL_SECONDARY : THREAD_POOL;
    }

    /**
     * Running on UI thread?
     *
     * @return True, iff we're working on UI thread
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static boolean isCurrentThreadIsUi() {
        return Thread.currentThread() == UI_THREAD;
    }

    public static void debugAssertIsBackgroundThread() {
    }

    public static void debugAssertIsUiThread() {
    }

    //endregion Methods

    //region Inner classes

    private static class SafeContextConsumer<T extends Context> implements Runnable {
        private final ContextConsumer<T> delegate;
        private final WeakReference<T> ctxReference;

        SafeContextConsumer(T t, ContextConsumer<T> consumer) {
            delegate = consumer;
            ctxReference = new WeakReference<>(t);
        }

        @Override
        public void run() {
            try {
                // If the context was garbage collected before the task ran, the weak reference
                // yields null and the consumer receives null.
                delegate.accept(ctxReference.get());
            } catch (Throwable e) {
                SmartLog.e("AsyncUtils", e, "Uncaught exception in SafeContextConsumer: " + e);
            }
        }
    }

    private static class SafeRunnable implements Runnable {
        private final Runnable delegate;

        SafeRunnable(Runnable runnable) {
            delegate = runnable;
        }

        @Override
        public void run() {
            try {
                delegate.run();
            } catch (Throwable e) {
                SmartLog.e("AsyncUtils", e, "Uncaught exception in SafeRunnable: " + e);
            }
        }
    }

    private static class AppThread extends Thread {
        private final boolean isSecondary;

        AppThread(Runnable runnable, boolean lowPriority) {
            super(runnable);
            isSecondary = lowPriority;
            // Daemon threads do not keep the JVM from exiting.
            setDaemon(true);
        }

        @Override
        public void run() {
            //noinspection ConstantConditions
            if (Utils.IS_ANDROID && isSecondary) {
                // The one-argument setThreadPriority applies to the calling thread, so it must run
                // here on the new thread rather than in the constructor.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            }
            // Prefixes the default name, so Thread-3 becomes AppThread-3.
            setName("App" + getName());
            super.run();
        }
    }

    private static class AppThreadFactory implements ThreadFactory {
        private final boolean isSecondary;

        AppThreadFactory(boolean lowPriority) {
            isSecondary = lowPriority;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            return new AppThread(runnable, isSecondary);
        }
    }

    private static class AppThreadPool extends ThreadPoolExecutor {
        AppThreadPool(boolean lowPriority) {
            // The core size is one more than the core count and the maximum is twice it, so 8
            // cores gives 9 and 16. Idle threads above the core size end after 60 seconds.
            super(NUMBER_OF_CORES + 1,
                    NUMBER_OF_CORES * 2,
                    60L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(),
                    new AppThreadFactory(lowPriority));
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            // submit wraps each task in a Future that captures its exception, so t arrives null.
            // get rethrows that failure as an ExecutionException, which lets its cause be logged.
            if (t == null && r instanceof Future<?>) {
                try {
                    Future<?> future = (Future<?>) r;
                    future.get();
                } catch (CancellationException ce) {
                    // Just ignore
                } catch (ExecutionException ee) {
                    t = ee.getCause();
                    if (t == null) t = ee;
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt(); // ignore/reset
                }
            }
            if (t != null) {
                SmartLog.e("AsyncUtils", t, "Uncaught exception in AppThread: " + t);
            }
        }
    }

    //endregion
}
