/*
 * Rx subscriber base whose default onError only logs the message; subclasses supply onNext and
 * onCompleted.
 */
package io.zalderel.droid.beacon.base;

import android.util.Log;

import rx.Subscriber;

public abstract class BaseSubscriber<T> extends Subscriber<T> {

    @Override
    public void onError(Throwable e) {
        Log.e("ERROR", "Error: " + e.getMessage());
    }
}
