package io.zalderel.droid.beacon.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

/**
 * A {@link Factory} for creating {@link OkHttpClient} instances.
 */
public final class NetworkingModule_ProvideHttpClientFactory implements Factory<OkHttpClient> {
    private final NetworkingModule module;

    public NetworkingModule_ProvideHttpClientFactory(NetworkingModule module) {
        this.module = module;
    }

    @Override
    public OkHttpClient get() {
        return provideInstance(module);
    }

    public static OkHttpClient provideInstance(NetworkingModule module) {
        return proxyProvideHttpClient(module);
    }

    public static NetworkingModule_ProvideHttpClientFactory create(NetworkingModule module) {
        return new NetworkingModule_ProvideHttpClientFactory(module);
    }

    public static OkHttpClient proxyProvideHttpClient(NetworkingModule instance) {
        return Preconditions.checkNotNull(
                instance.provideHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
