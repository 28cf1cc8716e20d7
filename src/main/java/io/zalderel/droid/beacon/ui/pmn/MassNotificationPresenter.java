/*
 * Runs the check-in and alert requests for the mass-notification screen on the IO scheduler. check
 * starts a check-in and a location upload; alert starts an alert, a location upload and a contact
 * notification. These requests run side by side, with no order between them. Only the check-in and
 * alert results reach the view, as RESULT_OK or RESULT_CANCELED on the main thread. finish drops
 * the view, so any result that arrives later is ignored.
 */
package io.zalderel.droid.beacon.ui.pmn;

import android.app.Activity;

import io.zalderel.droid.beacon.domain.emergency.NotifyContactsUseCase;
import io.zalderel.droid.beacon.domain.emergency.PutAlertUseCase;
import io.zalderel.droid.beacon.domain.location.SendLocationUseCase;
import io.zalderel.droid.beacon.domain.user.CheckInUseCase;
import io.zalderel.droid.beacon.entities.Log;
import io.zalderel.droid.beacon.entities.UserLocation;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MassNotificationPresenter implements MassNotificationContract.Listener {
    private MassNotificationContract.View view;

    public MassNotificationPresenter(MassNotificationContract.View view) {
        this.view = view;
    }

    @Override
    public void finish() {
        view = null;
    }

    @Override
    public void init() {

    }

    @Override
    public void saveLog(Log log, String contentKey, String userId) {

    }

    @Override
    public void check(String userId, String key, UserLocation location) {
        checkIn();
        postLocation(userId, key, location);
    }

    @Override
    public void alert(String userId, String key, UserLocation location) {
        putAlert();
        postLocation(userId, key, location);
        notifyContacts();
    }

    private void checkIn() {
        new CheckInUseCase()
                .execute()
                .subscribeOn(Schedulers.io())
                .onErrorReturn(throwable -> false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // The view is null after finish, and the result is then discarded.
                    if (view != null) {
                        // An error becomes false through onErrorReturn and is reported as
                        // RESULT_CANCELED.
                        view.operationResult(result ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                    }
                });
    }

    private void putAlert() {
        new PutAlertUseCase()
                .execute()
                .subscribeOn(Schedulers.io())
                .onErrorReturn(throwable -> false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (view != null) {
                        view.operationResult(result ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                    }
                });
    }

    private void postLocation(String userId, String key, UserLocation location) {
        // A null location skips the upload entirely.
        if (location != null) {
            new SendLocationUseCase(userId, key, location)
                    .execute()
                    .subscribeOn(Schedulers.io())
                    .onErrorReturn(throwable -> null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnCompleted(() -> {
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    }

    private void notifyContacts() {
        // The result is ignored, and errors are swallowed, so contact notification never affects
        // what the view receives.
        new NotifyContactsUseCase()
                .execute()
                .subscribeOn(Schedulers.io())
                .onErrorReturn(throwable -> false)
                .subscribe();
    }
}
