/*
 * Registers this device's push token with the backend. It waits for FcmTokenRetrieveHelper to
 * supply a token, then builds a PushToken with the device manufacturer, the OS build display
 * string and the app version read through the Context's package manager, and sends it with
 * PutAPIUserTokenUseCase.
 */
package io.zalderel.droid.beacon.viewmodel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.domain.user.PutAPIUserTokenUseCase;
import io.zalderel.droid.beacon.entities.PushToken;
import io.zalderel.droid.beacon.helpers.FcmTokenRetrieveHelper;

import rx.Observable;
import rx.functions.Func1;

public class UserViewModel {


  private Context context;

  public UserViewModel(Context context) {
    this.context = context;
  }

  public Observable<Boolean> pushToken() {
    return FcmTokenRetrieveHelper.requestPushToken()
      .flatMap(new Func1<String, Observable<Boolean>>() {
        @Override
        public Observable<Boolean> call(String token) {
          PushToken pushToken;
          try {
            pushToken = makePushToken(token);
          } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package info cannot be read, the stream emits false instead of an
            // error.
            return Observable.just(false);
          }
          return new PutAPIUserTokenUseCase(pushToken).execute();
        }
      });
  }

  private PushToken makePushToken(String token) throws PackageManager.NameNotFoundException {
    PushToken pushToken;
    pushToken = new PushToken();
    pushToken.token = token;
    pushToken.model = Build.MANUFACTURER;
    pushToken.device = "android";
    pushToken.os = Build.DISPLAY;

    String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

    // The version text comes from the app_build string resource, filled with the version name and
    // the version code converted to a string.
    pushToken.version = context.getString(R.string.app_build, versionName, String.valueOf(versionCode));
    return pushToken;
  }
}
