/*
 * Supplies UserContactApi. The constructor and create() store the module and a Retrofit provider,
 * and each get() resolves a Retrofit and calls ApiModule.provideUserContactApi with it. The result
 * must be non-null, and nothing is cached here.
 */
package io.zalderel.droid.beacon.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.zalderel.droid.beacon.data.cloud.service.UserContactApi;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideUserContactApiFactory implements Factory<UserContactApi> {
  private final ApiModule module;
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideUserContactApiFactory(ApiModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public UserContactApi get() {
    return provideInstance(module, retrofitProvider);
  }

  public static UserContactApi provideInstance(ApiModule module, Provider<Retrofit> retrofitProvider) {
    // The provider is consulted at request time, so each call may see whatever Retrofit it
    // currently supplies.
    return proxyProvideUserContactApi(module, retrofitProvider.get());
  }

  public static ApiModule_ProvideUserContactApiFactory create(ApiModule module, Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideUserContactApiFactory(module, retrofitProvider);
  }

  public static UserContactApi proxyProvideUserContactApi(ApiModule instance, Retrofit retrofit) {
    // A null UserContactApi from the module fails immediately with this message.
    return Preconditions.checkNotNull(instance.provideUserContactApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
