/*
 * Process-wide slot for the game's subscription callback. Reading sdkCallback before the game
 * assigns it throws, since it is lateinit.
 */
package com.torrora.android.sdk.manager

/**
 * The game's callbacks that are not tied to one call, set by the game.
 */
class CallbackRegistry private constructor() {
    lateinit var sdkCallback: SdkCallback

    interface SdkCallback {
        fun onGooglePlaySub(productId: String, qkOrderNo: String?, autoRenewing: Boolean, success: Boolean)
    }

    companion object {
        val instance = CallbackRegistry()
    }
}
