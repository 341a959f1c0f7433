/*
 * Maps a subscriber class to the SubscriberInfo that describes it.
 */
package com.qg.eventbus.index;

public interface SubscriberInfoIndex {
    SubscriberInfo getSubscriberInfo(Class<?> subscriberClass);
}
