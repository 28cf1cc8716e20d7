/*
 * Injects a DocumentApi into the api field of an existing DocumentClient. The Provider given to
 * create or the constructor is asked for a value on each injectMembers call, and that value goes
 * to the static injectApi.
 */
package io.zalderel.droid.beacon.data.cloud.client;

import dagger.MembersInjector;

import io.zalderel.droid.beacon.data.cloud.service.DocumentApi;

import javax.inject.Provider;

public final class DocumentClient_MembersInjector implements MembersInjector<DocumentClient> {
  private final Provider<DocumentApi> apiProvider;

  public DocumentClient_MembersInjector(Provider<DocumentApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<DocumentClient> create(Provider<DocumentApi> apiProvider) {
    return new DocumentClient_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(DocumentClient instance) {
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(DocumentClient instance, DocumentApi api) {
    // Assigns the field in place and returns nothing; calling it again with a different
    // DocumentApi replaces the earlier one.
    instance.api = api;
  }
}
