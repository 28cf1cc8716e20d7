/*
 * Supplies a ReportClient with its ReportApi. create or the constructor keeps a Provider, and
 * injectMembers takes a value from it and passes it to the static injectApi, which assigns the api
 * field.
 */
package io.zalderel.droid.beacon.data.cloud.client;

import dagger.MembersInjector;

import io.zalderel.droid.beacon.data.cloud.service.ReportApi;

import javax.inject.Provider;

public final class ReportClient_MembersInjector implements MembersInjector<ReportClient> {
  private final Provider<ReportApi> apiProvider;

  public ReportClient_MembersInjector(Provider<ReportApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<ReportClient> create(Provider<ReportApi> apiProvider) {
    return new ReportClient_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(ReportClient instance) {
    // The lookup happens once per injectMembers call, at the moment of injection.
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(ReportClient instance, ReportApi api) {
    instance.api = api;
  }
}
