/*
 * Shows that there is one dispatcher per process. The app registers it with the application and
 * adds a printing listener twice and null once, yet each call prints only once. The steps then
 * show foreground on the first start and background on the last stop. They also show the 500 ms
 * delayed notice firing, and a quick restart cancelling it.
 */
package com.quick.qt.analytics.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start of the activity lifecycle dispatcher: it plays the app that registers the dispatcher
 * and one listener, then drives two activities and prints each call that the listener gets.
 * Run it with: mvn -q test -Dtest=LifecycleExample
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityCallbackDispatcher dispatcher = ActivityCallbackDispatcher.getInstance();
        app.registerActivityLifecycleCallbacks(dispatcher);
        ActivityLifecycleListener printer = new ActivityLifecycleListener() {
            public void onCreated(Activity activity, Bundle bundle) { print("onCreated " + activity.getTitle()); }
            public void onDestroyed(Activity activity) { print("onDestroyed " + activity.getTitle()); }
            public void onPaused(Activity activity) { print("onPaused " + activity.getTitle()); }
            public void onResumed(Activity activity) { print("onResumed " + activity.getTitle()); }
            public void onSaveInstanceState(Activity activity, Bundle bundle) { print("onSaveInstanceState " + activity.getTitle()); }
            public void onForeground() { print("onForeground"); }
            public void onBackground() { print("onBackground"); }
            public void onBackgroundDelayed() { print("onBackgroundDelayed"); }
        };
        dispatcher.addListener(printer);
        // Repeated and null listeners are ignored, as the dispatcher test expects.
        dispatcher.addListener(printer);
        dispatcher.addListener(null);

        ActivityController<Activity> a = Robolectric.buildActivity(Activity.class);
        a.get().setTitle("A");
        ActivityController<Activity> b = Robolectric.buildActivity(Activity.class);
        b.get().setTitle("B");
        step("A created, started and resumed");
        // Prints onCreated A, onForeground and onResumed A, since this is the app's first start.
        a.create().start().resume();
        step("B started");
        // Only onCreated B prints; a second started activity sends no foreground.
        b.create().start();
        step("A stopped");
        // onPaused A prints but no background, because B is still started.
        a.pause().stop();
        step("B stopped");
        // B was the last started activity, so onBackground prints.
        b.stop();
        step("main looper run for 500 ms");
        // 500 ms after the last stop, onBackgroundDelayed prints.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        step("B started, stopped, started again within 500 ms");
        // Prints onForeground, and the stop below prints onBackground and starts a new 500 ms
        // wait.
        b.restart();
        b.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // This restart comes 200 ms into that wait, so it prints onForeground and cancels the
        // pending notice; the 1000 ms run below prints nothing more.
        b.restart();
        step("main looper run for 1000 ms");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private static void step(String what) {
        System.out.println("-- " + what);
    }

    private static void print(String call) {
        System.out.println("   listener: " + call);
    }
}
