/*
 * Paces a loop to a fixed rate by waiting for deadlines measured from one start time, so timing
 * errors do not accumulate.
 */
package desktop.timing;

import java.util.concurrent.locks.LockSupport;

/**
 * Emits presentation slots on an absolute timeline.
 */
public final class FramePacer {
    public static final long SECOND = 1_000_000_000L;

    private final int hz;
    private long epoch;
    private long frame;

    public FramePacer(int hz) {
        if (hz <= 0) throw new IllegalArgumentException("hz");
        this.hz = hz;
        reset();
    }

    /** Offset of the requested frame from the epoch, computed directly rather than accumulated. */
    public static long offset(long frame, int hz) {
        // Splitting whole seconds from the remainder avoids overflow; frame 61 at 60 hz gives 1
        // second plus 16,666,666 ns.
        return frame / hz * SECOND + frame % hz * SECOND / hz;
    }

    public long currentDeadline() {
        return epoch + offset(frame, hz);
    }

    public void reset() {
        epoch = System.nanoTime();
        frame = 0;
    }

    /** Waits until the absolute deadline of the next frame; after a long stall the timeline restarts. */
    public void awaitNext() {
        long deadline = epoch + offset(++frame, hz);
        // More than four periods late, it restarts from now instead of rushing to catch up.
        if (System.nanoTime() - deadline > 4 * SECOND / hz) {
            reset();
            return;
        }
        for (long now; (now = System.nanoTime()) < deadline; ) {
            // Early wakeups recheck the clock; an interrupt returns with the flag still set.
            LockSupport.parkNanos(deadline - now);
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        }
    }
}
