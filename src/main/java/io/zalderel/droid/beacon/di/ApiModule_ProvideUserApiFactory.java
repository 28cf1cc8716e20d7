/*
 * Delivers UserApi by passing a Retrofit, fetched from the stored provider on each get(), to
 * ApiModule.provideUserApi. Null results fail, and no UserApi is cached by this factory.
 */
package io.zalderel.droid.beacon.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.zalderel.droid.beacon.data.cloud.service.UserApi;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideUserApiFactory implements Factory<UserApi> {
  private final ApiModule module;
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideUserApiFactory(ApiModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public UserApi get() {
    // Shares the static creation path so the null check applies on both routes.
    return provideInstance(module, retrofitProvider);
  }

  public static UserApi provideInstance(ApiModule module, Provider<Retrofit> retrofitProvider) {
    return proxyProvideUserApi(module, retrofitProvider.get());
  }

  public static ApiModule_ProvideUserApiFactory create(ApiModule module, Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideUserApiFactory(module, retrofitProvider);
  }

  public static UserApi proxyProvideUserApi(ApiModule instance, Retrofit retrofit) {
    // If provideUserApi returns null, this fails with the message rather than injecting null.
    return Preconditions.checkNotNull(instance.provideUserApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
