/*
 * Small activity and preference helpers shared by the SDK's screens.
 */
package com.torrora.android.sdk.utils

import android.app.Activity
import android.content.Context

object ActivityUtils {
    const val PREFS = "qg_sdk"
    const val DONT_SHOW_AGAIN = "dont_show_again"

    // A finishing or destroyed activity can no longer show a dialog or start another activity.
    fun isInvalid(activity: Activity): Boolean = activity.isFinishing || activity.isDestroyed

    fun setDontShowAgain(context: Context, dontShowAgain: Boolean) {
        // Saved with apply, so the write finishes in the background, in the PREFS file under
        // DONT_SHOW_AGAIN.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(DONT_SHOW_AGAIN, dontShowAgain).apply()
    }
}
