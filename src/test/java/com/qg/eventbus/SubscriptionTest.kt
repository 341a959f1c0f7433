/*
 * Checks that a Subscription is equal only for the very same subscriber object and an equal
 * SubscriberMethod. It also checks that methods served through a SubscriberInfoIndex compare equal
 * to freshly built ones.
 */
package com.qg.eventbus

import com.qg.eventbus.index.SubscriberInfo
import com.qg.eventbus.index.SubscriberInfoIndex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class SubscriptionTest {
    class Subscriber {
        fun onEvent(event: String) {}

        fun onOther(event: String) {}

        /**
         * Every Subscriber equals every other and shares one hash, so an inequality between two
         * instances can only come from comparing the subscriber by identity.
         */
        override fun equals(other: Any?) = other is Subscriber

        override fun hashCode() = 1
    }

    private fun method(name: String) =
        SubscriberMethod(Subscriber::class.java.getMethod(name, String::class.java), String::class.java)

    @Test
    fun subscriptionsAreEqualForTheSameSubscriberObjectAndAnEqualMethod() {
        val subscriber = Subscriber()
        val subscription = Subscription(subscriber, method("onEvent"))
        assertEquals(subscription, Subscription(subscriber, method("onEvent")))
        assertEquals(subscription.hashCode(), Subscription(subscriber, method("onEvent")).hashCode())
        assertNotEquals(subscription, Subscription(Subscriber(), method("onEvent")))
        assertNotEquals(subscription, Subscription(subscriber, method("onOther")))

        val index = SubscriberInfoIndex { subscriberClass ->
            object : SubscriberInfo {
                override fun getSubscriberClass() = subscriberClass
                override fun getSubscriberMethods() = arrayOf(method("onEvent"))
                override fun getSuperSubscriberInfo(): SubscriberInfo? = null
            }
        }
        // The index hands out a new SubscriberMethod, which matches the expected one only because
        // equality rests on the method key.
        assertEquals(method("onEvent"), index.getSubscriberInfo(Subscriber::class.java).subscriberMethods[0])
    }
}
