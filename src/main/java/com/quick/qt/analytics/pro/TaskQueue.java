/*
 * Runs a command on the main thread after a delay by handing it to a callback's onMessage.
 * Scheduler builds one Handler on the main looper on first use. It tags each posted Runnable with
 * its command number as the message's what, so hasMessage and removeMessage can find pending work
 * by that number alone. All three methods lock the class, so the Handler is made once even when
 * first calls overlap, and hasMessage is false before any send.
 */
package com.quick.qt.analytics.pro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

/**
 * Delayed commands on the main thread, each handed back to its callback.
 */
public class TaskQueue {

    public interface Callback {
        void onInit(Object object);

        void onMessage(Object object, int command);

        JSONObject buildSnapshot(long time);
    }

    public static class Scheduler {
        private static Handler handler = null;

        /**
         * After delayMs, on the main thread, calls callback.onMessage(object, command). The main
         * looper is every context's, so a context not yet known (null) does no harm.
         */
        public static synchronized void sendMessageDelayed(Context context, final int command,
                final Callback callback, final Object object, long delayMs) {
            if (null == handler) {
                handler = new Handler(Looper.getMainLooper());
            }
            Message message = Message.obtain(handler, new Runnable() {
                @Override
                public void run() {
                    callback.onMessage(object, command);
                }
            });
            // Without this what, the message would carry only its Runnable and could not be
            // matched by command; removeMessage then drops every pending message with that number.
            message.what = command;
            handler.sendMessageDelayed(message, delayMs);
        }

        public static synchronized boolean hasMessage(int command) {
            return null != handler && handler.hasMessages(command);
        }

        public static synchronized void removeMessage(int command) {
            if (null != handler) {
                handler.removeMessages(command);
            }
        }
    }
}
