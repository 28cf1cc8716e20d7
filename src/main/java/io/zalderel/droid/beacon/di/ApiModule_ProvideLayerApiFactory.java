/*
 * Produces LayerApi through ApiModule.provideLayerApi. A Retrofit is drawn from the stored
 * provider on each get(). A null result fails fast, and no instance is kept between calls.
 */
package io.zalderel.droid.beacon.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.zalderel.droid.beacon.data.cloud.service.LayerApi;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideLayerApiFactory implements Factory<LayerApi> {
  private final ApiModule module;
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideLayerApiFactory(ApiModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public LayerApi get() {
    return provideInstance(module, retrofitProvider);
  }

  public static LayerApi provideInstance(ApiModule module, Provider<Retrofit> retrofitProvider) {
    // The provider's get() runs on every request, not once at construction.
    return proxyProvideLayerApi(module, retrofitProvider.get());
  }

  public static ApiModule_ProvideLayerApiFactory create(ApiModule module, Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideLayerApiFactory(module, retrofitProvider);
  }

  public static LayerApi proxyProvideLayerApi(ApiModule instance, Retrofit retrofit) {
    // A null return from the module is refused with this message rather than passed on.
    return Preconditions.checkNotNull(instance.provideLayerApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
