/*
 * Injects the api field of a LayerClient. The Provider held since construction is asked for a
 * LayerApi on each injectMembers call, and the static injectApi writes that result into the
 * client.
 */
package io.zalderel.droid.beacon.data.cloud.client;

import dagger.MembersInjector;

import io.zalderel.droid.beacon.data.cloud.service.LayerApi;

import javax.inject.Provider;

public final class LayerClient_MembersInjector implements MembersInjector<LayerClient> {
  private final Provider<LayerApi> apiProvider;

  public LayerClient_MembersInjector(Provider<LayerApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<LayerClient> create(Provider<LayerApi> apiProvider) {
    return new LayerClient_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(LayerClient instance) {
    // Each call assigns whatever the provider returns at that moment.
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(LayerClient instance, LayerApi api) {
    instance.api = api;
  }
}
