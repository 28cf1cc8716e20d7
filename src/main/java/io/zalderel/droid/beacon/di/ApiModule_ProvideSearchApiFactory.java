/*
 * Supplies SearchApi by resolving a Retrofit from the stored provider on each get() and passing it
 * to ApiModule.provideSearchApi. A null result fails, and no instance is held here between calls.
 */
package io.zalderel.droid.beacon.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.zalderel.droid.beacon.data.cloud.service.SearchApi;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideSearchApiFactory implements Factory<SearchApi> {
  private final ApiModule module;
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideSearchApiFactory(ApiModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public SearchApi get() {
    return provideInstance(module, retrofitProvider);
  }

  public static SearchApi provideInstance(ApiModule module, Provider<Retrofit> retrofitProvider) {
    // Retrofit resolution is deferred to this call rather than done at factory creation.
    return proxyProvideSearchApi(module, retrofitProvider.get());
  }

  public static ApiModule_ProvideSearchApiFactory create(ApiModule module, Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideSearchApiFactory(module, retrofitProvider);
  }

  public static SearchApi proxyProvideSearchApi(ApiModule instance, Retrofit retrofit) {
    // A null from provideSearchApi fails here with this message instead of being injected.
    return Preconditions.checkNotNull(instance.provideSearchApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
