/*
 * Opens one page in a WebView that fills the activity, with JavaScript and DOM storage on. The URL
 * travels as the EXTRA_URL intent extra, and subclasses reuse the start path by passing their own
 * class.
 */
package com.torrora.android.sdk.user.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the page at the URL it was started with.
 */
open class WebViewActivity : Activity() {
    protected lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // With a client set, links the page follows load inside this WebView instead of leaving
        // the app.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra(EXTRA_URL) ?: "")
    }

    companion object {
        const val EXTRA_URL = "url"

        fun start(context: Context, url: String) = start(context, url, WebViewActivity::class.java)

        internal fun start(context: Context, url: String, activityClass: Class<out WebViewActivity>) {
            val intent = Intent(context, activityClass).putExtra(EXTRA_URL, url)
            // Starting an activity from a context that is not an activity requires a new task.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
