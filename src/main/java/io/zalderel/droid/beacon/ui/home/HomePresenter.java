/*
 * Runs the home screen's background requests and hands their results to HomeContract.View. Each
 * public method starts its own fire-and-forget Rx chain on the io scheduler and turns errors into
 * a placeholder value. The view is called only on the main thread and only with usable data. No
 * subscription is stored, so finish just detaches the view's listener and does not cancel work in
 * flight.
 */
package io.zalderel.droid.beacon.ui.home;

import io.zalderel.droid.beacon.base.SchedulerProvider;
import io.zalderel.droid.beacon.data.cloud.client.LayerClient;
import io.zalderel.droid.beacon.domain.contacts.CountContactsUseCase;
import io.zalderel.droid.beacon.domain.contacts.FetchAPIContactsUseCase;
import io.zalderel.droid.beacon.domain.user.FetchAPIConfigurationUseCase;
import io.zalderel.droid.beacon.domain.user.PutAPIUserTokenUseCase;
import io.zalderel.droid.beacon.entities.Layer;
import io.zalderel.droid.beacon.entities.Log;
import io.zalderel.droid.beacon.entities.PushToken;

import java.util.HashSet;
import java.util.Set;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class HomePresenter implements HomeContract.Listener {

    public static final String TAG = "HOME_PRESENTER";
    private HomeContract.View view;

    private LayerClient layerClient = new LayerClient();

    /**
     * Only pushTokenFetch uses this; the other methods name Schedulers.io and the Android main
     * thread directly.
     */
    private SchedulerProvider schedulerProvider = new SchedulerProvider() {
        @Override
        public Scheduler io() {
            return Schedulers.io();
        }

        @Override
        public Scheduler mainThread() {
            return AndroidSchedulers.mainThread();
        }
    };

    public HomePresenter(HomeContract.View view) {
        this.view = view;
    }

    @Override
    public void init() {
        //do nothing
    }

    @Override
    public void saveLog(Log log, String where, String message) {
        //do nothing
    }

    @Override
    public void pushTokenFetch(PushToken token) {
        // The result is discarded and any error becomes false, so a failed token upload is silent.
        new PutAPIUserTokenUseCase(token)
            .execute()
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.mainThread())
            .onErrorReturn(throwable -> false)
            .subscribe();
    }

    @Override
    public void fetchLayers() {
        layerClient.getLayers()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn(throwable -> null)
            .subscribe(layers -> {
                // Null stands for a failed request, and then the view is not called.
                if (layers != null) {
                    // A set drops repeated ids, so layers with ids a, b and a are saved as {a, b}.
                    Set<String> layerSet = new HashSet<>();
                    for (Layer layer : layers) {
                        layerSet.add(layer.layerId);
                    }
                    view.saveLayers(layerSet);
                }
            });
    }

    @Override
    public void fetchConfiguration(String accountId) {
        new FetchAPIConfigurationUseCase(accountId)
            .execute()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn(throwable -> null)
            .subscribe(configuration -> {
                if (configuration != null) {
                    view.saveConfiguration(configuration);
                }
            });
    }

    @Override
    public void countContacts() {
        // onErrorReturn turns a failure into one null value followed by completion, so
        // doOnCompleted runs countTotal whether the fetch succeeded or failed. No observeOn is
        // needed because this chain never touches the view.
        new FetchAPIContactsUseCase()
            .execute()
            .subscribeOn(Schedulers.io())
            .onErrorReturn(throwable -> null)
            .doOnCompleted(this::countTotal)
            .subscribe();
    }

    private void countTotal() {
        // A failed count reaches the view as -1 and a null count as 0. The view is updated on the
        // main thread even when countContacts calls this from an io thread.
        new CountContactsUseCase()
            .execute()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn(throwable -> -1L)
            .subscribe(count -> view.setTotalContacts(count == null ? 0 : count));
    }

    @Override
    public void finish() {
        // Only the view's listener is cleared; chains already started still call the view when
        // they finish.
        view.setActionsListener(null);
    }

}
