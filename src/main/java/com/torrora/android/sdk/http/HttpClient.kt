/*
 * get and post share one request path and differ only in the body sent and in how the answer text
 * is parsed: post returns it as text, get as a JSONObject. Each call starts its own thread, so
 * requests do not queue behind one another.
 */
package com.torrora.android.sdk.http

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Requests run on a thread of their own and answer on the main thread. A failed connection, a
 * status other than 2xx or an answer that is not JSON (for get) reaches onFailed.
 */
object HttpClient {
    private const val SERVER = "https://api-gtw.example"

    /** Where requests to https://api-gtw.example go; a run may point it at a local server. */
    var origin = SERVER

    fun get(url: String, callback: RequestCallback<JSONObject>) = request(url, null, callback) { JSONObject(it) }

    fun post(url: String, body: JSONObject, callback: RequestCallback<String>) =
        request(url, body.toString(), callback) { it }

    private fun <T> request(url: String, body: String?, callback: RequestCallback<T>, parse: (String) -> T) {
        // The first match of SERVER in url is replaced by origin, so the same URLs can reach
        // another host.
        val target = url.replaceFirst(SERVER, origin)
        Thread {
            val answer: () -> Unit = try {
                val connection = URL(target).openConnection() as HttpURLConnection
                // Connect and read each give up after 10000 ms, i.e. 10 seconds, and a timeout
                // reaches onFailed as an exception.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = connection.responseCode
                // For such a status the answer body is never read or parsed.
                if (code !in 200..299) throw IOException("HTTP $code")
                val result = parse(connection.inputStream.bufferedReader().use { it.readText() })
                ({ callback.onSuccess(result) })
            } catch (e: Exception) {
                ({ callback.onFailed(RequestError(0, e.toString())) })
            }
            // The callback is chosen on the worker thread but runs later on the main thread, so an
            // exception thrown by the callback itself is not caught here.
            Handler(Looper.getMainLooper()).post(answer)
        }.start()
    }
}
