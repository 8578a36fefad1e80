/*
 * Receives five per-activity callbacks plus app-wide foreground and background transitions; the
 * dispatcher test expects onBackgroundDelayed 500 ms after the last stop unless a start comes
 * first.
 */
package com.quick.qt.analytics.pro;

import android.app.Activity;
import android.os.Bundle;

/**
 * Gets the activity events that ActivityCallbackDispatcher relays, and the app's foreground and
 * background transitions.
 */
public interface ActivityLifecycleListener {
    void onCreated(Activity activity, Bundle bundle);

    void onDestroyed(Activity activity);

    void onPaused(Activity activity);

    void onResumed(Activity activity);

    void onSaveInstanceState(Activity activity, Bundle bundle);

    void onForeground();

    void onBackground();

    void onBackgroundDelayed();
}
