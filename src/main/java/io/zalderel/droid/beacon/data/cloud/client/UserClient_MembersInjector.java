/*
 * Injects two fields into an existing UserClient: a UserApi into api and a Retrofit into retrofit.
 * Both Providers are kept from create or the constructor. injectMembers queries them in turn and
 * passes each result to its own static setter.
 */
package io.zalderel.droid.beacon.data.cloud.client;

import dagger.MembersInjector;

import io.zalderel.droid.beacon.data.cloud.service.UserApi;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class UserClient_MembersInjector implements MembersInjector<UserClient> {
  private final Provider<UserApi> apiProvider;

  private final Provider<Retrofit> retrofitProvider;

  public UserClient_MembersInjector(Provider<UserApi> apiProvider,
      Provider<Retrofit> retrofitProvider) {
    this.apiProvider = apiProvider;
    this.retrofitProvider = retrofitProvider;
  }

  public static MembersInjector<UserClient> create(Provider<UserApi> apiProvider,
      Provider<Retrofit> retrofitProvider) {
    return new UserClient_MembersInjector(apiProvider, retrofitProvider);
  }

  @Override
  public void injectMembers(UserClient instance) {
    // api is assigned before retrofit; each assignment uses its own provider lookup, so one client
    // can receive instances from two separately scoped bindings.
    injectApi(instance, apiProvider.get());
    injectRetrofit(instance, retrofitProvider.get());
  }

  public static void injectApi(UserClient instance, UserApi api) {
    instance.api = api;
  }

  public static void injectRetrofit(UserClient instance, Retrofit retrofit) {
    // The Retrofit is stored next to the UserApi, so UserClient has direct access to the Retrofit
    // instance as well as the api.
    instance.retrofit = retrofit;
  }
}
