/*
 * Gives an EmergencyClient its EmergencyApi through Dagger's MembersInjector. The instance keeps a
 * Provider, and injectMembers takes one value from it and writes that value into the client's api
 * field using the static injectApi.
 */
package io.zalderel.droid.beacon.data.cloud.client;

import dagger.MembersInjector;

import io.zalderel.droid.beacon.data.cloud.service.EmergencyApi;

import javax.inject.Provider;

public final class EmergencyClient_MembersInjector implements MembersInjector<EmergencyClient> {
  private final Provider<EmergencyApi> apiProvider;

  public EmergencyClient_MembersInjector(Provider<EmergencyApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<EmergencyClient> create(Provider<EmergencyApi> apiProvider) {
    return new EmergencyClient_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(EmergencyClient instance) {
    // The provider is queried here, at injection time, not when this injector is created.
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(EmergencyClient instance, EmergencyApi api) {
    instance.api = api;
  }
}
