/*
 * A single shared instance holds the current page's spm values, the last page view's transfer
 * parameters and a set of global properties. trackPageView replaces the stored transp and then
 * records; trackEvent records without transp. Both go through record, which lays the call's args
 * over a copy of the global properties and logs one JSON line.
 */
package melvetia;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qtcommon.LogUtil;

/**
 * Keeps the current page's spm values and transfer parameters and the global properties, and
 * writes each tracked page view and event as one JSON record to the project's log.
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class TrackManager {
    public static final String TAG = "TrackManager";
    private static final TrackManager instance = new TrackManager();

    public Context context = null;
    private String spmCnt = "";
    private String spmPre = "";
    private String spmUrl = "";
    private Map transp = new HashMap();
    private final Map globalProperties = new HashMap();

    public static TrackManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context rather than the one passed in, so an Activity given here
        // is not held; a null context throws.
        this.context = context.getApplicationContext();
    }

    public String getSpmCnt() {
        return spmCnt;
    }

    public void setSpmCnt(String spmCnt) {
        this.spmCnt = spmCnt;
    }

    public String getSpmPre() {
        return spmPre;
    }

    public void setSpmPre(String spmPre) {
        this.spmPre = spmPre;
    }

    public String getSpmUrl() {
        return spmUrl;
    }

    public void setSpmUrl(String spmUrl) {
        this.spmUrl = spmUrl;
    }

    public Map getTransp() {
        return transp;
    }

    public void registerGlobalProperties(Map properties) {
        if (null != properties) {
            globalProperties.putAll(properties);
        }
    }

    public void trackPageView(String page, Map sdkArgs, Map args, Map ap, Map transp) {
        // A null transp resets the stored value to an empty map rather than keeping the previous
        // page's, so getTransp afterwards returns an empty map, not null.
        this.transp = null != transp ? transp : new HashMap();
        record("pageView", page, sdkArgs, args, ap, this.transp);
    }

    public void trackEvent(String page, Map sdkArgs, Map args, Map ap) {
        record("event", page, sdkArgs, args, ap, null);
    }

    private void record(String kind, String page, Map sdkArgs, Map args, Map ap, Map transp) {
        // The call's own args win over a global property of the same key.
        Map merged = new HashMap(globalProperties);
        // Example: globals {channel: web, abtest: B} and args {abtest: A} give {channel: web,
        // abtest: A}; the stored globals stay as they were because only the copy is written.
        if (null != args) {
            merged.putAll(args);
        }
        try {
            JSONObject record = new JSONObject();
            record.put("kind", kind);
            record.put("page", page);
            // Android's JSONObject.put removes the key when the value is null, so a null map
            // leaves sdkArgs, ap or transp out of the line instead of writing null.
            record.put("sdkArgs", null != sdkArgs ? new JSONObject(sdkArgs) : null);
            record.put("args", new JSONObject(merged));
            record.put("ap", null != ap ? new JSONObject(ap) : null);
            record.put("transp", null != transp ? new JSONObject(transp) : null);
            LogUtil.log(TAG, record.toString());
        } catch (Exception e) {
            LogUtil.log(TAG, "--->>> record failed: " + e);
        }
    }
}
