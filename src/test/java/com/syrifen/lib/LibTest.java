/*
 * Checks LinkLib and ThreadLib under Robolectric. Each LinkLib call must start one view intent
 * with the expected store link. A ThreadLib worker must run once and suspend, run again after
 * resume and once more after a reset made mid-run, and refuse resume and start after stop.
 */
package com.syrifen.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.syrifen.lib.util.LinkLib;
import com.syrifen.lib.util.ThreadLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LibTest {

    /**
     * Each call takes the next intent recorded as started, so checks must follow the order of the
     * LinkLib calls. If none was started the intent is null and the test fails on getAction.
     */
    private static String started(Application app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The new-task flag is needed because the links are started from the Application, not from
        // an Activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent.getDataString();
    }

    @Test
    public void linkLibStartsStoreLinks() {
        Application app = RuntimeEnvironment.getApplication();
        // With a null package the link names com.syrifen.coc, the app under test.
        LinkLib.linkDetailsFromApp(app, null);
        assertEquals("market://details?id=com.syrifen.coc", started(app));
        LinkLib.linkSearchFromApp(app, "maps", "tools");
        assertEquals("market://search?q=maps&c=tools", started(app));
        LinkLib.linkDetailsFromWeb(app, "com.example");
        assertEquals("http://play.google.com/store/apps/details?id=com.example", started(app));
        LinkLib.linkSearchFromWebWithPublisher(app, "syrifen");
        assertEquals("http://play.google.com/store/search?q=pub:syrifen", started(app));
    }

    /**
     * Polls every 10 ms for at most 300 tries, about 3 s, then asserts the exact count, so too
     * many runs fail as well as too few.
     */
    private static void await(AtomicInteger count, int value) throws InterruptedException {
        for (int i = 0; i < 300 && count.get() < value; i++) Thread.sleep(10);
        assertEquals(value, count.get());
    }

    @Test
    public void threadLibCountsDownOnceThenWaitsForResumeOrReset() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        final CountDownLatch inside = new CountDownLatch(1), release = new CountDownLatch(1);
        ThreadLib worker = new ThreadLib("worker") {
            @Override
            protected void doInBackground() {
                // Only the second run blocks, until release is counted down, which keeps the
                // worker inside doInBackground while reset is called. The first and third runs
                // return at once.
                if (runs.incrementAndGet() != 2) return;
                inside.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            }
        };
        worker.setDuration(50);
        worker.start();
        await(runs, 1);
        // Still one run after 200 ms shows the worker waits rather than running again on its own.
        Thread.sleep(200);
        assertEquals(1, runs.get());
        assertEquals(ThreadLib.STATE_SUSPENDED, worker.getState());

        worker.resume();
        inside.await();
        // A reset while doInBackground runs gives one more run.
        worker.reset(20);
        release.countDown();
        await(runs, 3);

        worker.stop();
        assertEquals(ThreadLib.STATE_STOPPED, worker.getState());
        try {
            worker.resume();
            // This AssertionError passes the catch below, which takes only IllegalStateException.
            throw new AssertionError("resume after stop must throw");
        } catch (IllegalStateException expected) {
        }
        try {
            worker.start();
            throw new AssertionError("a second start must throw");
        } catch (IllegalStateException expected) {
        }
    }
}
