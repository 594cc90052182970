/*
 * Stand-in for the maker's common library com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers:
 * an io.reactivex:rxjava 1.3.8 scheduler that posts its work to the main looper.
 */
package com.tds.common.reactor.rxandroid.schedulers;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import rx.Scheduler;

public class AndroidSchedulers {

    public static Scheduler mainThread() {
        return rx.schedulers.Schedulers.from(new Executor() {
            @Override
            public void execute(Runnable command) {
                new Handler(Looper.getMainLooper()).post(command);
            }
        });
    }
}
