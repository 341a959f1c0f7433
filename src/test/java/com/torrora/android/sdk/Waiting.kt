/*
 * Lets answers from the server's threads reach the Robolectric main looper before a test asserts
 * anything.
 */
package com.torrora.android.sdk

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds, while answers come from the server's threads. */
fun waitFor(condition: () -> Boolean) {
    // fail throws, so the loop ends after 10 seconds at the latest.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out")
        Thread.sleep(5)
    }
}

/** Gives a request that should not be made the time to show, if it was made after all. */
fun settle() {
    Thread.sleep(300)
    shadowOf(Looper.getMainLooper()).idle()
}
