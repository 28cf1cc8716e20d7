/*
 * Runs the network side of the terms-acceptance flow for a TermsContract.View. accept fetches
 * locations, contacts, chats, the user's own record and its configuration in turn, and reports
 * through view.pingLocation. pingLocation sends one location and reports through
 * view.fetchLocations, and fetchLocations sets ghosting and reports through view.gotoHome. The
 * view is held until finish nulls it, and every callback checks for null, so results that arrive
 * later are dropped.
 */
package io.zalderel.droid.beacon.ui.registration;

import io.zalderel.droid.beacon.domain.contacts.FetchAPIContactsUseCase;
import io.zalderel.droid.beacon.domain.location.FetchAPILocationsUseCase;
import io.zalderel.droid.beacon.domain.location.SendLocationUseCase;
import io.zalderel.droid.beacon.domain.messaging.FetchAPIChatsUseCase;
import io.zalderel.droid.beacon.domain.user.FetchAPIConfigurationUseCase;
import io.zalderel.droid.beacon.domain.user.FetchAPIUserSelfUseCase;
import io.zalderel.droid.beacon.domain.user.PutGhostingUseCase;
import io.zalderel.droid.beacon.entities.Account;
import io.zalderel.droid.beacon.entities.UserLocation;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class TermsPresenter implements TermsContract.Listener {

    public static final String TAG = "HOME_PRESENTER";
    private TermsContract.View view;

    public TermsPresenter(TermsContract.View view) {
        this.view = view;
    }

    @Override
    public void init() {
    }

    @Override
    public void finish() {
        // Requests already running continue, but their results are no longer delivered.
        this.view = null;
    }

    @Override
    public void accept(String userId, String teamId, String contentKey) {

        if (view != null) view.showProgress();

        FetchAPILocationsUseCase fetchLocationsUseCase
                = new FetchAPILocationsUseCase(userId, teamId, contentKey);
        FetchAPIChatsUseCase fetchAPIChatsUseCase
                = new FetchAPIChatsUseCase(userId);
        FetchAPIUserSelfUseCase fetchAPIUserSelfUseCase
                = new FetchAPIUserSelfUseCase();
        FetchAPIContactsUseCase fetchAPIContactsUseCase
                = new FetchAPIContactsUseCase();

        // Each flatMap ignores the value before it, so the chain only fixes the order of the
        // requests. An error in any step skips the rest and ends as a null configuration.
        fetchLocationsUseCase.execute()
                .flatMap(locations -> fetchAPIContactsUseCase.execute())
                .flatMap(contacts -> fetchAPIChatsUseCase.execute().toList())
                .flatMap(chats -> {
                    return fetchAPIUserSelfUseCase.execute().map(user -> {
                        return new Account(user.accountId, user.accountName);
                    });
                }).flatMap(account -> {
                    FetchAPIConfigurationUseCase fetchAPIConfigurationUseCase =
                            new FetchAPIConfigurationUseCase(account.id);
                    // The account is saved before the configuration request, so it stays stored
                    // even if that request fails.
                    if (view != null) view.saveAccount(account);
                    return fetchAPIConfigurationUseCase.execute();
                 })
                .observeOn(AndroidSchedulers.mainThread())
                // a null configuration is reported as a failure below
                .onErrorReturn(throwable -> null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(configuration -> {
                    if (configuration != null) {
                        if (view != null) {
                            view.saveConfiguration(configuration);
                            // The location step starts on success and on failure alike; only the
                            // saving of the configuration differs.
                            view.pingLocation(TermsContract.SUCCESS);
                        }
                    } else {
                        if (view != null) {
                            view.pingLocation(TermsContract.FAIL);
                        }
                    }
        });
    }

    @Override
    public void pingLocation(UserLocation userLocation, String userId, String contentKey) {
        SendLocationUseCase sendLocationUseCase =
                new SendLocationUseCase(userId, contentKey, userLocation);
        // A true result maps to SUCCESS and false to FAIL. An error is only logged, so the view
        // gets no fetchLocations call and the flow stops at step 2.
        sendLocationUseCase.execute()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                        if (view != null)
                            view.fetchLocations(result ? TermsContract.SUCCESS : TermsContract.FAIL);
                    },
                    throwable -> Timber.e(throwable, "Error pinging location")
                );
    }

    @Override
    public void fetchLocations(String userId, String contentKey) {
        // Sends a ghosting value of 1 rather than fetching locations. An error becomes false, so
        // gotoHome is still called, with FAIL.
        PutGhostingUseCase useCase = new PutGhostingUseCase(1);

        useCase.execute()
                .subscribeOn(Schedulers.io())
                .onErrorReturn(throwable -> false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (view != null) {
                        view.gotoHome(result ? TermsContract.SUCCESS : TermsContract.FAIL);
                    }
                });
    }
}
