/*
 * Pairs a reflected method with the event type it receives. methodKey is built once in the
 * constructor, and equals and hashCode read nothing else, so two separately built instances for
 * the same method and event type work as the same key in hash-based collections.
 */
package com.qg.eventbus;

import java.lang.reflect.Method;

/**
 * One method of a subscriber class and the event type it takes. Two subscriber methods are equal
 * when their methodKey is, so Subscription can compare them.
 */
public class SubscriberMethod {
    final Method method;
    final Class<?> eventType;
    /**
     * The declaring class, method name and event type, e.g. "a.Foo#onEvent(a.Bar".
     */
    final String methodKey;

    public SubscriberMethod(Method method, Class<?> eventType) {
        this.method = method;
        this.eventType = eventType;
        methodKey = method.getDeclaringClass().getName() + '#' + method.getName() + '(' + eventType.getName();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SubscriberMethod && methodKey.equals(((SubscriberMethod) other).methodKey);
    }

    @Override
    public int hashCode() {
        return methodKey.hashCode();
    }
}
