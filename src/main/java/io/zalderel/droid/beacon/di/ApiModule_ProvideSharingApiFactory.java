/*
 * Provides SharingApi instances built by ApiModule.provideSharingApi. The Retrofit argument is
 * obtained from the stored provider every time get() runs. A null result is rejected, and the
 * factory does no caching of its own.
 */
package io.zalderel.droid.beacon.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.zalderel.droid.beacon.data.cloud.service.SharingApi;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideSharingApiFactory implements Factory<SharingApi> {
  private final ApiModule module;
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideSharingApiFactory(ApiModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public SharingApi get() {
    return provideInstance(module, retrofitProvider);
  }

  public static SharingApi provideInstance(ApiModule module, Provider<Retrofit> retrofitProvider) {
    // Each invocation asks the provider for a Retrofit before calling the module.
    return proxyProvideSharingApi(module, retrofitProvider.get());
  }

  public static ApiModule_ProvideSharingApiFactory create(ApiModule module, Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideSharingApiFactory(module, retrofitProvider);
  }

  public static SharingApi proxyProvideSharingApi(ApiModule instance, Retrofit retrofit) {
    // The module's result must be non-null, and a null is rejected with this message before it can
    // reach a dependent.
    return Preconditions.checkNotNull(instance.provideSharingApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
