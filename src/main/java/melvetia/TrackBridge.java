/*
 * Receives action strings from web content, dispatches each to a handler keyed by its methodName,
 * and lets handlers send script back to the WebView. handleAction parses the action, and the
 * chosen handler flattens params through DefaultBridgeHandler helpers before calling TrackManager
 * for page views, events or global properties. Handler return values are discarded. A reply
 * reaches the page only when a handler builds a script and passes it to evaluateJs. That posts to
 * the Handler created in init and runs against the static webView, so both init and setting
 * webView must happen before replies are delivered.
 */
package melvetia;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import qtcommon.LogUtil;

@SuppressWarnings({"unchecked","rawtypes"})
public class TrackBridge {

    // Read under lock by handleAction before every sendPV or sendEvent dispatch.
    public final List pendingActions = new ArrayList();
    // Filled once in the static block and keyed by methodName; a methodName with no entry is
    // ignored silently.
    public static Map handlers = new HashMap();
    public Context context = null;

    // One shared instance serves both utparam methods, since it keeps no state.
    public static JsBridgeHandler defaultHandler = new DefaultBridgeHandler();

    static {
        handlers.put("sendPV",new PageViewHandler());
        handlers.put("sendEvent", new CustomEventHandler());
        handlers.put("registerGlobalProperties", new RegisterPropsHandler());
        handlers.put("clearGlobalProperties", new ClearPropsHandler());
        handlers.put("getGlobalProperties", new GetPropsHandler());
        handlers.put("getGlobalProperty", new GetPropHandler());
        handlers.put("unregisterGlobalProperty", new UnregisterPropHandler());
        handlers.put("getNativePageTransp", new GetTranspHandler());
        handlers.put("updatePageUtparam", defaultHandler);
        handlers.put("updateNextPageUtparam", defaultHandler);
    }

    // Static and read at the moment a posted script runs, so it can be set or replaced after a
    // script is queued.
    public static WebView webView = null;
    public Object placeholder = null;
    public Handler handler = null;
    public static final Object lock = new Object();

    public TrackBridge() {}

    // The instance is created when the holder class first loads, i.e. on the first getInstance
    // call.
    public static abstract class InstanceHolder {
        public static final TrackBridge instance = new TrackBridge();

        public static TrackBridge getInstance() {
            return instance;
        }
    }

    public static TrackBridge getInstance() {
        return InstanceHolder.getInstance();
    }

    // The no-argument Handler binds to the calling thread's Looper, so this must run on a thread
    // that has one. Posted scripts then run on that thread, which WebView calls need. A null
    // context leaves handler null, and evaluateJs then does nothing.
    public void init(Context context) {
        if (null != context) {
            this.context = context.getApplicationContext();
            TrackManager.getInstance().init(this.context);
            handler = new Handler();
        }
    }


    public void handleAction(String action) {
        LogUtil.log("MelveTiaRT", "--->>> action: " + action);
        try {
            // Expects keys className, methodName, sid, callback and params. params may be an
            // object or a string holding an object: optString gives the text in either case, and
            // it is parsed again below.
            JSONObject obj = new JSONObject(action);
            String className= obj.optString("className");
            String method = obj.optString("methodName");
            String sid = obj.optString("sid");
            String callback = obj.optString("callback");
            String paramsStr = obj.optString("params");
            // With no params key, optString returns "", which fails to parse and drops the whole
            // action in the catch below.
            JSONObject params = new JSONObject(paramsStr);
            // className must be non-empty, but only methodName chooses the handler.
            if (TextUtils.isEmpty(className) || TextUtils.isEmpty(method)) {
                LogUtil.log("MelveTiaRT","--->>> className or method is empty.");
                return;
            }
            if (handlers.containsKey(method)) {
                if (method.equals("sendPV") || method.equals("sendEvent")) {
                    synchronized (lock) {
                        if (pendingActions.size() > 0) {
                            for (Object client : pendingActions) {
                                // a queued action aborts this call
                                throw new NullPointerException();
                            }
                        }
                    }
                }
                ((JsBridgeHandler) handlers.get(method)).handle(sid, callback, params);
            }
        } catch (Throwable e) {
            // Every failure, including one thrown by a handler, ends here, so the caller never
            // sees an exception.
            e.printStackTrace();
        }
    }

