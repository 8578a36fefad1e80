/*
 * Tracks whether any of the app's activities is started, and passes each activity lifecycle event
 * on to the registered listeners while holding the lock that addListener also uses. A counter of
 * started activities drives the foreground and background notices. The first start reports
 * foreground, and the last stop reports background. The last stop also schedules message 37121
 * through TaskQueue.Scheduler half a second later, which returns through onMessage as
 * onBackgroundDelayed unless another start clears it first.
 */
package com.quick.qt.analytics.pro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ActivityCallbackDispatcher implements Application.ActivityLifecycleCallbacks, TaskQueue.Callback {
    /**
     * Single shared dispatcher, also passed as the message target when the delayed background
     * message is scheduled.
     */
    public static ActivityCallbackDispatcher instance = new ActivityCallbackDispatcher();
    /**
     * Taken from the first created activity and used as the context for the delayed message; it
     * stays null until an activity is created.
     */
    public static Context appContext;
    /**
     * Number of activities between onActivityStarted and onActivityStopped; reaching 0 marks the
     * app as backgrounded.
     */
    public int startedCount = 0;
    public boolean inForeground = false;
    public final Object lock = new Object();
    public List<ActivityLifecycleListener> listeners = new ArrayList<ActivityLifecycleListener>();

    public static ActivityCallbackDispatcher getInstance() {
        return instance;
    }

    /**
     * Null listeners and ones already registered (by equals) are ignored, so each listener hears
     * each event once.
     */
    public void addListener(ActivityLifecycleListener l) {
        if (l != null) {
            synchronized (lock) {
                if (!listeners.contains(l)) {
                    listeners.add(l);
                }
            }
        }
    }

    @Override
    public void onInit(Object object) {
    }

    @Override
    public void onMessage(Object object, int command) {
        switch (command) {
            // Delayed message posted when the last activity has stopped
            case 37121:
                synchronized (lock) {
                    for (int i = 0; i < listeners.size(); i++) {
                        ActivityLifecycleListener listener = listeners.get(i);
                        if (listener != null) {
                            listener.onBackgroundDelayed();
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public JSONObject buildSnapshot(long time) {
        return null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (appContext == null) {
            appContext = activity.getApplicationContext();
        }
        synchronized (lock) {
            for (int i = 0; i < listeners.size(); i++) {
                ActivityLifecycleListener listener = listeners.get(i);
                listener.onCreated(activity, bundle);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (lock) {
            for (int i = 0; i < listeners.size(); i++) {
                ActivityLifecycleListener listener = listeners.get(i);
                listener.onDestroyed(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        synchronized (lock) {
            for (int i = 0; i < listeners.size(); i++) {
                ActivityLifecycleListener listener = listeners.get(i);
                listener.onPaused(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (lock) {
            for (int i = 0; i < listeners.size(); i++) {
                ActivityLifecycleListener listener = listeners.get(i);
                listener.onResumed(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        synchronized (lock) {
            for (int i = 0; i < listeners.size(); i++) {
                ActivityLifecycleListener listener = listeners.get(i);
                listener.onSaveInstanceState(activity, bundle);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Clearing the pending message means onBackgroundDelayed fires only when no activity
        // starts within 500 ms of the last stop; e.g. stop at t=0 and start at t=300 ms:
        // onBackground and onForeground fire, onBackgroundDelayed does not.
        TaskQueue.Scheduler.removeMessage(37121);
        this.startedCount++;
        // Foreground is reported only on the transition, so another activity starting while one is
        // already started notifies nobody.
        if (!this.inForeground) {
            synchronized (lock) {
                for (int i = 0; i < listeners.size(); i++) {
                    ActivityLifecycleListener listener = listeners.get(i);
                    listener.onForeground();
                }
                this.inForeground = true;
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.startedCount--;
        if (startedCount == 0) {
            synchronized (lock) {
                for (int i = 0; i < listeners.size(); i++) {
                    ActivityLifecycleListener listener = listeners.get(i);
                    listener.onBackground();
                }
                this.inForeground = false;
            }
            // Avoids queuing a second 37121 message while one is still pending.
            if (!TaskQueue.Scheduler.hasMessage(37121)) {
                TaskQueue.Scheduler.sendMessageDelayed(appContext, 37121, this, null,
                        500L);
            }
        }
    }
}
