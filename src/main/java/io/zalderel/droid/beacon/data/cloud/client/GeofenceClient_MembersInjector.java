/*
 * Completes a GeofenceClient by setting its api field from a Provider of GeofenceApi.
 * injectMembers obtains the value, and the static injectApi stores it, so callers holding a
 * GeofenceApi can set the field directly.
 */
package io.zalderel.droid.beacon.data.cloud.client;

import dagger.MembersInjector;

import io.zalderel.droid.beacon.data.cloud.service.GeofenceApi;

import javax.inject.Provider;

public final class GeofenceClient_MembersInjector implements MembersInjector<GeofenceClient> {
  private final Provider<GeofenceApi> apiProvider;

  public GeofenceClient_MembersInjector(Provider<GeofenceApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<GeofenceClient> create(Provider<GeofenceApi> apiProvider) {
    return new GeofenceClient_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(GeofenceClient instance) {
    // One provider lookup happens per injected client.
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(GeofenceClient instance, GeofenceApi api) {
    instance.api = api;
  }
}
