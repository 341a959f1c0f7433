package com.torrora.android.sdk.extend

import com.torrora.android.sdk.data.SDKDataManager

object LoginStateChecker {

    // True when there is no user data or the user id is blank.
    fun isGuest(): Boolean {
        // isBlank also treats empty and whitespace-only ids as guest.
        return SDKDataManager.getInstance().userData == null || SDKDataManager.getInstance().userData!!.uid.isBlank()
    }
}
