/*
 * One bridge method: given the call's sid, callback name and params, returns its JSON answer.
 */
package melvetia;

import org.json.JSONObject;

/**
 * Handles one method that the page's script calls through TrackBridge.
 */
public interface JsBridgeHandler {
    JSONObject handle(String sid, String callback, JSONObject params);
}
