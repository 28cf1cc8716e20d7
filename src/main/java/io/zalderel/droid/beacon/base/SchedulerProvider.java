/*
 * Supplies two RxJava schedulers, main thread and IO, each chosen by the implementation.
 */
package io.zalderel.droid.beacon.base;

import rx.Scheduler;

public interface SchedulerProvider {

    Scheduler mainThread();

    Scheduler io();
}
