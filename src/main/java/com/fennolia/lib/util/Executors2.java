package com.fennolia.lib.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * The executor of the library's callbacks: it runs them on the main thread.
 */
public final class Executors2 {
    private static final Executor MAIN = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    public static Executor executor() {
        return MAIN;
    }

    public static Executor defaultExecutor() {
        return MAIN;
    }
}
