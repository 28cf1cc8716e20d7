/*
 * Carries out the alert screen's requests and reports back through the view. The constructor
 * registers this presenter as the view's listener, and countContacts supplies the count that the
 * view later passes into sendAlert. sendAlert shows progress, then pairs the alert request with
 * the contact notification to choose one result dialog. Every callback checks the view first,
 * because finish clears it.
 */
package io.zalderel.droid.beacon.ui.alert;

import android.util.Pair;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.domain.contacts.CountContactsUseCase;
import io.zalderel.droid.beacon.domain.emergency.NotifyContactsUseCase;
import io.zalderel.droid.beacon.domain.emergency.PutAlertUseCase;
import io.zalderel.droid.beacon.domain.location.SendLocationUseCase;
import io.zalderel.droid.beacon.entities.Log;
import io.zalderel.droid.beacon.entities.UserLocation;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Sends the alert, the contact notification and the location post as separate background requests.
 * It reports the alert and contact notification outcome to the view on the main thread.
 */
public class AlertPresenter
        implements AlertContract.Listener {

    private static final String TAG = AlertPresenter.class.getSimpleName();

    private AlertContract.View view;

    public AlertPresenter(AlertContract.View view) {
        this.view = view;
        view.setActionsListener(this);
    }

    @Override
    public void sendAlert(String userId, String contentKey, UserLocation location, long count) {
        if (view != null) {
            view.showProgress();
        }
        // The alert and the contact notification run side by side. The result dialog waits for
        // both.
        putAlert(userId, contentKey, location, count);
    }

    @Override
    public void countContacts() {
        // A failed count becomes -1, which the result dialog treats like having no contacts.
        new CountContactsUseCase().execute()
                .subscribeOn(Schedulers.io())
                .onErrorReturn(__ -> -1L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((count) -> {
                    if (view != null) {
                        view.setCount(count);
                    }
                });
    }

    private Observable<Boolean> notifyContacts() {
        // True when every contact was notified, or there is none; an error gives false.
        return new NotifyContactsUseCase().execute()
                .subscribeOn(Schedulers.io())
                .all(notified -> notified)
                .onErrorReturn(__ -> false);
    }

    private void putAlert(String userId, String contentKey, UserLocation location, long count) {
        // A failed alert becomes false instead of an error, so zipWith still pairs it with the
        // notification result. With the alert true, notified true and a count of 3, the dialog
        // shows alerts_dialog_message; a count of -1 or 0 gives the no-contacts message instead.
        // Notified false gives the contacts-failed message whatever the count. An alert of false
        // gives the error dialog even when the contacts were notified.
        new PutAlertUseCase().execute()
                .subscribeOn(Schedulers.io())
                .onErrorReturn(__ -> false)
                .doOnError(__ -> {})
                .zipWith(notifyContacts(), Pair::create)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((result) -> {
                    if (view == null) {
                        return;
                    }
                    if (result.first) {
                        int description = count > 0 ? R.string.alerts_dialog_message : R.string.alerts_dialog_message_no_contacts;
                        view.showResult(R.string.alerts_dialog_title, result.second ? description : R.string.alerts_dialog_message_contacts_failed);
                    } else {
                        view.showResult(R.string.error_alerts_dialog_title, R.string.error_alerts_dialog_message);
                    }
                    view.hideProgress();
                });
        // Starts right after the alert is subscribed, without waiting for its result.
        postLocation(userId, contentKey, location);
    }

    private void postLocation(String userId, String contentKey, UserLocation location) {
        // The activity passes null when its checks fail, so no location is posted then.
        if(location!=null) {
            SendLocationUseCase sendLocationUseCase = new SendLocationUseCase(userId,contentKey,location);
            sendLocationUseCase.execute()
                    .subscribeOn(Schedulers.io())
                    .onErrorReturn(__ -> null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnCompleted(() -> {
                        if (this.view != null) {
                            view.hideProgress();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(__ -> {
                        if (this.view != null) {
                            view.pingLocationSuccess();
                        }
                    });
        }
    }

    @Override
    public void finish() {
        // Detaches this presenter from the view and drops it, so requests still running leave the
        // finished screen alone.
        view.setActionsListener(null);
        view = null;
    }

    @Override
    public void init() {

    }

    @Override
    public void saveLog(Log log, String type, String message) {

    }

}
