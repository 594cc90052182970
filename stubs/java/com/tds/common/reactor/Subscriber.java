/*
 * Stand-in for the maker's common library com.tds.common.reactor.Subscriber: the receiving end an
 * Observable.OnSubscribe emits to, handing on to an io.reactivex:rxjava 1.3.8 subscriber.
 */
package com.tds.common.reactor;

public class Subscriber<T> {

    private final rx.Subscriber<? super T> actual;

    Subscriber(rx.Subscriber<? super T> actual) {
        this.actual = actual;
    }

    public void onNext(T value) {
        actual.onNext(value);
    }

    public void onError(Throwable error) {
        actual.onError(error);
    }

    public void onCompleted() {
        actual.onCompleted();
    }
}
