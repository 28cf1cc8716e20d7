/*
 * Fills a SearchClient's api field from a Provider of SearchApi. injectMembers fetches the value,
 * and the static injectApi writes it into the existing instance.
 */
package io.zalderel.droid.beacon.data.cloud.client;

import dagger.MembersInjector;

import io.zalderel.droid.beacon.data.cloud.service.SearchApi;

import javax.inject.Provider;

public final class SearchClient_MembersInjector implements MembersInjector<SearchClient> {
  private final Provider<SearchApi> apiProvider;

  public SearchClient_MembersInjector(Provider<SearchApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<SearchClient> create(Provider<SearchApi> apiProvider) {
    return new SearchClient_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(SearchClient instance) {
    // A fresh get() is made for each client injected; the provider's scoping decides whether the
    // instances are shared.
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(SearchClient instance, SearchApi api) {
    instance.api = api;
  }
}
