/*
 * Sets the amazonApi field on an AmazonClient that already exists, through Dagger's
 * MembersInjector interface. create or the constructor keeps a Provider of AmazonApi.
 * injectMembers asks that provider for an instance and passes it to the static injectAmazonApi.
 */
package io.zalderel.droid.beacon.data.cloud.client;

import dagger.MembersInjector;

import io.zalderel.droid.beacon.data.cloud.service.AmazonApi;

import javax.inject.Provider;

public final class AmazonClient_MembersInjector implements MembersInjector<AmazonClient> {
  private final Provider<AmazonApi> amazonApiProvider;

  public AmazonClient_MembersInjector(Provider<AmazonApi> amazonApiProvider) {
    this.amazonApiProvider = amazonApiProvider;
  }

  public static MembersInjector<AmazonClient> create(Provider<AmazonApi> amazonApiProvider) {
    return new AmazonClient_MembersInjector(amazonApiProvider);
  }

  @Override
  public void injectMembers(AmazonClient instance) {
    // get() is called on every injection, so whether clients share one AmazonApi depends on how
    // the provider is scoped.
    injectAmazonApi(instance, amazonApiProvider.get());
  }

  public static void injectAmazonApi(AmazonClient instance, AmazonApi amazonApi) {
    // This is a direct field write, so the field must be visible within this package.
    instance.amazonApi = amazonApi;
  }
}
