/*
 * Builds ChatApi on demand. Each get() resolves a Retrofit from the stored provider and hands it
 * to ApiModule.provideChatApi. A null result is rejected, and no instance is kept between calls.
 */
package io.zalderel.droid.beacon.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.zalderel.droid.beacon.data.cloud.service.ChatApi;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideChatApiFactory implements Factory<ChatApi> {
  private final ApiModule module;
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideChatApiFactory(ApiModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ChatApi get() {
    return provideInstance(module, retrofitProvider);
  }

  public static ChatApi provideInstance(ApiModule module, Provider<Retrofit> retrofitProvider) {
    // Fetching the Retrofit at this point defers its creation until a ChatApi is actually
    // requested.
    return proxyProvideChatApi(module, retrofitProvider.get());
  }

  public static ApiModule_ProvideChatApiFactory create(ApiModule module, Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideChatApiFactory(module, retrofitProvider);
  }

  public static ChatApi proxyProvideChatApi(ApiModule instance, Retrofit retrofit) {
    // A null return from provideChatApi fails immediately with this message instead of being
    // injected.
    return Preconditions.checkNotNull(instance.provideChatApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
