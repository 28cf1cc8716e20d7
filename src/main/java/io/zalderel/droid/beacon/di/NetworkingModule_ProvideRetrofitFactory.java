/*
 * Supplies Retrofit objects by resolving Gson and OkHttpClient from their providers and passing
 * them to NetworkingModule.provideRetrofit. It caches nothing: each get calls the module again,
 * and DaggerApiComponent gets single-instance behaviour by wrapping this factory in DoubleCheck.
 */
package io.zalderel.droid.beacon.di;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * A {@link Factory} for creating {@link Retrofit} instances.
 */
public final class NetworkingModule_ProvideRetrofitFactory implements Factory<Retrofit> {
    private final NetworkingModule module;
    private final Provider<Gson> gsonProvider;
    private final Provider<OkHttpClient> clientProvider;

    public NetworkingModule_ProvideRetrofitFactory(
            NetworkingModule module,
            Provider<Gson> gsonProvider,
            Provider<OkHttpClient> clientProvider) {
        this.module = module;
        this.gsonProvider = gsonProvider;
        this.clientProvider = clientProvider;
    }

    @Override
    public Retrofit get() {
        return provideInstance(module, gsonProvider, clientProvider);
    }

    public static Retrofit provideInstance(
            NetworkingModule module,
            Provider<Gson> gsonProvider,
            Provider<OkHttpClient> clientProvider) {
        // Both providers are resolved at call time, Gson first, so their own caching decides
        // whether repeated calls reuse the same objects.
        return proxyProvideRetrofit(module, gsonProvider.get(), clientProvider.get());
    }

    public static NetworkingModule_ProvideRetrofitFactory create(
            NetworkingModule module,
            Provider<Gson> gsonProvider,
            Provider<OkHttpClient> clientProvider) {
        return new NetworkingModule_ProvideRetrofitFactory(module, gsonProvider, clientProvider);
    }

    public static Retrofit proxyProvideRetrofit(
            NetworkingModule instance, Gson gson, OkHttpClient okHttpClient) {
        // A null from provideRetrofit throws NullPointerException with this message rather than
        // reaching callers.
        return Preconditions.checkNotNull(
                instance.provideRetrofit(gson, okHttpClient),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
