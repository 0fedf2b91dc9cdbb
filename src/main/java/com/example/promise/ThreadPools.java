/*
 * Creates a cached thread pool once, when the class loads, and hands it out as a shared Executor.
 */
package com.example.promise;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ThreadPools {
    private static final Executor cachedPool = Executors.newCachedThreadPool();

    private static final Executor fixedPool =
            Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    public static Executor getCachedPool() {
        return cachedPool;
    }
}
