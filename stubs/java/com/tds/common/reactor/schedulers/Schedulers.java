/*
 * Stand-in for the maker's common library com.tds.common.reactor.schedulers.Schedulers: the
 * io.reactivex:rxjava 1.3.8 io scheduler (a pool for blocking work).
 */
package com.tds.common.reactor.schedulers;

import rx.Scheduler;

public class Schedulers {

    public static Scheduler io() {
        return rx.schedulers.Schedulers.io();
    }
}