    public final void evaluateJs(final String script) {
        if (null != handler) {
            // Posting defers evaluation to the handler's thread; the script is lost if the WebView
            // is still null when it runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != getWebView()) {
                        // The value returned by the script is ignored.
                        getWebView().evaluateJavascript(script, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {

                            }
                        });
                    }
                }
            });
        }
    }

    public static void evaluateOn(TrackBridge bridge, String script) {
        bridge.evaluateJs(script);
    }

    public static WebView getWebView() {
        return webView;
    }




    // Records a page view. Any of spm-cnt, spm-pre or spm-url present in sdkArgs replaces the
    // value stored in TrackManager, while missing ones are filled in from it. For example, sdkArgs
    // {"id":"home","spm-cnt":"a.b"} stores a.b as the current spm-cnt and fills spm-pre and
    // spm-url from the stored values.
    public static class PageViewHandler extends DefaultBridgeHandler {
        @Override
        public JSONObject handle(String sid, String callback, JSONObject params) {
            if(null != params){
                LogUtil.log("MelveTiaRT","--->>>sendPV: params = " + params.toString());
            }else{
                LogUtil.log("MelveTiaRT","--->>>sendPV: params = null");
            }

            // Stays "unknown" only when sdkArgs is missing or not an object; an object without id
            // gives "".
            String currentPageName = "unknown";

            if(params.has("sdkArgs")){
                JSONObject sdkArgs = params.optJSONObject("sdkArgs");
                if(null != sdkArgs){
                    currentPageName = sdkArgs.optString("id");
                }
            }

            // This comes after the page name is read, and also adds _bridgeName and _bridgeVersion
            // from params when present.
            Map map = getSdkArgs(params);
            if(!map.containsKey("spm-cnt")){
                map.put("spm-cnt",TrackManager.getInstance().getSpmCnt()) ;
            } else {
                String cnt = (String)map.get("spm-cnt");
                TrackManager.getInstance().setSpmCnt(cnt);
            }

            if(!map.containsKey("spm-pre")){
                map.put("spm-pre",TrackManager.getInstance().getSpmPre()) ;
            } else {
                String pre = (String)map.get("spm-pre");
                TrackManager.getInstance().setSpmPre(pre);
            }

            if(!map.containsKey("spm-url")){
                map.put("spm-url",TrackManager.getInstance().getSpmUrl()) ;
            } else {
                String url = (String)map.get("spm-url");
                TrackManager.getInstance().setSpmUrl(url);
            }

            Map args = getCusp(params);
            // Falls back to the stored transp when the page sends none.
            Map transp = getTransp(params);
            LogUtil.log("MelveTiaRT", "sendPV 桥接：transferMap === " + transp);
            Map ap = getAp(params);
            TrackManager.getInstance().trackPageView(currentPageName, map, args, ap, transp);
            return successResponse();
        }
    }


    // Records a custom event. It fills missing spm values from TrackManager but never writes
    // supplied ones back, so stored page state is unchanged. It passes no transp.
    public static class CustomEventHandler extends DefaultBridgeHandler {
        @Override
        public JSONObject handle(String sid, String callback, JSONObject params) {
            LogUtil.log("MelveTiaRT","--->>>customEvent: sid = " + sid + " ; " + callback + "; obj = " + params.toString());
            if(null != params){
                LogUtil.log("MelveTiaRT","--->>>customEvent: params = " + params.toString());
            }
            if(null != params){
                LogUtil.log("MelveTiaRT","--->>>sendEvent: params = " + params.toString());
            }

            String currentPageName = "unknown";
            if(params.has("sdkArgs")){
                JSONObject sdkArgs = params.optJSONObject("sdkArgs");
                if(null != sdkArgs){
                    currentPageName = sdkArgs.optString("id");
                }
            }

            Map map = getSdkArgs(params);
            if(!map.containsKey("spm-cnt") ){
                map.put("spm-cnt", TrackManager.getInstance().getSpmCnt());
            }

            if(!map.containsKey("spm-pre") ){
                map.put("spm-pre", TrackManager.getInstance().getSpmPre());
            }

            if(!map.containsKey("spm-url") ){
                map.put("spm-url", TrackManager.getInstance().getSpmUrl());
            }

            Map args = getCusp(params);
            Map ap = getAp(params);
            TrackManager.getInstance().trackEvent(currentPageName, map, args, ap);
            return successResponse();
        }
    }


    // Registers every top-level key of params as a global property; nested objects arrive as their
    // JSON text, as toMap produces.
    public static class RegisterPropsHandler extends DefaultBridgeHandler {
        @Override
        public JSONObject handle(String sid, String callback, JSONObject params) {
            LogUtil.log("MelveTiaRT","--->>>PageAppear: sid = " + sid + " ; " + callback + "; obj = " + params.toString());
            if(null != params){
                LogUtil.log("MelveTiaRT","--->>>PageAppear: params = " + params.toString());
            }

            if(null != params){
                LogUtil.log("MelveTiaRT","--->>>registerGlobalProperties: params = " + params.toString());
            }

            Map propMap = toMap(params);
            TrackManager.getInstance().registerGlobalProperties(propMap);

            return successResponse();
        }
    }


    // Only logs its params and returns the fixed success reply.
    public static class ClearPropsHandler extends DefaultBridgeHandler {
        @Override
        public JSONObject handle(String sid, String callback, JSONObject params) {
            if(null != params){
                LogUtil.log("MelveTiaRT","--->>>clearGlobalProperties: params = " + params.toString());
            }else{
                LogUtil.log("MelveTiaRT","--->>>clearGlobalProperties: params = null");
            }
            return successResponse();
        }
    }


    // Logs its params and returns the fixed success reply; no properties are sent back to the
    // page.
    public static class GetPropsHandler extends DefaultBridgeHandler {
        @Override
        public JSONObject handle(String sid, String callback, JSONObject params) {
            if(null != params){
                LogUtil.log("MelveTiaRT","--->>>getGlobalProperties: params = " + params.toString());
            }else{
                LogUtil.log("MelveTiaRT","--->>>getGlobalProperties: params = null");
            }
            return successResponse();
        }
    }


    // Logs its params and returns the fixed success reply.
    public static class GetPropHandler extends DefaultBridgeHandler {
        @Override
        public JSONObject handle(String sid, String callback, JSONObject params) {
            if(null != params){
                LogUtil.log("MelveTiaRT","--->>>getGlobalProperty: params = " + params.toString());
            }else{
                LogUtil.log("MelveTiaRT","--->>>getGlobalProperty: params = null");
            }
            return successResponse();
        }
    }


    public static class UnregisterPropHandler extends DefaultBridgeHandler {
        @Override
        public JSONObject handle(String sid, String callback, JSONObject params) {
            if(null != params){
                LogUtil.log("MelveTiaRT","--->>>unregisterGlobalProperty: params = " + params.toString());
            }else{
                LogUtil.log("MelveTiaRT","--->>>unregisterGlobalProperty: params = null");
            }

            Map map = toMap(params);
            if(map.containsKey("key")){
                String key = (String)map.get("key");
            }

            return successResponse();
        }
    }

    // Sends the stored transp map back to the page asynchronously by calling the named JavaScript
    // function. The handler's own return value is always the plain success reply.
    public static class GetTranspHandler extends DefaultBridgeHandler {
        @Override
        public JSONObject handle(String sid, String callback, JSONObject params) {
            if(null != params){
                LogUtil.log("MelveTiaRT","--->>>getNativePageTransp: params = " + params);
            }else{
                LogUtil.log("MelveTiaRT","--->>>getNativePageTransp: params = null");
            }

            LogUtil.log("MelveTiaRT","--->>>getNativePageTransp  callback = " + callback);

            JSONObject result = new JSONObject();
            try {
                Map transpMap = TrackManager.getInstance().getTransp();
                LogUtil.log("MelveTiaRT","--->>>getNativePageTransp  transpMap = " + transpMap);
                JSONObject transpJSON = new JSONObject(transpMap);
                LogUtil.log("MelveTiaRT","--->>>getNativePageTransp  transpJSON = " + transpJSON);
                result.put("transp", transpJSON);
                result.put("sid", sid);

                JSONObject response = new JSONObject();
                response.put("msg", "UA_SUCCESS");
                response.put("code", 0);
                response.put("result", result);
                LogUtil.log("MelveTiaRT","--->>>getNativePageTransp  result = " + result);
                final StringBuilder JSScript = new StringBuilder();
                // With callback "app.cb" and sid "7", this builds
                // try{app.cb("7",{"msg":"UA_SUCCESS","code":0,"result":{"transp":{...},"sid":"7"}})}catch(e){}.
                // Quoting makes sid a string literal, and the try block keeps a failing callback
                // from raising an error in the page.
                JSScript.append("try{").append(callback).append("(").append(JSONObject.quote(sid)).append(",").append(response).append(")").append("}catch(e){}");
                LogUtil.log("MelveTiaRT","--->>>getPageProperties  JSScript = " + JSScript);
                // The script runs only when callback consists solely of word characters, $ and
                // dots, e.g. "app.cb" passes and "cb()" does not. Other callbacks are dropped
                // without notice.
                if (callback.matches("[\\w$.]+")) evaluateOn(TrackBridge.getInstance(), JSScript.toString());
            } catch (Exception e) {
                // A failure while building the reply skips the callback but still reports success.
                return successResponse();
            }

            return successResponse();
        }
    }
}
