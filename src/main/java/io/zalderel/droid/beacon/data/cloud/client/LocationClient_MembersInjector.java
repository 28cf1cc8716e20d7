/*
 * Sets a LocationClient's api field to a LocationApi taken from a stored Provider. injectMembers
 * performs the lookup and then delegates the field write to the static injectApi.
 */
package io.zalderel.droid.beacon.data.cloud.client;

import dagger.MembersInjector;

import io.zalderel.droid.beacon.data.cloud.service.LocationApi;

import javax.inject.Provider;

public final class LocationClient_MembersInjector implements MembersInjector<LocationClient> {
  private final Provider<LocationApi> apiProvider;

  public LocationClient_MembersInjector(Provider<LocationApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<LocationClient> create(Provider<LocationApi> apiProvider) {
    return new LocationClient_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(LocationClient instance) {
    // The provider is consulted on every call, so injecting the same client twice can replace its
    // api if the provider returns a new instance.
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(LocationClient instance, LocationApi api) {
    instance.api = api;
  }
}
