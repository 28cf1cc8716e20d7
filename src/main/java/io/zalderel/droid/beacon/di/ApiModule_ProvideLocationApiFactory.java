/*
 * Hands out LocationApi built by ApiModule.provideLocationApi from a Retrofit that is fetched anew
 * from the stored provider on each get(). Construction only records the module and the provider. A
 * null result from the module is refused.
 */
package io.zalderel.droid.beacon.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.zalderel.droid.beacon.data.cloud.service.LocationApi;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideLocationApiFactory implements Factory<LocationApi> {
  private final ApiModule module;
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideLocationApiFactory(ApiModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public LocationApi get() {
    return provideInstance(module, retrofitProvider);
  }

  public static LocationApi provideInstance(ApiModule module, Provider<Retrofit> retrofitProvider) {
    // The Retrofit is looked up only now, when a LocationApi is requested.
    return proxyProvideLocationApi(module, retrofitProvider.get());
  }

  public static ApiModule_ProvideLocationApiFactory create(ApiModule module, Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideLocationApiFactory(module, retrofitProvider);
  }

  public static LocationApi proxyProvideLocationApi(ApiModule instance, Retrofit retrofit) {
    // Fails with this message if provideLocationApi returns null, so no null reaches an injection
    // site.
    return Preconditions.checkNotNull(instance.provideLocationApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
