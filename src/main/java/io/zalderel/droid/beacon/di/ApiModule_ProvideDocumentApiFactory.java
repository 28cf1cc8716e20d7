/*
 * Provides DocumentApi instances. The constructor and create() only store the module and Retrofit
 * provider, and each get() calls ApiModule.provideDocumentApi with a freshly resolved Retrofit. A
 * null from the module is refused.
 */
package io.zalderel.droid.beacon.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.zalderel.droid.beacon.data.cloud.service.DocumentApi;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideDocumentApiFactory implements Factory<DocumentApi> {
  private final ApiModule module;
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideDocumentApiFactory(ApiModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public DocumentApi get() {
    return provideInstance(module, retrofitProvider);
  }

  public static DocumentApi provideInstance(ApiModule module, Provider<Retrofit> retrofitProvider) {
    // The static form lets callers build a DocumentApi without holding a factory instance.
    return proxyProvideDocumentApi(module, retrofitProvider.get());
  }

  public static ApiModule_ProvideDocumentApiFactory create(ApiModule module, Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideDocumentApiFactory(module, retrofitProvider);
  }

  public static DocumentApi proxyProvideDocumentApi(ApiModule instance, Retrofit retrofit) {
    // The module method is required to return non-null, and a null result fails with this message.
    return Preconditions.checkNotNull(instance.provideDocumentApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
