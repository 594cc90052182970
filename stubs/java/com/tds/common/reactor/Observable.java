/*
 * Stand-in for the maker's common library com.tds.common.reactor.Observable (a repackaged reactive
 * library): hands on to io.reactivex:rxjava 1.3.8, with only the operators the SDK uses.
 */
package com.tds.common.reactor;

import com.tds.common.reactor.functions.Action1;

import rx.Scheduler;

public class Observable<T> {

    public interface OnSubscribe<T> {
        void call(Subscriber<? super T> subscriber);
    }

    private final rx.Observable<T> source;

    private Observable(rx.Observable<T> source) {
        this.source = source;
    }

    public static <T> Observable<T> create(final OnSubscribe<T> onSubscribe) {
        return new Observable<>(rx.Observable.unsafeCreate(new rx.Observable.OnSubscribe<T>() {
            @Override
            public void call(rx.Subscriber<? super T> subscriber) {
                onSubscribe.call(new Subscriber<T>(subscriber));
            }
        }));
    }

    public Observable<T> subscribeOn(Scheduler scheduler) {
        return new Observable<>(source.subscribeOn(scheduler));
    }

    public Observable<T> observeOn(Scheduler scheduler) {
        return new Observable<>(source.observeOn(scheduler));
    }

    public Subscription subscribe(Action1<? super T> onNext, Action1<Throwable> onError) {
        final rx.Subscription subscription = source.subscribe(onNext, onError);
        return new Subscription() {
            @Override
            public void unsubscribe() {
                subscription.unsubscribe();
            }

            @Override
            public boolean isUnsubscribed() {
                return subscription.isUnsubscribed();
            }
        };
    }
}
