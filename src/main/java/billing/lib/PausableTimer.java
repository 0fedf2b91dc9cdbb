package billing.lib;

/**
 * Somewhat similar to {@link java.util.Timer}, but allows to pause execution
 * and resume it later.
 */
public final class PausableTimer {
    /**
     * Each timer has its own lock, so a notifyAll wakes only the waiters of this timer.
     */
    private final Object lock = new Object();

    private volatile boolean paused   = true;
    private volatile boolean stopped;
    private volatile boolean signaled = false;

    private volatile long remainingMillis;
    private volatile long startedAt   = -1;

    public PausableTimer(long timeoutMillis) {
        this.remainingMillis = timeoutMillis;
    }

    /**
     * A new timer starts paused, so the first await waits up to remainingMillis unless release,
     * pause or resume intervenes first.
     */
    public final void await() throws InterruptedException {
        boolean stopped = this.stopped;
        startedAt = System.currentTimeMillis();

        synchronized (lock) {
            while (!signaled) {
                if (paused) {
                    signaled = true;
                    // Math.max(1, …) is needed because wait(0) would block forever and a negative
                    // timeout throws IllegalArgumentException.
                    lock.wait(Math.max(1, remainingMillis));
                    continue; // check if we were notified correctly after waiting
                }
                // When not paused, this waits with no timeout until release, pause or resume calls
                // notifyAll.
                lock.wait();
            }
        }

        paused = false;
    }

    /**
     * Ends any await: signaled stops the loop and paused is cleared.
     */
    public final void release() {
        synchronized (lock) {
            signaled = true;
            paused   = false;
            lock.notifyAll();
        }
    }

    // state dependent call
    public final void resume() {
        synchronized (lock) {
            if (paused) {
                paused   = false;
                signaled = false;

                long now = System.currentTimeMillis();
                // A startedAt of -1 means it was never set, so nothing is subtracted. Otherwise
                // the time elapsed since startedAt is taken off remainingMillis.
                if (startedAt > 0) {
                    remainingMillis -= (now - startedAt);
                }
                startedAt = now;

                lock.notifyAll();
            }
        }
    }

    // state dependent call
    public final void pause() {
        synchronized (lock) {
            if (!paused) {
                startedAt = System.currentTimeMillis();
                paused    = true;
                signaled  = false;
                lock.notifyAll();
            }
        }
    }
}
