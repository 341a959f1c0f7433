/*
 * Checks the SDK's web extras: the server-chosen pop-up dialog with its links, close button and
 * don't-show-again box, the signed quest event, and the special button's redirect page. setUp
 * points HttpClient at a local GameServer for "game1" and signs in player 1001. Requests are
 * answered on server threads. So tests call waitFor to run the main looper until a dialog or
 * server record shows up, and settle to give a request that must not happen time to show anyway.
 */
package com.torrora.android.sdk

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ImageButton
import com.torrora.android.sdk.data.SDKDataManager
import com.torrora.android.sdk.dialog.FullScreenWebViewActivity
import com.torrora.android.sdk.dialog.WebPopupDialog
import com.torrora.android.sdk.extend.ExtendImpl
import com.torrora.android.sdk.http.HttpClient
import com.torrora.android.sdk.user.activity.WebViewActivity
import com.torrora.android.sdk.utils.ActivityUtils
import com.torrora.android.sdk.utils.SdkLogger
import gameserver.GameServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = GameServer("game1")
    private val data = SDKDataManager.getInstance()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        HttpClient.origin = server.origin
        SdkImpl.getInstance().init(app)
        data.userData = SDKDataManager.UserData("1001")
        data.productCode = "game1"
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Asks for a pop-up, by default with scene=lobby, and waits for the dialog; the cast fails if
     * the newest dialog is of another type.
     */
    private fun popup(extra: MutableMap<String, String>? = mutableMapOf("scene" to "lobby")): WebPopupDialog? {
        ExtendImpl.showWebPopupDialog(activity, extra)
        waitFor { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog() as WebPopupDialog
    }

    private fun loadedUrl(webView: WebView) = shadowOf(webView).lastLoadedUrl

    /**
     * nextStartedActivity removes the intent it returns, so two calls read two successive starts;
     * the intent's class is asserted before its "url" extra is returned.
     */
    private fun startedUrl(from: Activity, activityClass: Class<*>): String {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(activityClass.name, intent.component!!.className)
        return intent.getStringExtra("url")!!
    }

    @Test
    fun popupShowsTheDialogOnTheUrlTheServerSent() {
        val dialog = popup()!!
        assertTrue(dialog.isShowing)
        val webView = dialog.findViewById<WebView>(R.id.web_view)
        // The URL the server sent, with the extra map's pairs and android_api appended as a query.
        assertEquals("https://api-gtw.example/h5/popup?scene=lobby&android_api=35", loadedUrl(webView))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
    }

    @Test
    fun invisibleBackgroundPopupOpensFullScreen() {
        // This style never opens a dialog; it starts FullScreenWebViewActivity, and the extra map
        // shows up in that activity's URL.
        ExtendImpl.showWebPopupDialog(activity, mutableMapOf("style" to "invisible-background"))
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertTrue(startedUrl(activity, FullScreenWebViewActivity::class.java).contains("style=invisible-background"))
        assertNull(ShadowDialog.getLatestDialog())
    }

    /**
     * Covers five refusals: no player, a wrong product code, an unreachable server, and two calls
     * whose answers can only be handled after the activity is finished. Nothing runs the looper
     * between the calls, so even the valid request at the fourth call meets a finished activity.
     */
    @Test
    fun noPopupWithoutPlayerForFinishedActivityRefusedOrFailedRequest() {
        data.userData = null
        ExtendImpl.showWebPopupDialog(activity, null)
        data.userData = SDKDataManager.UserData("1001")
        data.productCode = "other"
        ExtendImpl.showWebPopupDialog(activity, null)
        data.productCode = "game1"
        // Nothing listens on port 1 of the loopback address, so the request fails.
        HttpClient.origin = "http://127.0.0.1:1"
        ExtendImpl.showWebPopupDialog(activity, null)
        HttpClient.origin = server.origin
        ExtendImpl.showWebPopupDialog(activity, null)
        activity.finish()
        ExtendImpl.showWebPopupDialog(activity, null)
        settle()
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun openWebviewLinkOpensTheRedirectPageWithTheExtraParams() {
        val dialog = popup()!!
        val webView = dialog.findViewById<WebView>(R.id.web_view)
        // An open-webview link returns true, which keeps the WebView from loading it; instead the
        // dialog closes and WebViewActivity starts on a redirect URL.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://h5/open-webview?redirectType=vip"))
        assertFalse(dialog.isShowing)
        val url = startedUrl(activity, WebViewActivity::class.java)
        // The link's redirectType comes before accountID and serverID, which are empty here; the
        // pop-up's own extras, scene and android_api, are appended after them.
        assertTrue(url, url.contains("&userID=1001&token=") && url.endsWith("&redirectType=vip&accountID=&serverID=&scene=lobby&android_api=35"))

        // A dialog opened with no extras, on a link with no redirectType, falls back to "reward".
        val other = WebPopupDialog(activity, "https://h5/page").apply { show() }
        val otherView = other.findViewById<WebView>(R.id.web_view)
        shadowOf(otherView).webViewClient.shouldOverrideUrlLoading(otherView, "https://h5/open-webview")
        assertTrue(startedUrl(activity, WebViewActivity::class.java).contains("&redirectType=reward&"))
    }

    @Test
    fun closeLinkAndCloseButtonDismissOtherLinksLoad() {
        val dialog = WebPopupDialog(activity, "https://h5/page").apply { show() }
        val webView = dialog.findViewById<WebView>(R.id.web_view)
        assertEquals("https://h5/page", loadedUrl(webView))
        // Any other link returns false, so the WebView loads it itself and the dialog stays open.
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://h5/next"))
        assertTrue(dialog.isShowing)
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://h5/close-webview"))
        assertFalse(dialog.isShowing)

        val second = WebPopupDialog(activity, "https://h5/page").apply { show() }
        second.findViewById<ImageButton>(R.id.ib_close).performClick()
        assertFalse(second.isShowing)
    }

    @Test
    fun dontShowAgainBoxStoresItsState() {
        val dialog = WebPopupDialog(activity, "https://h5/page").apply { show() }
        // Each click on the box flips the stored flag; the second assertion reads with a default
        // of true, which proves false was written and the key was not just missing.
        val prefs = app.getSharedPreferences(ActivityUtils.PREFS, Context.MODE_PRIVATE)
        dialog.findViewById<CheckBox>(R.id.checkbox).performClick()
        assertTrue(prefs.getBoolean(ActivityUtils.DONT_SHOW_AGAIN, false))
        dialog.findViewById<CheckBox>(R.id.checkbox).performClick()
        assertFalse(prefs.getBoolean(ActivityUtils.DONT_SHOW_AGAIN, true))
    }

    @Test
    fun questEventReachesTheServerSigned() {
        ExtendImpl.reportQuestEvent("level_up", 5)
        waitFor { server.questEvents.isNotEmpty() }
        val event = server.questEvents[0]
        // The server receives the player id as a number inside userData, and the name and value
        // inside eventData.
        assertEquals(1001L, event.getJSONObject("userData").getLong("uid"))
        assertEquals("level_up 5", "${event.getJSONObject("eventData")["name"]} ${event.getJSONObject("eventData")["value"]}")

        // Without a player no event is sent, so after settling the server still holds only the
        // first one.
        data.userData = null
        ExtendImpl.reportQuestEvent("level_up", 6)
        settle()
        assertEquals(1, server.questEvents.size)
    }

    @Test
    fun specialButtonOpensTheSignedRedirectPageForAPlayerOnly() {
        ExtendImpl.openSpecialButton(activity, "acc", "s1", "vip", mapOf("k" to "v"))
        // Only peeked, so the intent is still there for startedUrl below and can then build the
        // page.
        val intent = shadowOf(activity).peekNextStartedActivity()
        val url = startedUrl(activity, WebViewActivity::class.java)
        // ts is made at call time, so it is read back from the URL; the token is SdkLogger.sign
        // over "userId=1001&ts=<ts>&game1".
        val ts = Uri.parse(url).getQueryParameter("ts")
        assertEquals(
            "https://api-gtw.example/account/v1/public/user-center/redirect?productCode=game1&ts=$ts&userID=1001" +
                "&token=${SdkLogger.sign("userId=1001&ts=$ts&game1")}&redirectType=vip&accountID=acc&serverID=s1&k=v", url
        )
        val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // The page's WebView is the first child of its content view and loads exactly the redirect
        // URL.
        assertEquals(url, loadedUrl(page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView))

        // A blank user id counts as no player, just as null does, so neither call starts anything.
        data.userData = SDKDataManager.UserData(" ")
        ExtendImpl.openSpecialButton(activity, "acc", "s1", "vip", null)
        data.userData = null
        ExtendImpl.openSpecialButton(activity, "acc", "s1", "vip", null)
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }
}
