/*
 * Yields GeofenceApi objects. Each get() obtains a Retrofit from the held provider and passes it
 * to ApiModule.provideGeofenceApi. A null result is rejected, and the factory itself caches
 * nothing, so repeated calls go back to the module.
 */
package io.zalderel.droid.beacon.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.zalderel.droid.beacon.data.cloud.service.GeofenceApi;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideGeofenceApiFactory implements Factory<GeofenceApi> {
  private final ApiModule module;
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideGeofenceApiFactory(ApiModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public GeofenceApi get() {
    return provideInstance(module, retrofitProvider);
  }

  public static GeofenceApi provideInstance(ApiModule module, Provider<Retrofit> retrofitProvider) {
    // The Retrofit comes from the provider at call time, so its lifetime is governed by that
    // provider.
    return proxyProvideGeofenceApi(module, retrofitProvider.get());
  }

  public static ApiModule_ProvideGeofenceApiFactory create(ApiModule module, Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideGeofenceApiFactory(module, retrofitProvider);
  }

  public static GeofenceApi proxyProvideGeofenceApi(ApiModule instance, Retrofit retrofit) {
    // Null from provideGeofenceApi fails with this message instead of being handed to dependents.
    return Preconditions.checkNotNull(instance.provideGeofenceApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
