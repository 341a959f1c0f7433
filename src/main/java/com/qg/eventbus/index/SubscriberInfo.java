/*
 * Describes one subscriber class and its subscriber methods, and links to a further
 * SubscriberInfo.
 */
package com.qg.eventbus.index;

import com.qg.eventbus.SubscriberMethod;

public interface SubscriberInfo {
    Class<?> getSubscriberClass();
    
    SubscriberMethod[] getSubscriberMethods();
    
    SubscriberInfo getSuperSubscriberInfo();
}
