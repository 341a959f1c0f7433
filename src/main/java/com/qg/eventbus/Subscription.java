/*
 * Pairs one subscriber object with one subscriber method and an active flag that starts true, and
 * treats two pairs as equal when they hold the same subscriber instance and equal method info.
 */
package com.qg.eventbus;

final class Subscription {
    /**
     * Object 类型 , 是我们来订阅的对象
     */
    final Object subscriber;
    /**
     * 订阅的方法信息
     */
    final SubscriberMethod subscriberMethod;
    /**
     * 订阅是否有效 , 创建时为 true
     */
    volatile boolean active;

    Subscription(Object subscriber, SubscriberMethod subscriberMethod) {
        this.subscriber = subscriber;
        this.subscriberMethod = subscriberMethod;
        active = true;
    }

    /**
     * 重写   equals    和    hashCode     方法 ,
     * 同一个订阅对象订阅了相同的方法时 ,
     * 我们就认为  , 这一对 Subscription 对象是相等的
     */

    @Override
    public boolean equals(Object other) {
        if (other instanceof Subscription) {
            Subscription otherSubs = (Subscription) other;
            // Subscribers are compared by reference, so two distinct subscriber objects that are
            // equal by equals() still give separate subscriptions.
            return subscriber == otherSubs.subscriber && subscriberMethod.equals(otherSubs.subscriberMethod);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return subscriber.hashCode() + subscriberMethod.methodKey.hashCode();
    }
}
