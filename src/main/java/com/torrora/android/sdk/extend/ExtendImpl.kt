/*
 * Builds signed requests to a gateway for three features: a web popup, quest event reports and a
 * user-center redirect page. Each reads the user's uid and product code from SDKDataManager, takes
 * a Unix timestamp in seconds, and signs a string containing both with SdkLogger.sign. The popup
 * request is a GET whose JSON reply WebPopupCallback turns into a full-screen activity or a
 * dialog. Quest events are POSTed as JSON and the reply is only logged, while the redirect URL is
 * opened directly in WebViewActivity.
 */
package com.torrora.android.sdk.extend

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.torrora.android.sdk.data.SDKDataManager
import com.torrora.android.sdk.dialog.FullScreenWebViewActivity
import com.torrora.android.sdk.dialog.WebPopupDialog
import com.torrora.android.sdk.http.HttpClient
import com.torrora.android.sdk.http.RequestCallback
import com.torrora.android.sdk.http.RequestError
import com.torrora.android.sdk.user.activity.WebViewActivity
import com.torrora.android.sdk.utils.ActivityUtils
import com.torrora.android.sdk.utils.SdkLogger
import org.json.JSONException
import org.json.JSONObject

object ExtendImpl {
    var isPopupEnabled = false
    var isRedirectEnabled = false
    var isEnabled = true
    /**
     * Holds the last non-null extra map given to showWebPopupDialog. It is the same map object, so
     * the android_api entry added afterwards is visible here too.
     */
    var extraParams: Map<String, String> = HashMap()
        private set

    fun showWebPopupDialog(activity: Activity, extra: MutableMap<String, String>?) {
        // Returning here when there is no user is what keeps the userData!! below from throwing.
        if (SDKDataManager.getInstance().userData == null) return
        if (ActivityUtils.isInvalid(activity)) return
        val userId = SDKDataManager.getInstance().userData!!.uid
        val productCode = SDKDataManager.getInstance().productCode
        // The same seconds value goes into both the signed string and the URL path, so the two
        // must come from this one variable.
        val ts = "${System.currentTimeMillis() / 1000}"
        val sign = SdkLogger.sign("userId=${userId}&ts=${ts}&${productCode}")
        var params = ""
        if (extra != null) {
            extraParams = extra
            // This entry is always added, so a non-null extra always yields a query string. Its
            // order follows the map's iteration order. For example, a LinkedHashMap {a="x y"} on
            // API 34 gives "?a=x%20y&android_api=34".
            extra["android_api"] = Build.VERSION.SDK_INT.toString()
            params = if (extra.isNotEmpty()) {
                var paramsStr = "?"
                for (param in extra.entries) {
                    paramsStr = "${paramsStr}${Uri.encode(param.key)}=${Uri.encode(param.value ?: "")}&";
                }
                // Drops the trailing '&' left by the loop.
                paramsStr.substring(0, paramsStr.length - 1)
            } else ""
        }
        val url =
            "https://api-gtw.example/account/v1/public/games/popup/${userId}/${ts}/${productCode}/${sign}${params}"
        Log.d("QGExtendImpl","showWebPopupDialog $url" )
        HttpClient.get(url, WebPopupCallback(activity))
    }

    /**
     * JSONObject.put throws JSONException, for example when value is a NaN or infinite number, and
     * the exception propagates to the caller.
     */
    @Throws(JSONException::class)
    fun reportQuestEvent(eventCode: String, value: Any) {
        if (SDKDataManager.getInstance().userData == null) return
        val userId = SDKDataManager.getInstance().userData!!.uid
        val productCode = SDKDataManager.getInstance().productCode
        val ts = System.currentTimeMillis() / 1000
        // Here ts is a Long, but it renders as the same digits in the signed string and in the
        // body's "ts" field.
        val sign = SdkLogger.sign("eventCode=${eventCode}&ts=${ts}&uid=${userId}&${productCode}")
        val json = JSONObject()
        json.put("productCode", productCode)
        val userData = JSONObject()
        // toLong throws NumberFormatException if the uid is not numeric.
        userData.put("uid", userId.toLong())
        json.put("userData", userData)
        val eventData = JSONObject()
        eventData.put("name", eventCode)
        eventData.put("value", value)
        json.put("eventData", eventData)
        json.put("ts", ts)
        json.put("sign", sign)
        HttpClient.post(
            "https://api-gtw.example/quest/v1/public/quest/event",
            json, ReportQuestCallback()
        )
    }

    fun openSpecialButton(
        context: Context,
        accountId: String?,
        serverId: String?,
        redirectType: String,
        map: Map<String, String>?
    ) {
        // isGuest also rejects a blank uid, and that check guards the userData!! on the next line.
        if (LoginStateChecker.isGuest()) return
        val userId = SDKDataManager.getInstance().userData!!.uid
        val productCode = SDKDataManager.getInstance().productCode
        val ts = "${System.currentTimeMillis() / 1000}"

        val sign = SdkLogger.sign("userId=${userId}&ts=${ts}&${productCode}")
        // The map is appended to a URL that already has a query, so the string starts with '&'.
        // For example, {k="v"} becomes "&k=v".
        val params = if (map == null) "" else {
            if (map.isNotEmpty()) {
                var paramsStr = "&"
                for (param in map.entries) {
                    paramsStr = "$paramsStr${Uri.encode(param.key)}=${Uri.encode(param.value ?: "")}&"
                }
                paramsStr.substring(0, paramsStr.length - 1)
            } else {
                ""
            }
        }
        val url =
            "https://api-gtw.example/account/v1/public/user-center/redirect?productCode=${productCode}&ts=${ts}&userID=${userId}&token=$sign&redirectType=${Uri.encode(redirectType)}&accountID=${Uri.encode(accountId
                ?: "")}&serverID=${Uri.encode(serverId ?: "")}${params}"
        Log.d("QGExtendImpl","openSpecialButton url $url" )
        WebViewActivity.start(context, url)
    }

    /**
     * getQueryParameter returns the decoded value. "...?redirectType=shop" gives "shop", and a URL
     * without that parameter falls back to "reward".
     */
    fun getRedirectType(url: String): String {
        val queryType = Uri.parse(url).getQueryParameter("redirectType")
        return queryType ?: "reward";
    }

    class WebPopupCallback(private val activity: Activity) : RequestCallback<JSONObject> {
        override fun onSuccess(result: JSONObject) {
            Log.d("QGExtendImpl","showWebPopupDialog $result" )
            // Only success=true with a non-empty data URL shows anything; URLs containing
            // "invisible-background" open full screen, others a dialog while the activity is open.
            if (result.optBoolean("success")) {
                val url = result.optString("data")
                if (!TextUtils.isEmpty(url)) {
                    if (url.contains("invisible-background")) {
                        FullScreenWebViewActivity.start(activity, url)
                    } else if (!ActivityUtils.isInvalid(activity)) {
                        WebPopupDialog(activity, url).show()
                    }
                }
            }
        }

        override fun onFailed(error: RequestError) {
            Log.w("QGExtendImpl","showWebPopupDialog error ${error.message}" )
        }

    }

    /**
     * Replies and failures are only logged; nothing is retried or reported back to the caller of
     * reportQuestEvent.
     */
    class ReportQuestCallback : RequestCallback<String> {

        override fun onSuccess(result: String) {
            Log.d("QGExtendImpl","reportQuest onSuccess ${result}" )
        }

        override fun onFailed(error: RequestError) {
            Log.w("QGExtendImpl","reportQuest onFailed ${error.message}" )
        }

    }
}
