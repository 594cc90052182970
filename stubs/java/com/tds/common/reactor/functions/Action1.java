/*
 * Stand-in for the maker's common library com.tds.common.reactor.functions.Action1: a one-argument
 * callback, the io.reactivex:rxjava 1.3.8 Action1 itself.
 */
package com.tds.common.reactor.functions;

public interface Action1<T> extends rx.functions.Action1<T> {
}
