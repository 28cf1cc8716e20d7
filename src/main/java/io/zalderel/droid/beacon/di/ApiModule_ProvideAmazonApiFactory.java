/*
 * Supplies the AmazonApi binding. Each get() pulls a Retrofit from the stored provider and passes
 * it to ApiModule.provideAmazonApi. Nothing is cached here, so every call asks the module again.
 */
package io.zalderel.droid.beacon.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.zalderel.droid.beacon.data.cloud.service.AmazonApi;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideAmazonApiFactory implements Factory<AmazonApi> {
  private final ApiModule module;
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideAmazonApiFactory(ApiModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AmazonApi get() {
    return provideInstance(module, retrofitProvider);
  }

  public static AmazonApi provideInstance(ApiModule module, Provider<Retrofit> retrofitProvider) {
    // The Retrofit is resolved when this method is called, not when the factory is built.
    return proxyProvideAmazonApi(module, retrofitProvider.get());
  }

  public static ApiModule_ProvideAmazonApiFactory create(ApiModule module, Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideAmazonApiFactory(module, retrofitProvider);
  }

  public static AmazonApi proxyProvideAmazonApi(ApiModule instance, Retrofit retrofit) {
    // A null from the module method fails at once with this message.
    return Preconditions.checkNotNull(instance.provideAmazonApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
