/*
 * Receives either a request's result or its failure, never both.
 */
package com.torrora.android.sdk.http

interface RequestCallback<T> {
    fun onSuccess(result: T)

    fun onFailed(error: RequestError)
}
