/*
 * Turns the JSON parameters of a bridge call into plain maps for tracking, and supplies the fixed
 * success reply that handlers return. Subclasses override handle and call getSdkArgs, getCusp,
 * getAp and getTransp. Each of these pulls one nested object out of params and flattens it with
 * toMap. When the key is missing or not an object, they fall back to an empty map, null or stored
 * state.
 */
package melvetia;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unchecked","rawtypes"})
public class DefaultBridgeHandler implements JsBridgeHandler {
    // Reports success without doing anything else; TrackBridge routes updatePageUtparam and
    // updateNextPageUtparam here.
    @Override
    public JSONObject handle(String sid, String callback, JSONObject params) {
        return successResponse();
    }

    public JSONObject successResponse(){
        try {
            // Parses a fresh object on each call, so a caller can change its reply without
            // affecting later ones.
            return new JSONObject("{\"result\":{},\"msg\":\"UA_SUCCESS\",\"code\":0}");
        } catch (JSONException e) {
            // do nothing
        }
        return null;
    }

    public Map getCusp(JSONObject params){
        Map cuspMap = null;
        JSONObject cuspObj = null;
        if(params.has("cusp")){
            cuspObj = params.optJSONObject("cusp");
        }

        if(null != cuspObj){
            try {
                cuspMap = toMap(cuspObj);
            } catch (Throwable e) {
            }
        }

        // An empty cusp object becomes {"$$_ignore":"1"}, so callers can tell it apart from a
        // missing or non-object cusp, which yields null.
        if(null != cuspMap && cuspMap.size() == 0){
            cuspMap.put("$$_ignore", "1");
        }

        return cuspMap;
    }


    public Map getTransp(JSONObject params){
        if(params.has("transp")){
            JSONObject transfer = params.optJSONObject("transp");
            if(null != transfer){
                try {
                    return toMap(transfer);
                } catch (Throwable e) {
                    return null;
                }
            }
        } else {
            return TrackManager.getInstance().getTransp();
        }

        return null;
    }


    public Map getAp(JSONObject params){
        JSONObject jsonObject = null;
        if(params.has("ap")){
            jsonObject = params.optJSONObject("ap");
        }

        if(null != jsonObject){
            try{
                return toMap(jsonObject);
            } catch (Throwable e) {
            }
        }
        return null;
    }


    public Map toMap(JSONObject jsonObject) {
        Map result = new HashMap();
        Iterator<String> it = jsonObject.keys();

        while (it.hasNext()) {
            try {
                String key = it.next();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                Object value = jsonObject.get(key);
                if (null != value) {
                    // Nested objects are stored as their JSON text, e.g. {"a":{"b":1}} gives a ->
                    // "{\"b\":1}"; arrays, numbers and JSONObject.NULL stay as they are. A key
                    // that fails to read is skipped without ending the loop.
                    if(value instanceof JSONObject){
                        result.put(key, value.toString());
                    } else {
                        result.put(key, value);
                    }
                }
            } catch (Exception e) {
            }
        }

        return result;
    }


    public Map getSdkArgs(JSONObject params){
        JSONObject sdkArgs = null;

        if(params.has("sdkArgs")){
            sdkArgs = params.optJSONObject("sdkArgs");
            // Adds the bridge name and version to the caller's own sdkArgs object, so they show up
            // in the returned map and also stay in params.
            try {
                if (params.has("_bridgeName")) {
                    sdkArgs.put("_bridgeName", params.optString("_bridgeName"));
                }
                if (params.has("_bridgeVersion")) {
                    sdkArgs.put("_bridgeVersion", params.optString("_bridgeVersion"));
                }
            } catch (Throwable e) {
            }
        }

        if(null != sdkArgs){
            try {
                return toMap(sdkArgs);
            } catch (Throwable e) {
            }
        }

        // Never null, so handlers can add spm keys straight away.
        return new HashMap();
    }
}
