package io.zalderel.droid.beacon.di;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * A {@link Factory} for creating {@link Gson} instances.
 */
public final class NetworkingModule_ProvideGsonFactory implements Factory<Gson> {
    private final NetworkingModule module;

    public NetworkingModule_ProvideGsonFactory(NetworkingModule module) {
        this.module = module;
    }

    @Override
    public Gson get() {
        return provideInstance(module);
    }

    public static Gson provideInstance(NetworkingModule module) {
        return proxyProvideGson(module);
    }

    public static NetworkingModule_ProvideGsonFactory create(NetworkingModule module) {
        return new NetworkingModule_ProvideGsonFactory(module);
    }

    public static Gson proxyProvideGson(NetworkingModule instance) {
        return Preconditions.checkNotNull(
                instance.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
