/*
 * Sets the api field of a UserContactClient to a UserContactApi taken from a stored Provider.
 * injectMembers makes the lookup and hands the value to the static injectApi, which performs the
 * assignment.
 */
package io.zalderel.droid.beacon.data.cloud.client;

import dagger.MembersInjector;

import io.zalderel.droid.beacon.data.cloud.service.UserContactApi;

import javax.inject.Provider;

public final class UserContactClient_MembersInjector implements MembersInjector<UserContactClient> {
  private final Provider<UserContactApi> apiProvider;

  public UserContactClient_MembersInjector(Provider<UserContactApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<UserContactClient> create(
      Provider<UserContactApi> apiProvider) {
    return new UserContactClient_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(UserContactClient instance) {
    // The provider is called once per injection; when a client is injected again, its previous api
    // is overwritten.
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(UserContactClient instance, UserContactApi api) {
    instance.api = api;
  }
}
