/*
 * Gives a ShareClient its SharingApi through Dagger's MembersInjector. The injector holds a
 * Provider; injectMembers takes one value from it and passes it to the static injectSharingApi,
 * which assigns the client's sharingApi field.
 */
package io.zalderel.droid.beacon.data.cloud.client;

import dagger.MembersInjector;

import io.zalderel.droid.beacon.data.cloud.service.SharingApi;

import javax.inject.Provider;

public final class ShareClient_MembersInjector implements MembersInjector<ShareClient> {
  private final Provider<SharingApi> sharingApiProvider;

  public ShareClient_MembersInjector(Provider<SharingApi> sharingApiProvider) {
    this.sharingApiProvider = sharingApiProvider;
  }

  public static MembersInjector<ShareClient> create(Provider<SharingApi> sharingApiProvider) {
    return new ShareClient_MembersInjector(sharingApiProvider);
  }

  @Override
  public void injectMembers(ShareClient instance) {
    // The field set here is sharingApi, not api as in the other clients, so the injector method is
    // injectSharingApi.
    injectSharingApi(instance, sharingApiProvider.get());
  }

  public static void injectSharingApi(ShareClient instance, SharingApi sharingApi) {
    instance.sharingApi = sharingApi;
  }
}
