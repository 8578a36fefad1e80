/*
 * Checks the process-wide dispatcher against activities driven by Robolectric. Each lifecycle
 * callback should reach a listener once. Foreground should fire on the first start, and background
 * only when every started activity has stopped. The delayed notice should follow 500 ms after that
 * stop unless a start cancels it. Each test first resets the singleton's package-visible state,
 * registers it with the application and adds one listener, whose calls list is then compared.
 */
package com.quick.qt.analytics.pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityCallbackDispatcherTest {
    private final List<String> calls = new ArrayList<>();
    private final ActivityLifecycleListener recorder = new ActivityLifecycleListener() {
        public void onCreated(Activity activity, Bundle bundle) { calls.add("created"); }
        public void onDestroyed(Activity activity) { calls.add("destroyed"); }
        public void onPaused(Activity activity) { calls.add("paused"); }
        public void onResumed(Activity activity) { calls.add("resumed"); }
        public void onSaveInstanceState(Activity activity, Bundle bundle) { calls.add("saved"); }
        public void onForeground() { calls.add("foreground"); }
        public void onBackground() { calls.add("background"); }
        public void onBackgroundDelayed() { calls.add("delayed"); }
    };

    @Before
    public void registerAsTheAppDoes() {
        // The dispatcher is one instance for the process: start each test from a fresh app's state.
        ActivityCallbackDispatcher dispatcher = ActivityCallbackDispatcher.getInstance();
        // Without this reset, the listeners, started count and foreground flag left by an earlier
        // test would duplicate calls or suppress the first foreground.
        dispatcher.listeners.clear();
        dispatcher.startedCount = 0;
        dispatcher.inForeground = false;
        // Drops any message with command 37121 still queued, so one left by an earlier test cannot
        // reach this test's listener.
        TaskQueue.Scheduler.removeMessage(37121);
        // Robolectric gives each test a new application, so the dispatcher must be registered with
        // it again to get callbacks.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(dispatcher);
        dispatcher.addListener(recorder);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void relaysEachCallbackOnceIgnoringNullAndRepeatedListeners() {
        // recorder is already registered in setUp; adding it again and adding null must change
        // nothing, so each call is counted once.
        ActivityCallbackDispatcher.getInstance().addListener(recorder);
        ActivityCallbackDispatcher.getInstance().addListener(null);
        ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).setup();
        a.saveInstanceState(new Bundle()).pause().stop().destroy();
        for (String call : new String[] {"created", "resumed", "paused", "saved", "destroyed"}) {
            assertEquals(call, 1, Collections.frequency(calls, call));
        }
    }

    @Test
    public void foregroundOncePerTransitionAndBackgroundOnlyWhenAllStopped() {
        ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).create().start();
        ActivityController<Activity> b = Robolectric.buildActivity(Activity.class).create().start();
        // Trace: a's start makes the count 1 and sends foreground; b's start makes it 2 and sends
        // nothing; a's stop brings it back to 1, still no background.
        a.stop();
        assertEquals(List.of("created", "foreground", "created"), calls);
        b.stop();
        // b's stop makes the count 0 and sends background; a's restart makes it 1 and sends
        // foreground again.
        a.restart();
        assertEquals(List.of("created", "foreground", "created", "background", "foreground"), calls);
    }

    @Test
    public void backgroundDelayedFiresAfter500msUnlessAStartCancelsIt() {
        ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).create().start().stop();
        idle(499);
        assertEquals(0, Collections.frequency(calls, "delayed"));
        idle(1);
        assertEquals(1, Collections.frequency(calls, "delayed"));

        // Trace: this stop at 500 ms would fire at 1000; the restart at 800 cancels it and the
        // stop at 800 schedules 1300, so at 1100 only the first notice has come.
        a.restart().stop();
        idle(300);
        a.restart().stop();
        idle(300);
        // The first stop's message was cancelled by the start; only the second one is due.
        assertEquals(1, Collections.frequency(calls, "delayed"));
        idle(200);
        assertEquals(2, Collections.frequency(calls, "delayed"));
    }
}
