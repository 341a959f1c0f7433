/*
 * Signs request text for the server and writes SDK events to the Android log at info level.
 */
package com.torrora.android.sdk.utils

import android.util.Log
import java.security.MessageDigest

object SdkLogger {
    // MD5 of the text in lower-case hex, the sign the server checks.
    fun sign(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    fun log(event: String, message: String) {
        Log.i("QGSdkLogger", "$event: $message")
    }
}
