/*
 * Reuses WebViewActivity's page and start path, and only clears the web view's background.
 */
package com.torrora.android.sdk.dialog

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import com.torrora.android.sdk.user.activity.WebViewActivity

/**
 * A full-screen, see-through page over the game, for pop-ups with an invisible background.
 */
class FullScreenWebViewActivity : WebViewActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate because that is where webView is created; any earlier, it
        // would still be uninitialized.
        webView.setBackgroundColor(Color.TRANSPARENT)
    }

    companion object {
        fun start(activity: Activity, url: String) = start(activity, url, FullScreenWebViewActivity::class.java)
    }
}
