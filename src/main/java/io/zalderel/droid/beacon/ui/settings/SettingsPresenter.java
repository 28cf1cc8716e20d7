/*
 * Runs the logout and configuration use cases for the settings view and passes their results back
 * on the main thread.
 */
package io.zalderel.droid.beacon.ui.settings;

import io.zalderel.droid.beacon.domain.user.FetchAPIConfigurationUseCase;
import io.zalderel.droid.beacon.domain.user.LogoutUseCase;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingsPresenter implements SettingsContract.Listener {

    private static final String TAG = "SettingsPresenter";
    private SettingsContract.View view;

    public SettingsPresenter(SettingsContract.View view) {
        this.view = view;
    }

    @Override
    public void init() {

    }

    @Override
    public void logout() {
        new LogoutUseCase().execute()
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(throwable -> false)
                .doOnCompleted(() -> view.onLoggedOut())
                .subscribe();
    }

    @Override
    public void fetchConfiguration(String accountId) {
        new FetchAPIConfigurationUseCase(accountId)
                .execute()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(throwable -> null)
                .subscribe(conf -> {
                    if (conf != null && view != null) {
                        view.saveConfiguration(conf);
                    }
                });
    }

    @Override
    public void finish() {
        // Detaches the view, and later callbacks check for it.
        view = null;
    }
}
