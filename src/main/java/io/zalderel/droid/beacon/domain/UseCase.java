/*
 * Single-method contract each operation below implements, returning its result as an RxJava
 * Observable.
 */
package io.zalderel.droid.beacon.domain;

import rx.Observable;

public interface UseCase<T> {
    Observable<T> execute();
}
