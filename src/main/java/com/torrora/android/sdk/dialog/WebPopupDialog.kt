package com.torrora.android.sdk.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.ImageButton
import com.torrora.android.sdk.R
import com.torrora.android.sdk.extend.ExtendImpl
import com.torrora.android.sdk.utils.ActivityUtils
import java.lang.ref.WeakReference

/**
 * WebView popup dialog that loads the given URL
 */
class WebPopupDialog(private val activity: Activity, private var url: String) :
    Dialog(activity, R.style.DialogTransparentStyle) { // Use the transparent style

    private var webView: WebView? = null
    private var checkBox: CheckBox? = null
    private var closeButton: ImageButton? = null

    private fun initViews() {
        webView = findViewById(R.id.web_view)
        checkBox = findViewById(R.id.checkbox)
        closeButton = findViewById(R.id.ib_close)

        // Settings and the client are applied before loadUrl at the end of initViews, so the first
        // load uses them.
        configureWebView()

        // Set close button click listener
        closeButton?.setOnClickListener {
            dismiss() // Close the dialog when X button is clicked
        }

        // Handle "Don't show again" checkbox changes
        checkBox?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // If checked, call setDontShowAgain(true)
                ActivityUtils.setDontShowAgain(context, true)
            } else {
                // If unchecked, call setDontShowAgain(false)
                ActivityUtils.setDontShowAgain(context, false)
            }
        }

        // Load the URL in the WebView
        webView?.loadUrl(url)
    }

    private fun configureWebView() {
        val webSettings: WebSettings? = webView?.settings
        webSettings?.javaScriptEnabled = true // Enable JavaScript

        // cache mode
        webSettings?.cacheMode = WebSettings.LOAD_NO_CACHE
        // enable DOM Storage API
        webSettings?.domStorageEnabled = true
        // enable images
        webSettings?.loadsImagesAutomatically = true
        // disable overview mode
        webSettings?.setLoadWithOverviewMode(false)
        webSettings?.setUseWideViewPort(false)
        // mixedContentMode exists only from Lollipop; older devices keep the WebView default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        // enable network image
        webSettings?.blockNetworkImage = false
        // These two setters are only called on Jelly Bean and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings?.allowFileAccessFromFileURLs = false
            webSettings?.allowUniversalAccessFromFileURLs = false
        }
        webView?.webViewClient = PopupWebViewClient(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qg_dialog_web_popup) // Set the layout for the dialog
        // Must follow setContentView, since findViewById finds nothing before the layout is set. A
        // missing view id leaves its field null and its setup skipped.
        initViews()
    }

    // Custom WebViewClient to handle interception of specific URLs
    private inner class PopupWebViewClient(activity: Activity) : WebViewClient() {
        private val activityRef: WeakReference<Activity> = WeakReference(activity)

        /**
         * Substring match, so the marker may appear anywhere in the URL, query included. Both
         * markers consume the navigation and dismiss the popup.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            var handled = true
            // Check if URL contains "open-webview" and return true
            if (url.contains("open-webview")) {
                // If the activity has already been collected, the button action is skipped but the
                // dialog is still dismissed.
                val currentActivity: Activity? = activityRef.get()
                if (currentActivity != null) {
                    ExtendImpl.openSpecialButton(
                        currentActivity,
                        "",
                        "",
                        ExtendImpl.getRedirectType(url),
                        ExtendImpl.extraParams
                    )
                }
                // Close the popup dialog
                dismiss()
            } else if (url.contains("close-webview")) {
                // Check if URL contains "close-webview" and close the dialog
                dismiss()
            } else {
                // Any other URL gets the base behavior, which lets the WebView load it itself.
                handled = super.shouldOverrideUrlLoading(view, url)
            }
            return handled
        }
    }
}
