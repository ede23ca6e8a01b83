package com.ralbezo.app;

import android.os.Looper;

import java.util.concurrent.Callable;

import newsserver.NewsServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in news server once and waits on the app's asynchronous work. */
class TestSupport {

    static final String PROPERTY = "storyline.base_url";

    // Before StorylineRestClient is first loaded, so BASE_URL points at the stand-in
    static void startServer() throws Exception {
        if (System.getProperty(PROPERTY) == null) {
            System.setProperty(PROPERTY, NewsServer.start(0));
        }
    }

    // Runs the main looper until the condition holds, for at most ten seconds
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
