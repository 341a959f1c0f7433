/*
 * Carries a failure to onFailed, and message is only another name for errorMessage. OrderManager
 * also gives errorId 0 when an answer is not JSON or its error has no id.
 */
package com.torrora.android.sdk.http

/**
 * errorId is the server's error id (above 0), or 0 when the request itself failed.
 */
class RequestError(val errorId: Int, val errorMessage: String) {
    val message: String get() = errorMessage
}
