package tw.com.ralvobex;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/** Shared by the tests: lets background work (AsyncTasks, threads, the server) finish while the main looper runs. */
public class TestSupport {
    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            // The condition is checked before the deadline, so one that holds at the last pass
            // still passes.
            if (condition.getAsBoolean()) return;
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            // The pause lets background threads and the server make progress between looper runs.
            Thread.sleep(20);
        }
    }
}
