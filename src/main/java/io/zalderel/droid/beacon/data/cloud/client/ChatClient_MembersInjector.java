/*
 * Fills the api field of a ChatClient with a ChatApi taken from a stored Provider. injectMembers
 * calls the provider, and the static injectApi does the assignment, so it can also be used without
 * a provider.
 */
package io.zalderel.droid.beacon.data.cloud.client;

import dagger.MembersInjector;

import io.zalderel.droid.beacon.data.cloud.service.ChatApi;

import javax.inject.Provider;

public final class ChatClient_MembersInjector implements MembersInjector<ChatClient> {
  private final Provider<ChatApi> apiProvider;

  public ChatClient_MembersInjector(Provider<ChatApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<ChatClient> create(Provider<ChatApi> apiProvider) {
    return new ChatClient_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(ChatClient instance) {
    // A new get() happens on every injectMembers call; the provider's scope decides whether the
    // instance is shared.
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(ChatClient instance, ChatApi api) {
    instance.api = api;
  }
}
