/*
 * Creates ReportApi on request. get() pulls a Retrofit from the held provider and delegates to
 * ApiModule.provideReportApi. A null result is rejected, and nothing is memoized in this class.
 */
package io.zalderel.droid.beacon.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.zalderel.droid.beacon.data.cloud.service.ReportApi;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_ProvideReportApiFactory implements Factory<ReportApi> {
  private final ApiModule module;
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideReportApiFactory(ApiModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ReportApi get() {
    // Routes through the static method so both entry points share one creation path.
    return provideInstance(module, retrofitProvider);
  }

  public static ReportApi provideInstance(ApiModule module, Provider<Retrofit> retrofitProvider) {
    return proxyProvideReportApi(module, retrofitProvider.get());
  }

  public static ApiModule_ProvideReportApiFactory create(ApiModule module, Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideReportApiFactory(module, retrofitProvider);
  }

  public static ReportApi proxyProvideReportApi(ApiModule instance, Retrofit retrofit) {
    // A null ReportApi from the module causes a failure carrying this message.
    return Preconditions.checkNotNull(instance.provideReportApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
