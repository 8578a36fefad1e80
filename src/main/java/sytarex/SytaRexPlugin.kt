/*
 * Connects the flutter_one_key_login method channel to PhoneNumberAuthHelper. Through it Flutter
 * can initialize the helper, test support, pre-fetch, open and close the one-key login page, and
 * set the agreement links shown on that page. In onMethodCall, the isSupported, performLogin and
 * preLogin calls are gated first by checkPermissions and then by NetworkChecker's mobile-data test
 * before they touch the helper. initialize must succeed before any helper call, because authHelper
 * is null until then. setProtocols only takes effect if called before performLogin, because
 * buildAuthUIConfig reads protocols when the page is opened. performLogin parks its Result in
 * pendingResult until a token callback or quitLoginPage answers it, and each listener also sends
 * tracking maps through sendTrackEvent.
 */
package sytarex

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSON
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.AuthUIControlClickListener
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.net.URLEncoder

/**
 * The plugin bridges the flutter_one_key_login channel to PhoneNumberAuthHelper. It answers
 * Flutter calls and pushes tracking events back on the same channel under
 * onSytaRexTrackClicked.
 */
class SytaRexPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Assigned in onAttachedToEngine. If sendTrackEvent runs before that, the access throws and is
     * caught there.
     */
    private lateinit var channel: MethodChannel
    /**
     * Holds the application context, not an activity. It is used for permission and network
     * checks, and as the fallback target when no activity is attached.
     */
    private lateinit var context: Context
    /**
     * Set and cleared by the ActivityAware callbacks. While it is null, permission requests fail
     * with NO_ACTIVITY and helper calls fall back to the application context.
     */
    private var activity: Activity? = null
    /**
     * Per-instance handle, either copied from sharedHelper or created by initSdk. Null means not
     * initialized: performLogin, preLogin and quitLoginPage then answer NOT_INITIALIZED, and
     * checkSupported answers false.
     */
    private var authHelper: PhoneNumberAuthHelper? = null
    /**
     * Holds the Result of the latest performLogin until a token callback, quitLoginPage or engine
     * detach clears it. Each path that answers it sets it back to null, so later callbacks skip
     * it.
     */
    private var pendingResult: Result? = null
    /**
     * Each map is read only through the keys fullName and fileUrl. buildAuthUIConfig uses the
     * first two entries at most, and an empty list selects the built-in default agreements.
     */
    private var protocols: List<Map<String, String?>> = emptyList() // 存储协议信息
    /**
     * Passed to ActivityCompat.requestPermissions; nothing in this class reads it back.
     */
    private val requestCode = 1001

    /**
     * Lives on the class rather than the instance, so it outlasts a single plugin attachment. The
     * first initSdk that gets past the appKey check stores its helper here. Later initSdk calls on
     * any instance reuse that helper and never call setAuthSDKInfo again, so a different appKey
     * passed later is not applied.
     */
    companion object {
        // 保存全局初始化的SDK实例
        private var sharedHelper: PhoneNumberAuthHelper? = null
    }

    /**
     * Registers this instance as the handler, so every call on the channel name arrives in
     * onMethodCall.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_one_key_login")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    /**
     * Dispatches by method name. The gated branches rely on checkPermissions having already
     * answered the Result whenever it returns false, so each Result is answered on exactly one
     * path. Unknown names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initialize" -> initSdk(call.argument("appKey"), result)
            "isSupported" -> if (checkPermissions(result)) checkSupported(result)
            "performLogin" -> if (checkPermissions(result)) performLogin(result)
            "preLogin" -> if (checkPermissions(result)) preLogin(result)
            "setProtocols" -> setProtocols(call, result)
            "quitLoginPage" -> quitLoginPage(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Lists every missing permission. ACCESS_NETWORK_STATE is checked on all API levels and
     * READ_PHONE_STATE only on API 29 and up. For example, on API 30 with neither granted, both go
     * into one request. On API 28 only the network permission can block the call.
     */
    private fun checkPermissions(result: Result): Boolean {
        val needPerms = mutableListOf<String>()
        // 基础网络权限（必检）
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            needPerms.add(Manifest.permission.ACCESS_NETWORK_STATE)
        }
        // Android 10+ 读取手机状态权限（检测移动数据需要）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                needPerms.add(Manifest.permission.READ_PHONE_STATE)
            }
        }
        if (needPerms.isNotEmpty()) {
            // With an activity, the system prompt is started, but Flutter gets PERMISSION_REQUIRED
            // at once rather than after the user decides, so Flutter has to repeat the call after
            // granting. Without an activity, nothing is requested. Both paths return false so the
            // real operation is skipped.
            activity?.let {
                ActivityCompat.requestPermissions(it, needPerms.toTypedArray(), requestCode)
                result.error("PERMISSION_REQUIRED", "需要网络/电话状态权限", null)
                return false
            } ?: run {
                result.error("NO_ACTIVITY", "无Activity上下文，无法申请权限", null)
                return false
            }
        }
        return true
    }

    /**
     * Answers true only when the mobile data switch reads as on, an internet-capable validated
     * network is active, and authHelper exists. Any failed check or thrown exception gives false
     * rather than a channel error.
     */
    private fun checkSupported(result: Result) {
        try {
            // 首先检查移动数据开关是否开启
            val isMobileDataEnabled = NetworkChecker.isMobileDataEnabled(context)
            // isNetworkAvailable returns true when it lacks permission or fails, so this check can
            // only reject when the network is really measured as unusable.
            val isNetworkConnected = NetworkChecker.isNetworkAvailable(context)
            Log.d("SytaRex", "网络状态检测 - 移动数据开关: $isMobileDataEnabled, 有可用网络: $isNetworkConnected")
            
            // 如果移动数据开关未开启，直接返回不支持
            if (!isMobileDataEnabled) {
                Log.d("SytaRex", "移动数据开关未开启，不支持一键登录")
                result.success(false)
                return
            }
            
            // 如果没有网络连接，也返回不支持
            if (!isNetworkConnected) {
                Log.d("SytaRex", "无可用网络，不支持一键登录")
                result.success(false)
                return
            }
            
            // An uninitialized helper reads as "not supported" here, whereas performLogin and
            // preLogin report NOT_INITIALIZED as an error.
            if (authHelper == null) {
                result.success(false)
                return
            }
            // The environment check is started but its outcome is not awaited. The true sent below
            // rests only on the three local checks above.
            authHelper!!.checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN)
            // SDK环境检测会异步执行，这里暂时返回true，实际结果会通过回调处理
            result.success(true)
        } catch (e: Exception) {
            Log.e("SytaRex", "检查支持状态失败", e)
            result.success(false)
        }
    }

    /**
     * Rejects a null or empty appKey with INVALID_PARAMS before touching any helper state. It then
     * reuses sharedHelper or creates and configures a new one. Exceptions become INIT_ERROR
     * carrying the exception message.
     */
    private fun initSdk(appKey: String?, result: Result) {
        try {
            if (appKey.isNullOrEmpty()) {
                result.error("INVALID_PARAMS", "AppKey不能为空", null)
                return
            }
            
            // 检查是否已经有全局SDK实例
            if (sharedHelper != null) {
                authHelper = sharedHelper
                Log.d("SytaRex", "使用全局初始化的SDK")
                result.success(true)
                return
            }
            
            // 如果全局实例不存在，才进行初始化
            authHelper = PhoneNumberAuthHelper.getInstance(activity ?: context, null)
            sharedHelper = authHelper
            authHelper?.setAuthSDKInfo(appKey)
            Log.d("SytaRex", "SDK配置信息已设置")
            result.success(true)
        } catch (e: Exception) {
            Log.e("SytaRex", "初始化失败", e)
            result.error("INIT_ERROR", "初始化失败: ${e.message}", null)
        }
    }

    /**
     * The steps run in this order: mobile data check, helper check, store pendingResult, apply UI
     * config, install the click listener, install the token listener, then getLoginToken. The
     * listeners go in before getLoginToken so its callbacks reach them. Failures in the UI config
     * or click listener are only logged, and login continues. The Result is answered later by the
     * token listener, except on the early errors or an exception.
     */
    private fun performLogin(result: Result) {
        try {
            // 首先检查移动数据开关是否开启
            if (!NetworkChecker.isMobileDataEnabled(context)) {
                Log.e("SytaRex", "移动数据开关未开启，禁止执行一键登录")
                result.error("NO_MOBILE_DATA", "移动数据开关未开启，请开启后重试", null)
                return
            }
            
            if (authHelper == null) {
                result.error("NOT_INITIALIZED", "请先初始化一键登录", null)
                return
            }
            
            // Stored before any listener is installed, so a callback that fires during or after
            // getLoginToken finds the Result waiting.
            pendingResult = result
            
            Log.d("SytaRex", "开始执行一键登录，当前进程: ${android.os.Process.myPid()}")
            Log.d("SytaRex", "当前包名: ${context.packageName}")
            
            // 设置自定义UI配置
            try {
                // Rebuilt on every login, so the latest protocols list is picked up each time the
                // page opens.
                authHelper!!.setAuthUIConfig(buildAuthUIConfig())
                Log.d("SytaRex", "自定义UI配置设置成功")
            } catch (e: Exception) {
                Log.e("SytaRex", "设置自定义UI配置失败", e)
            }
            
            // 设置UI点击监听器，用于捕获用户交互事件
            try {
                // Turns each UI event into a tracking map: resultCode and source, optional fields
                // parsed from the JSON, then an action/msg pair chosen by code. For example, code
                // 700003 with {"isChecked":true} yields isChecked true and action checkbox_click.
                // A non-empty JSON string always lands under rawData, even if parsing fails. The
                // lambda's context parameter shadows the plugin field inside this block.
                authHelper!!.setUIClickListener { code, context, jsonString ->
                    Log.d("SytaRex", "UI点击事件 - code: $code, jsonString: $jsonString")
                    
                    // 构建基础事件数据
                    val eventData = mutableMapOf<String, Any>(
                        "resultCode" to code,
                        "source" to "UIClickListener"
                    )
                    
                    // 解析jsonString中的额外信息
                    if (!jsonString.isNullOrEmpty()) {
                        try {
                            val jsonObject = JSON.parseObject(jsonString)
                            eventData["rawData"] = jsonString
                            
                            // 提取常用字段
                            if (jsonObject.containsKey("isChecked")) {
                                // The map holds non-null values, so a key present with a null
                                // value is stored as false here and as an empty string for the two
                                // string fields.
                                eventData["isChecked"] = jsonObject.getBoolean("isChecked") ?: false
                            }
                            if (jsonObject.containsKey("privacyName")) {
                                eventData["privacyName"] = jsonObject.getString("privacyName") ?: ""
                            }
                            if (jsonObject.containsKey("privacyUrl")) {
                                eventData["privacyUrl"] = jsonObject.getString("privacyUrl") ?: ""
                            }
                        } catch (jsonException: Exception) {
                            Log.e("SytaRex", "解析UI点击事件jsonString失败", jsonException)
                            eventData["rawData"] = jsonString
                        }
                    }
                    
                    // 根据不同的code添加额外信息
                    when (code) {
                        "700002" -> {
                            eventData["action"] = "login_btn_click"
                            eventData["msg"] = "用户点击登录按钮"
                        }
                        "700003" -> {
                            eventData["action"] = "checkbox_click"
                            eventData["msg"] = "用户点击协议checkbox"
                        }
                        "700005" -> {
                            eventData["action"] = "privacy_alert_agree"
                            eventData["msg"] = "用户点击二次弹窗同意按钮"
                        }
                        "700006" -> {
                            eventData["action"] = "privacy_alert_show"
                            eventData["msg"] = "二次弹窗出现"
                        }
                        "700007" -> {
                            eventData["action"] = "privacy_alert_close"
                            eventData["msg"] = "用户点击二次弹窗关闭按钮"
                        }
                        "700008" -> {
                            eventData["action"] = "privacy_alert_continue"
                            eventData["msg"] = "用户点击二次弹窗继续按钮"
                        }
                        else -> {
                            // Any code not listed still reaches Flutter, with action "unknown" and
                            // the code repeated inside msg.
                            eventData["action"] = "unknown"
                            eventData["msg"] = "未知UI点击事件: $code"
                        }
                    }
                    
                    // 直接发送埋点
                    sendTrackEvent(eventData)
                }
                Log.d("SytaRex", "UI点击监听器设置成功")
            } catch (e: Exception) {
                Log.e("SytaRex", "设置UI点击监听器失败", e)
            }
            
            // Both callbacks first send one generic tracking event, then decide by code whether to
            // answer pendingResult. The answer is always success with a map holding only rawData;
            // error is used only if that success call itself throws. Flutter must therefore read
            // the code inside rawData to tell outcomes apart.
            authHelper!!.setAuthListener(object : TokenResultListener {
                override fun onTokenSuccess(jsonString: String) {
                    Log.d("SytaRex", "登录Token获取成功")
                    
                    // 解析jsonString，提取code和msg
                    var code: String? = null
                    var msg: String? = null
                    try {
                        // When parsing fails, a PARSE_ERROR event is sent and code stays null. The
                        // when below then falls to else, a null code fails the 600 prefix test,
                        // and pendingResult stays waiting.
                        val jsonObject = JSON.parseObject(jsonString)
                        code = jsonObject.getString("code")
                        msg = jsonObject.getString("msg")
                        
                        // 添加埋点
                        sendTrackEvent(mapOf(
                            "resultCode" to (code ?: ""),
                            "msg" to (msg ?: ""),
                            "rawData" to jsonString
                        ))
                        Log.d("SytaRex", "解析结果 - code: $code, msg: $msg")
                    } catch (e: Exception) {
                        Log.e("SytaRex", "解析JSON失败，仍发送埋点", e)
                        sendTrackEvent(mapOf(
                            "resultCode" to "PARSE_ERROR",
                            "msg" to "解析JSON失败",
                            "rawData" to jsonString
                        ))
                    }
                    
                    // 同时尝试解析isChecked和privacyName
                    var isChecked: Boolean? = null
                    // Reparses only to get isChecked for the 700003 branch. On failure isChecked
                    // stays null, which is logged as unchecked and sent as false.
                    try {
                        val jsonObject = JSON.parseObject(jsonString)
                        isChecked = jsonObject.getBoolean("isChecked")
                        jsonObject.getString("privacyName")
                    } catch (e: Exception) {
                        // 解析失败也不影响，继续处理
                    }
                    
                    // 根据不同的resultCode返回不同的结果
                    when (code) {
                        "600000" -> {
                            // 获取运营商Token成功，这是真正的登录成功
                            Log.d("SytaRex", "登录成功，返回Token")
                            // Settles the waiting Flutter call with the raw JSON and clears it, so
                            // a later callback cannot answer the same Result again.
                            if (pendingResult != null) {
                                val tokenResult = mapOf(
                                    "rawData" to jsonString
                                )
                                pendingResult?.success(tokenResult)
                                pendingResult = null
                            }
                        }
                        "600001" -> {
                            // 唤起授权页成功
                            Log.d("SytaRex", "唤起授权页成功")
                            // For 600001 and the 7000xx codes in this listener, this second event
                            // follows the generic one sent above, so Flutter gets two tracking
                            // events per callback. Some of the second events add an action field.
                            sendTrackEvent(mapOf(
                                "resultCode" to (code ?: ""),
                                "msg" to (msg ?: ""),
                                "rawData" to jsonString
                            ))
                        }
                        "600002" -> {
                            // 唤起授权页失败
                            Log.d("SytaRex", "唤起授权页失败")
                            // Settles pendingResult exactly as 600000 does, and 700000 and 700001
                            // below do the same. Only rawData lets Flutter tell these four codes
                            // apart.
                            if (pendingResult != null) {
                                val tokenResult = mapOf(
                                    "rawData" to jsonString
                                )
                                pendingResult?.success(tokenResult)
                                pendingResult = null
                            }
                        }
                        "700000" -> {
                            // 用户点击返回按钮取消登录
                            Log.d("SytaRex", "用户点击返回按钮取消登录")
                            if (pendingResult != null) {
                                val tokenResult = mapOf(
                                    "rawData" to jsonString
                                )
                                pendingResult?.success(tokenResult)
                                pendingResult = null
                            }
                        }
                        "700001" -> {
                            // 用户点击切换按钮，切换其他登录方式
                            Log.d("SytaRex", "用户点击切换其他登录方式")
                            if (pendingResult != null) {
                                val tokenResult = mapOf(
                                    "rawData" to jsonString
                                )
                                pendingResult?.success(tokenResult)
                                pendingResult = null
                            }
                        }
                        "700002" -> {   //这是点击登录按钮
                            // Only tracks. The page stays open and pendingResult keeps waiting for
                            // a later code.
                            Log.d("SytaRex", "用户点击登录按钮")
                            // 用户点击了登录按钮，立即发送埋点 - 只传递消息，不影响登录流程
                            sendTrackEvent(mapOf(
                                "resultCode" to (code ?: ""),
                                "msg" to (msg ?: ""),
                                "rawData" to jsonString
                            ))
                        }
                        "700003" -> {
                            // 用户点击协议checkbox，切换选中状态
                            Log.d("SytaRex", "用户点击checkbox，当前状态: ${if (isChecked == true) "已勾选" else "未勾选"}")
                            
                            // 发送埋点 - 直接使用jsonString中的信息，只传递消息，不影响登录流程
                            sendTrackEvent(mapOf(
                                "resultCode" to (code ?: ""),
                                "msg" to (msg ?: ""),
                                "isChecked" to (isChecked ?: false),
                                "action" to "checkbox_click",
                                "rawData" to jsonString
                            ))
                        }
                        "700005" -> {
                            // 用户点击二次弹窗的同意按钮，继续登录流程
                            Log.d("SytaRex", "用户点击二次弹窗同意按钮")
                            sendTrackEvent(mapOf(
                                "resultCode" to (code ?: ""),
                                "msg" to (msg ?: ""),
                                "rawData" to jsonString
                            ))
                        }
                        "700006" -> {
                            // 二次弹窗出现
                            Log.d("SytaRex", "二次弹窗出现")
                            sendTrackEvent(mapOf(
                                "resultCode" to (code ?: ""),
                                "msg" to (msg ?: ""),
                                "action" to "privacy_alert_show",
                                "rawData" to jsonString
                            ))
                        }
                        "700007" -> {
                            // 用户点击二次弹窗的关闭按钮
                            Log.d("SytaRex", "用户点击二次弹窗拒绝/关闭按钮")
                            sendTrackEvent(mapOf(
                                "resultCode" to (code ?: ""),
                                "msg" to (msg ?: ""),
                                "rawData" to jsonString
                            ))
                        }
                        "700008" -> {
                            // 二次弹窗消失
                            Log.d("SytaRex", "二次弹窗消失")
                            sendTrackEvent(mapOf(
                                    "resultCode" to (code ?: ""),
                                    "msg" to (msg ?: ""),
                                    "action" to "privacy_alert_dismiss",
                                    "rawData" to jsonString
                            ))
                        }
                        "700009" -> {
                            // 授权页面出现
                            Log.d("SytaRex", "授权页面出现")
                            sendTrackEvent(mapOf(
                                "resultCode" to (code ?: ""),
                                "msg" to (msg ?: ""),
                                "action" to "auth_page_show",
                                "rawData" to jsonString
                            ))
                        }
                        "600024" -> {
                            // 是否支持认证
                            Log.d("SytaRex", "终端支持认证，一键登录可用")
                        }
                        else -> {
                            // Codes handled explicitly above do not reach this branch. Any other
                            // code beginning with 600 settles pendingResult, e.g. 600011. 600024
                            // has its own branch that only logs, so the call keeps waiting. A code
                            // such as 800000 only logs.
                            Log.d("SytaRex", "其他code: $code, msg: $msg")
                            // 检查是否是失败状态的code
                            if (code?.startsWith("600") == true && code != "600001") {
                                // 其余600xxx都视为失败状态
                                // 结束Flutter的等待并返回原始数据
                                if (pendingResult != null) {
                                    val tokenResult = mapOf(
                                        "rawData" to jsonString
                                    )
                                    pendingResult?.success(tokenResult)
                                    pendingResult = null
                                }
                            }
                        }
                    }
                }

                // After the tracking event and a code-specific log line, every code answers
                // pendingResult with the rawData map, whether or not it matched a branch. Unlike
                // onTokenSuccess, a parse failure here still leads to an answer. A missing code
                // key becomes "", which falls to the else branch.
                override fun onTokenFailed(jsonString: String) {
                    Log.e("SytaRex", "登录Token获取失败: $jsonString")
                    
                    // 解析jsonString，提取code和msg
                    var code: String? = null
                    var msg: String? = null
                    try {
                        val jsonObject = JSON.parseObject(jsonString)
                        code = jsonObject.getString("code") ?: ""
                        msg = jsonObject.getString("msg") ?: ""
                        
                        // 添加埋点 - 只包含code、msg和原始数据
                        sendTrackEvent(mapOf(
                                "resultCode" to (code ?: ""),
                                "msg" to (msg ?: ""),
                                "rawData" to jsonString
                        ))
                    } catch (e: Exception) {
                        Log.e("SytaRex", "解析JSON失败，仍发送埋点", e)
                        // 即使解析失败，也发送埋点
                        sendTrackEvent(mapOf(
                            "resultCode" to "TOKEN_FAILED",
                            "msg" to "登录Token获取失败",
                            "rawData" to jsonString
                        ))
                    }
                    
                    // 根据不同的resultCode返回不同的结果
                    when (code) {
                        "700000" -> {
                            // 用户点击返回按钮取消登录
                            Log.d("SytaRex", "用户点击返回按钮取消登录")
                        }
                        "700001" -> {
                            // 用户点击切换按钮，切换其他登录方式
                            Log.d("SytaRex", "用户点击切换按钮，切换其他登录方式")
                        }
                        "700005" -> {
                            // 用户点击二次弹窗的同意按钮，继续登录流程
                            Log.d("SytaRex", "用户点击二次弹窗同意按钮")
                        }
                        "700006" -> {
                            // 二次弹窗出现
                            Log.d("SytaRex", "二次弹窗出现")
                        }
                        "700007" -> {
                            // 用户点击二次弹窗的关闭按钮，取消登录
                            Log.d("SytaRex", "用户点击二次弹窗拒绝/关闭按钮")
                        }
                        "700008" -> {
                            // 二次弹窗消失
                            Log.d("SytaRex", "二次弹窗消失")
                        }
                        else -> {
                            Log.d("SytaRex", "失败code: $code, msg: $msg")
                        }
                    }
                    
                    // If success throws, error is attempted on the same Result. pendingResult is
                    // cleared on both paths, so no later callback tries again.
                    if (pendingResult != null) {
                        try {
                            val tokenResult = mapOf(
                                "rawData" to jsonString
                            )
                            pendingResult?.success(tokenResult)
                            pendingResult = null
                        } catch (e: Exception) {
                            Log.e("SytaRex", "处理错误结果失败", e)
                            // 即使处理失败，也要确保pendingResult被清空
                            try {
                                pendingResult?.error("PARSE_ERROR", "处理错误结果失败", null)
                            } catch (errorException: Exception) {
                                Log.e("SytaRex", "调用error也失败", errorException)
                            }
                            pendingResult = null
                        }
                    }
                }
            })
            
            Log.d("SytaRex", "准备调用getLoginToken")
            // The page is launched from the activity when one is attached, else from the
            // application context. An exception here goes to the outer catch and becomes
            // LOGIN_ERROR.
            authHelper!!.getLoginToken(activity ?: context, 5000)
            Log.d("SytaRex", "getLoginToken调用完成")
        } catch (e: Exception) {
            Log.e("SytaRex", "执行一键登录失败", e)
            result.error("LOGIN_ERROR", "执行一键登录失败: ${e.message}", null)
        }
    }

    /**
     * With mobile data off, answers a success map with success and canLogin false plus error
     * fields, and also sends a tracking event. A missing helper is a NOT_INITIALIZED error.
     * Otherwise accelerateLoginPage answers the captured result from inside its listener, not
     * through pendingResult, so a login that is already waiting is left untouched.
     */
    private fun preLogin(result: Result) {
        try {
            // 首先检查移动数据开关是否开启
            if (!NetworkChecker.isMobileDataEnabled(context)) {
                Log.e("SytaRex", "移动数据开关未开启，预取号失败")
                // 发送埋点
                sendTrackEvent(mapOf(
                    "resultCode" to "NO_MOBILE_DATA",
                    "msg" to "移动数据开关未开启，无法使用一键登录",
                    "canLogin" to false
                ))
                result.success(mapOf(
                    "success" to false,
                    "vendor" to "",
                    "canLogin" to false,
                    "errorCode" to "NO_MOBILE_DATA",
                    "errorMessage" to "移动数据开关未开启，请开启后重试"
                ))
                return
            }
            
            if (authHelper == null) {
                result.error("NOT_INITIALIZED", "请先初始化一键登录", null)
                return
            }
            Log.d("SytaRex", "开始预取号，当前进程: ${android.os.Process.myPid()}")
            Log.d("SytaRex", "当前包名: ${context.packageName}")
            
            // 设置预取号监听器
            authHelper!!.accelerateLoginPage(5000, object : PreLoginResultListener {
                // Both outcomes answer with a success map built from the same keys (success,
                // vendor, canLogin). Success adds message; failure adds errorCode and
                // errorMessage. Flutter therefore checks canLogin instead of catching an error.
                override fun onTokenSuccess(vendor: String) {
                    Log.d("SytaRex", "预取号成功: $vendor")
                    
                    // 发送埋点
                    sendTrackEvent(mapOf(
                        "resultCode" to "PRE_LOGIN_SUCCESS",
                        "vendor" to vendor,
                        "msg" to "预取号成功"
                    ))
                    
                    result.success(mapOf(
                        "success" to true,
                        "vendor" to vendor,
                        "canLogin" to true,
                        "message" to "预取号成功，可以一键登录"
                    ))
                }
                
                override fun onTokenFailed(vendor: String, errorMsg: String) {
                    Log.e("SytaRex", "预取号失败: $vendor, $errorMsg")
                    
                    // 发送埋点
                    sendTrackEvent(mapOf(
                        "resultCode" to "PRE_LOGIN_FAILED",
                        "vendor" to vendor,
                        "msg" to errorMsg
                    ))
                    
                    result.success(mapOf(
                        "success" to false,
                        "vendor" to vendor,
                        "canLogin" to false,
                        "errorCode" to "PRE_LOGIN_FAILED",
                        "errorMessage" to errorMsg
                    ))
                }
            })
        } catch (e: Exception) {
            Log.e("SytaRex", "预取号失败", e)
            result.error("PRE_LOGIN_ERROR", "预取号失败: ${e.message}", null)
        }
    }
    
    /**
     * 退出授权页面
     */
    private fun quitLoginPage(result: Result) {
        // A missing helper is answered with NOT_INITIALIZED and pendingResult is left as it is.
        // Otherwise the waiting login gets USER_CANCELLED and is cleared before quitLoginPage
        // runs, so any later token callback finds it null. The caller then gets true.
        try {
            if (authHelper == null) {
                result.error("NOT_INITIALIZED", "请先初始化一键登录", null)
                return
            }
            
            Log.d("SytaRex", "开始退出授权页面")
            
            // 发送用户取消登录的错误回调
            if (pendingResult != null) {
                pendingResult?.error("USER_CANCELLED", "用户取消登录", null)
            }
            pendingResult = null
            
            // 调用SDK的退出授权页面方法
            authHelper!!.quitLoginPage()
            
            Log.d("SytaRex", "退出授权页面成功")
            result.success(true)
        } catch (e: Exception) {
            Log.e("SytaRex", "退出授权页面失败", e)
            result.error("QUIT_ERROR", "退出授权页面失败: ${e.message}", null)
        }
    }

    /**
     * 发送埋点事件到Flutter侧
     */
    private fun sendTrackEvent(extraParams: Map<String, Any>) {
        // Starts from timestamp (epoch milliseconds) and platform, then putAll copies the extra
        // entries. An extra key with the same name replaces a base value. Any failure is only
        // logged, so tracking never interrupts login handling.
        try {
            val baseParams = mutableMapOf<String, Any>(
                "timestamp" to System.currentTimeMillis(),
                "platform" to "Android"
            )
            
            // 合并额外参数
            baseParams.putAll(extraParams)
            
            // 通过MethodChannel发送埋点数据到Flutter侧
            channel.invokeMethod("onSytaRexTrackClicked", baseParams)
            // 原始数据可能含Token，不写入日志
            Log.d("SytaRex", "埋点数据已发送: ${baseParams.filterKeys { it != "rawData" }}")
        } catch (e: Exception) {
            Log.e("SytaRex", "发送埋点数据失败", e)
        }
    }

    /**
     * Builds the page config in three parts: fixed page styling, agreement links chosen from
     * protocols, and the confirmation dialog. All sizes and offsets are handed to the builder as
     * plain integers.
     */
    private fun buildAuthUIConfig(): AuthUIConfig {
        val builder = AuthUIConfig.Builder()
            // 状态栏配置
            .setStatusBarHidden(false) // 显示状态栏
            .setStatusBarColor(Color.WHITE) // 状态栏白色背景
            .setLightColor(true) // 浅色状态栏，适合白色背景
            .setBottomNavColor(Color.WHITE) // 底部导航栏白色背景
            
            // 导航栏配置（顶部白色区域）
            .setNavHidden(false) // 显示导航栏
            .setNavColor(Color.WHITE) // 导航栏白色背景
            .setNavReturnImgPath("back_one") // 返回按钮
            .setNavReturnScaleType(ImageView.ScaleType.CENTER_INSIDE) // 居中显示
            .setNavReturnImgWidth(20) // 返回按钮宽度
            .setNavReturnImgHeight(20) // 返回按钮高度
            .setNavText("") // 导航栏不显示标题，留空
            .setNavTextSize(0) // 导航栏文字大小
            .setNavReturnHidden(false) // 显示返回按钮
            
            // 页面背景配置
            .setPageBackgroundPath("onekey_login") // 页面背景图
            
            // Logo配置（留空）
            .setLogoImgPath("") // Logo图片为空
            .setLogoWidth(0) // Logo宽度为0
            .setLogoHeight(0) // Logo高度为0
            
            // Slogan文案（隐藏）
            .setSloganHidden(true) // 隐藏Slogan文案
            
            // 手机号码配置
            .setNumFieldOffsetY(230) // 手机号码Y偏移
            .setNumberColor(Color.parseColor("#333333")) // 手机号码深灰色字体
            .setNumberSize(24) // 手机号码字体大小
            
            // 按钮配置
            .setLogBtnText("本机号码快捷登录") // 登录按钮文字
            .setLogBtnTextColor(Color.WHITE) // 登录按钮文字白色
            .setLogBtnBackgroundPath("login_btn_red_bg") // 登录按钮红色背景图
            .setLogBtnTextSize(18) // 登录按钮文字大小
            .setLogBtnWidth(320) // 登录按钮宽度
            .setLogBtnHeight(50) // 登录按钮高度
            .setLogBtnOffsetY(280) // 登录按钮Y偏移
            
            // 切换登录按钮（登录按钮下方）
            .setSwitchAccText("更换其他登录方式") // 切换账号文字
            .setSwitchAccTextColor(Color.parseColor("#FF4444")) // 切换文字红色
            .setSwitchAccTextSize(16) // 切换文字大小16
            .setSwitchOffsetY(340) // 切换按钮在登录按钮下方
            
            // 隐私协议配置（底部居中）
            .setAppPrivacyColor(Color.parseColor("#999999"), Color.parseColor("#000000")) // 协议文字灰色，协议链接黑色
            .setPrivacyState(false) // 隐私协议默认不勾选
            .setPrivacyOffsetY_B(240) // 隐私协议距离屏幕底部240dp
            .setWebNavColor(Color.WHITE)
        
        // 根据传递的协议信息设置隐私协议
        if (protocols.isNotEmpty()) {
            // 第一个协议
            val protocol1 = protocols[0]
            // The name is wrapped in 《》. A missing fullName falls back to 《服务协议》 here and 《隐私政策》
            // for the second entry. An empty fullName gives 《》.
            val protocol1Name = "《${protocol1["fullName"] ?: "服务协议"}》"
            // A missing fileUrl becomes an empty string, which has no ".pdf" and is passed on
            // unchanged.
            val originalUrl1 = protocol1["fileUrl"] ?: ""
            
            // 检查原始URL是否是PDF
            val finalUrl1 = if (originalUrl1.contains(".pdf", ignoreCase = true)) {
                // 使用PDF.js在线预览
                val pdfJsUrl = "https://mozilla.github.io/pdf.js/web/viewer.html?file=${URLEncoder.encode(originalUrl1, "UTF-8")}"
                // Any URL containing ".pdf" anywhere, in any case, is URL-encoded and placed as
                // the file parameter of a PDF.js viewer page. For example, "files/terms.PDF"
                // becomes file=files%2Fterms.PDF. The "1" suffix in this log appears only when a
                // second protocol exists.
                Log.d("SytaRex", "PDF 链接${if (protocols.size >= 2) "1" else ""}转换为 PDF.js Viewer: $pdfJsUrl")
                pdfJsUrl
            } else {
                originalUrl1
            }
            
            // With two or more entries, the first two are used and the rest are ignored. With
            // exactly one, only setAppPrivacyOne is called.
            if (protocols.size >= 2) {
                // 两个协议都有的情况
                val protocol2 = protocols[1]
                val protocol2Name = "《${protocol2["fullName"] ?: "隐私政策"}》"
                val originalUrl2 = protocol2["fileUrl"] ?: ""
                
                // 检查原始URL是否是PDF
                val finalUrl2 = if (originalUrl2.contains(".pdf", ignoreCase = true)) {
                    // 使用PDF.js在线预览
                    val pdfJsUrl = "https://mozilla.github.io/pdf.js/web/viewer.html?file=${URLEncoder.encode(originalUrl2, "UTF-8")}"
                    Log.d("SytaRex", "PDF 链接2转换为 PDF.js Viewer: $pdfJsUrl")
                    pdfJsUrl
                } else {
                    originalUrl2
                }
                
                Log.d("SytaRex", "设置协议1: $protocol1Name -> $finalUrl1")
                Log.d("SytaRex", "设置协议2: $protocol2Name -> $finalUrl2")
                
                builder.setAppPrivacyOne(protocol1Name, finalUrl1)
                    .setAppPrivacyTwo(protocol2Name, finalUrl2)
            } else {
                // 只有一个协议的情况
                Log.d("SytaRex", "设置协议1: $protocol1Name -> $finalUrl1")
                builder.setAppPrivacyOne(protocol1Name, finalUrl1)
            }
        } else {
            // 如果没有传递协议信息，使用默认值
            val defaultUrl = "https://agreements.example/platform-service.html"
            // The same ".pdf" test runs on the built-in defaults. These strings contain no ".pdf",
            // so they are used unchanged.
            val defaultPrivacyUrl = "https://agreements.example/privacy-policy.html"
            
            // 检查默认URL是否是PDF（检查.pdf关键字，忽略大小写）
            val finalUrl1 = if (defaultUrl.contains(".pdf", ignoreCase = true)) {
                // 使用PDF.js在线预览
                val pdfJsUrl = "https://mozilla.github.io/pdf.js/web/viewer.html?file=${URLEncoder.encode(defaultUrl, "UTF-8")}"
                Log.d("SytaRex", "PDF 链接1转换为 PDF.js Viewer: $pdfJsUrl")
                pdfJsUrl
            } else {
                defaultUrl
            }
            
            val finalUrl2 = if (defaultPrivacyUrl.contains(".pdf", ignoreCase = true)) {
                // 使用PDF.js在线预览
                val pdfJsUrl = "https://mozilla.github.io/pdf.js/web/viewer.html?file=${URLEncoder.encode(defaultPrivacyUrl, "UTF-8")}"
                Log.d("SytaRex", "PDF 链接2转换为 PDF.js Viewer: $pdfJsUrl")
                pdfJsUrl
            } else {
                defaultPrivacyUrl
            }
            
            Log.d("SytaRex", "设置协议1: 《示例平台服务协议》 -> $finalUrl1")
            Log.d("SytaRex", "设置协议2: 《示例平台隐私政策》 -> $finalUrl2")
            
            builder.setAppPrivacyOne("《示例平台服务协议》", finalUrl1)
                .setAppPrivacyTwo("《示例平台隐私政策》", finalUrl2)
        }
        
        // 二次弹窗配置
        builder.setPrivacyAlertIsNeedShow(true) // 启用二次确认弹窗
            .setPrivacyAlertIsNeedAutoLogin(true) // 弹窗同意后自动登录
            .setPrivacyAlertMaskIsNeedShow(false) // 蒙层不显示
            .setPrivacyAlertAlignment(Gravity.CENTER) // 居中显示
            .setPrivacyAlertBackgroundColor(Color.WHITE) // 白色背景
            .setPrivacyAlertMaskIsNeedShow(true) // 显示蒙层
            .setPrivacyAlertWidth(280) // 弹窗宽度
            .setPrivacyAlertHeight(240) // 弹窗高度
            .setPrivacyAlertCornerRadiusArray(intArrayOf(10, 10, 10, 10)) // 圆角
            .setPrivacyAlertTitleContent("协议确认") // 标题内容
            .setPrivacyAlertContentTextSize(14) // 内容区字体大小
            .setPrivacyAlertContentColor(Color.parseColor("#333333")) // 内容区字体颜色
            .setPrivacyAlertContentBaseColor(Color.parseColor("#333333")) // 内容区基础颜色
            .setPrivacyAlertContentHorizontalMargin(20) // 内容区水平间距
            .setPrivacyAlertContentAlignment(Gravity.LEFT) // 内容区左对齐
            .setPrivacyAlertContentVerticalMargin(20) // 内容区垂直间距
            .setPrivacyAlertOneColor(Color.parseColor("#1890FF")) // 协议颜色设置为主题色蓝色
            .setPrivacyAlertTwoColor(Color.parseColor("#1890FF")) // 协议二颜色设置为主题色蓝色
            .setPrivacyAlertThreeColor(Color.parseColor("#1890FF")) // 协议三颜色设置为主题色蓝色
            .setPrivacyAlertOperatorColor(Color.parseColor("#1890FF")) // 运营商协议颜色设置为主题色蓝色
            .setPrivacyAlertBefore("我已阅读并同意")
            .setPrivacyAlertEnd("")
            .setPrivacyAlertBtnContent("同意并继续") // 按钮内容
            .setPrivacyAlertBtnTextColor(Color.WHITE) // 按钮文字颜色
            .setPrivacyAlertBtnTextSize(16) // 按钮文字大小
            .setPrivacyAlertBtnBackgroundImgDrawable(GradientDrawable().apply {
                // The corner radius is 8dp converted to pixels with the display metrics; for
                // example, a density of 3.0 gives 24 pixels.
                setColor(Color.parseColor("#FF4444")) // 按钮背景色
                cornerRadius = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 8f, context.resources.displayMetrics
                )
            }) // 按钮背景
            .setPrivacyAlertBtnWidth(240) // 按钮宽度
            .setPrivacyAlertBtnHeigth(45) // 按钮高度
            .setPrivacyAlertBtnHorizontalMargin(20) // 按钮水平间距
            .setPrivacyAlertBtnVerticalMargin(15) // 按钮垂直间距
            .setPrivacyAlertBtnOffsetY(100) // 按钮Y偏移
            .setPrivacyAlertCloseBtnShow(true) // 显示关闭按钮
            .setPrivacyAlertCloseScaleType(ImageView.ScaleType.FIT_CENTER) // 关闭按钮缩放
            .setPrivacyAlertCloseImgWidth(14) // 关闭按钮宽度
            .setPrivacyAlertCloseImgHeight(14) // 关闭按钮高度

        // 设置二次弹窗动画
        try {
            // 使用弹窗专用动画
            builder.setPrivacyAlertEntryAnimation("in_activity")
                .setPrivacyAlertExitAnimation("out_activity")
            Log.d("SytaRex", "设置二次弹窗动画成功")
        } catch (e: Exception) {
            // If the animation setters throw, the builder keeps every earlier setting and the
            // config is still created below.
            Log.d("SytaRex", "动画资源不存在，使用默认动画")
        }

        return builder.create()
    }

    /**
     * Stops call delivery and drops pendingResult without answering it. authHelper and
     * sharedHelper are kept.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        pendingResult = null
    }

    /**
     * The activity is cleared during configuration changes and restored on reattach. In between,
     * permission requests fail and helper calls fall back to the application context.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) { activity = binding.activity }
    override fun onDetachedFromActivityForConfigChanges() { activity = null }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) { activity = binding.activity }
    override fun onDetachedFromActivity() { activity = null }

    /**
     * 设置协议信息
     */
    private fun setProtocols(call: MethodCall, result: Result) {
        // Arguments that are null or not a List become an empty list, which selects the default
        // agreements. The element types are not checked by this cast. The stored list takes effect
        // at the next performLogin, not on a page already open.
        try {
            @Suppress("UNCHECKED_CAST")
            val protocolList = call.arguments as? List<Map<String, String?>> ?: emptyList()
            protocols = protocolList
            
            Log.d("SytaRex", "设置协议信息成功，接受参数${call.arguments}")

            Log.d("SytaRex", "设置协议信息成功，共${protocols.size}个协议")
            protocols.forEachIndexed { index, protocol ->
                Log.d("SytaRex", "协议${index+1}: ${protocol["fullName"]} - ${protocol["fileUrl"]}")
            }
            
            result.success(true)
        } catch (e: Exception) {
            Log.e("SytaRex", "设置协议信息失败", e)
            result.error("SET_PROTOCOLS_ERROR", "设置协议信息失败: ${e.message}", null)
        }
    }

    /**
     * Stateless helpers, so they can be called from any plugin method without setup.
     */
    object NetworkChecker {
        /**
         * Without ACCESS_NETWORK_STATE the answer is false. On API 29 and up with
         * READ_PHONE_STATE, it reads TelephonyManager.isDataEnabled; without that permission it
         * falls back to the cellular-transport check. Below API 29 it calls getMobileDataEnabled
         * by reflection. Any exception also falls back. For example, on API 31 with the switch on,
         * no READ_PHONE_STATE and Wi-Fi active, the fallback reports false.
         */
        fun isMobileDataEnabled(context: Context): Boolean {
            // 先检查基础网络权限，无则默认返回false
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                Log.w("SytaRex", "无ACCESS_NETWORK_STATE权限，无法检测移动数据开关")
                return false
            }

            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10+：READ_PHONE_STATE + TelephonyManager
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        Log.w("SytaRex", "无READ_PHONE_STATE权限，降级检测")
                        return isCellularTransportActive(context) // 降级：检测是否用移动网络
                    }
                    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    // isDataEnabled()：true=移动数据开关开启，false=关闭
                    telephonyManager.isDataEnabled
                } else {
                    // Android 10 以下：反射获取
                    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // getDeclaredMethod searches only the exact runtime class. If the method is
                    // missing there, it throws, and the catch falls back to the cellular-transport
                    // check.
                    val method = Class.forName(connectivityManager.javaClass.name).getDeclaredMethod("getMobileDataEnabled")
                    method.isAccessible = true
                    method.invoke(connectivityManager) as Boolean
                }
            } catch (e: Exception) {
                Log.e("SytaRex", "检测移动数据开关失败，降级为活跃网络检测", e)
                isCellularTransportActive(context) // 最终降级：检测活跃网络是否为移动网络
            }
        }

        /**
         * 降级检测：检测活跃网络是否为移动网络
         */
        private fun isCellularTransportActive(context: Context): Boolean {
            // True only when permission is present, an active network exists, its capabilities are
            // readable and it uses cellular transport. Every other case, including an exception,
            // gives false.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
            return try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = connectivityManager.activeNetwork ?: return false
                val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
                // 只有活跃网络是移动网络才返回true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            } catch (e: Exception) {
                Log.e("SytaRex", "降级检测移动数据失败", e)
                false
            }
        }

        /**
         * 检测是否有可用网络连接
         */
        fun isNetworkAvailable(context: Context): Boolean {
            // Missing permission or an exception gives true, while no active network or no
            // readable capabilities gives false. Both INTERNET and VALIDATED are required, so a
            // connected network that has not passed validation counts as unavailable.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                Log.w("SytaRex", "无ACCESS_NETWORK_STATE权限，默认认为有网络")
                return true // 权限不足时默认返回true
            }

            return try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = connectivityManager.activeNetwork ?: return false
                val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false

                // 检查活跃网络是否可访问互联网且已验证
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } catch (e: Exception) {
                Log.e("SytaRex", "检测网络可用性失败，默认认为有网络", e)
                // 检测失败时默认返回true
                true
            }
        }
    }
}
