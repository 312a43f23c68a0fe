/*
 * Keeps the times of recent grants in a deque, oldest first, and on each call drops the ones a
 * full period old before counting what is left.
 */
package app.util;

import android.os.SystemClock;

import java.util.ArrayDeque;

/**
 * Grants at most {@code permits} acquisitions within any window of {@code periodMs}.
 */
public class RateLimiter {

    private final int permits;
    private final long periodMs;
    private final ArrayDeque<Long> grantTimes = new ArrayDeque<>();

    public RateLimiter(int permits, long periodMs) {
        this.permits = permits;
        this.periodMs = periodMs;
    }

    public synchronized boolean tryAcquire() {
        long now = SystemClock.elapsedRealtime();
        // With permits 2 and periodMs 1000, grants at 0 and 400 make a call at 900 fail; at 1000
        // the first grant is dropped and the call succeeds.
        while (!grantTimes.isEmpty() && now - grantTimes.peekFirst() >= periodMs) {
            grantTimes.pollFirst();
        }
        if (grantTimes.size() >= permits) {
            return false;
        }
        grantTimes.addLast(now);
        return true;
    }
}
