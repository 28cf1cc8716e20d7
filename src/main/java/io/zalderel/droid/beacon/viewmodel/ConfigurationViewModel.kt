/*
 * Loads the signed-in account and its configuration and sends a location ping, each on the IO
 * scheduler, and posts each result to LiveData for observers. Failures never reach observers as
 * errors. The two loads resubscribe through RetryWithDelay and then post null, while the ping
 * posts false.
 */
package io.zalderel.droid.beacon.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.zalderel.droid.beacon.domain.location.SendLocationUseCase
import io.zalderel.droid.beacon.domain.user.FetchAPIConfigurationUseCase
import io.zalderel.droid.beacon.domain.user.FetchAPIUserSelfUseCase
import io.zalderel.droid.beacon.entities.Account
import io.zalderel.droid.beacon.entities.Configuration
import io.zalderel.droid.beacon.entities.UserLocation
import io.zalderel.droid.beacon.helpers.RetryWithDelay
import java.util.concurrent.TimeUnit
import rx.schedulers.Schedulers

class ConfigurationViewModel : ViewModel() {

    val account = MutableLiveData<Account>()
    val configuration = MutableLiveData<Configuration>()
    val locationResponse = MutableLiveData<Boolean>()

    /**
     * postValue is used because results arrive on an IO thread, and unlike setValue it may be
     * called off the main thread.
     */
    fun loadAccount() {
        // Only accountId and accountName from the user are kept in the Account.
        FetchAPIUserSelfUseCase().execute()
            .subscribeOn(Schedulers.io())
            .retryWhen(RetryWithDelay(3, 3, TimeUnit.SECONDS))
            .map { user -> Account(user.accountId, user.accountName) }
            .onErrorReturn { null }
            .subscribe { account.postValue(it) }
    }

    /**
     * accountId may be null and is passed to the use case unchanged.
     */
    fun loadConfiguration(accountId: String?) {
        FetchAPIConfigurationUseCase(accountId).execute()
            .subscribeOn(Schedulers.io())
            .retryWhen(RetryWithDelay(3, 3, TimeUnit.SECONDS))
            .onErrorReturn { null }
            .subscribe { configuration.postValue(it) }
    }

    /**
     * Unlike the loads there is no retry here, so a single failed attempt posts false.
     */
    fun pingLocation(location: UserLocation?, userId: String, contentKey: String) {
        SendLocationUseCase(userId, contentKey, location).execute()
            .subscribeOn(Schedulers.io())
            .onErrorReturn { false }
            .subscribe { locationResponse.postValue(it) }
    }

}
