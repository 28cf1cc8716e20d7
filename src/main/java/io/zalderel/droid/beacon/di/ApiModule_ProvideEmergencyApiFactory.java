/*
 * Supplies EmergencyApi to dependents. On every get(), a Retrofit is taken from the provider
 * passed at construction and given to ApiModule.provideEmergencyApi. The result must be non-null,
 * and this class keeps no instance of its own.
 */
package io.zalderel.droid.beacon.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.zalderel.droid.beacon.data.cloud.service.EmergencyApi;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideEmergencyApiFactory implements Factory<EmergencyApi> {
  private final ApiModule module;
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideEmergencyApiFactory(ApiModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public EmergencyApi get() {
    // Delegates to the static path, so instance and static callers go through the same null check.
    return provideInstance(module, retrofitProvider);
  }

  public static EmergencyApi provideInstance(ApiModule module, Provider<Retrofit> retrofitProvider) {
    return proxyProvideEmergencyApi(module, retrofitProvider.get());
  }

  public static ApiModule_ProvideEmergencyApiFactory create(ApiModule module, Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideEmergencyApiFactory(module, retrofitProvider);
  }

  public static EmergencyApi proxyProvideEmergencyApi(ApiModule instance, Retrofit retrofit) {
    // If the module returns null, creation fails here with this message.
    return Preconditions.checkNotNull(instance.provideEmergencyApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
