/*
 * Stand-in for the maker's common library com.tds.common.reactor.Subscription: a running
 * subscription that can be cancelled (an io.reactivex:rxjava 1.3.8 subscription underneath).
 */
package com.tds.common.reactor;

public interface Subscription {
    void unsubscribe();

    boolean isUnsubscribed();
}
