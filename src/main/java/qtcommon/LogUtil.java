/*
 * Writes one message at info level to Android's log under the given tag.
 */
package qtcommon;

import android.util.Log;

/**
 * The project's log: each line goes to Android's log under its tag.
 */
public class LogUtil {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
