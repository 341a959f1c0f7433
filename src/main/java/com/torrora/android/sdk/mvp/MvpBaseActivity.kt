/*
 * Subclasses must not use presenter before super.onCreate has run, as it is unset until then. At
 * most one progress dialog is shown at a time, and toasts are short.
 */
package com.torrora.android.sdk.mvp

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import android.widget.Toast
import com.torrora.android.sdk.billing.presenter.BillingPresenter

/**
 * An activity with its presenter (made by createPresenter in onCreate), a loading
 * dialog and toasts.
 */
abstract class MvpBaseActivity<P : Any> : Activity() {
    protected lateinit var presenter: P
    private var loading: ProgressDialog? = null

    protected abstract fun createPresenter(): P

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = createPresenter()
    }

    fun showLoading(msg: String) {
        // Dismisses any dialog already showing, so a second call replaces it instead of stacking
        // another.
        hideLoading()
        loading = ProgressDialog(this).apply {
            setMessage(msg)
            // Backing out of the loading dialog backs out of the payment.
            setOnCancelListener { (this@MvpBaseActivity as? BillingPresenter.BillingView)?.onBillingCancelled() }
            show()
        }
    }

    fun hideLoading() {
        loading?.dismiss()
        loading = null
    }

    fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        // Dismissed before the activity goes, so no dialog outlives its window.
        hideLoading()
        super.onDestroy()
    }
}
