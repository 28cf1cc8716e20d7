/*
 * Sends a reset request for an email on the IO scheduler, shows progress while it runs and maps
 * the returned status code to success or failure on the main thread. finish drops the view, so
 * late callbacks do nothing.
 */
package io.zalderel.droid.beacon.ui.registration;

import io.zalderel.droid.beacon.domain.user.ResetPassphraseUseCase;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ResetPassPresenter implements ResetPassContract.Listener {
    private static final String TAG = "ResetPass";

    private static final int HTTP_CODE_SUCCESS_OK = 200;
    private static final int HTTP_CODE_BAD_REQUEST = 400;

    /**
     * Set to null by finish; each callback checks for null before using it.
     */
    ResetPassContract.View view;

    public ResetPassPresenter(ResetPassContract.View view) {
        this.view = view;
    }

    @Override
    public void reset(String email) {
        ResetPassphraseUseCase useCase = new ResetPassphraseUseCase(email);
        if (view != null) {
            view.showProgress();
        }

        useCase.execute()
                .subscribeOn(Schedulers.io())
                .onErrorReturn(throwable -> HTTP_CODE_BAD_REQUEST)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> {
                    if (view != null) {
                        view.hideProgress();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (view != null) {
                        // Only status 200 counts as success; any other code, including the 400
                        // from an error, shows failure.
                        if (result == HTTP_CODE_SUCCESS_OK) {
                            view.showSuccess();
                        } else {
                            view.showFail();
                        }
                    }
                });
    }

    @Override
    public void init() {

    }

    @Override
    public void finish() {
        view = null;
    }
}
