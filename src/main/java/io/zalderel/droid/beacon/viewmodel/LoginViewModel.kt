/*
 * Runs a two-step login. login verifies a registration by email or phone and posts the
 * LoginResponse. confirm then sends the identifiers with a pin and posts the UserCredentials. Both
 * run on the IO scheduler and post null on any error, so observers must treat null as failure.
 */
package io.zalderel.droid.beacon.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.zalderel.droid.beacon.domain.onboarding.ConfirmRegistrationUseCase
import io.zalderel.droid.beacon.domain.onboarding.VerifyRegistrationUseCase
import io.zalderel.droid.beacon.entities.LoginResponse
import io.zalderel.droid.beacon.entities.UserCredentials
import rx.schedulers.Schedulers

class LoginViewModel : ViewModel() {

    val response = MutableLiveData<LoginResponse>()
    val userCredentials = MutableLiveData<UserCredentials>()

    fun login(email: String?, phone: String?) {
        VerifyRegistrationUseCase(email, phone).execute()
            .subscribeOn(Schedulers.io())
            .onErrorReturn { null }
            .subscribe { response.postValue(it) }
    }

    fun confirm(email: String?, phone: String?, pin: String) {
        ConfirmRegistrationUseCase(email, phone, pin).execute()
            .subscribeOn(Schedulers.io())
            .onErrorReturn { null }
            .subscribe { userCredentials.postValue(it) }
    }

}
