/*
 * Builds one shared networking stack and hands out the API services made from it. The builder
 * supplies a NetworkingModule and an ApiModule, using a default for either one left unset.
 * initialize then chains the providers so that Gson and OkHttpClient feed Retrofit, and Retrofit
 * feeds every API service factory. Each provider is wrapped in DoubleCheck, so nothing is built at
 * construction: the first accessor call creates the objects it needs, and later calls on the same
 * component return those same instances.
 */
package io.zalderel.droid.beacon.di;

import com.google.gson.Gson;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import io.zalderel.droid.beacon.data.cloud.service.AmazonApi;
import io.zalderel.droid.beacon.data.cloud.service.ChatApi;
import io.zalderel.droid.beacon.data.cloud.service.DocumentApi;
import io.zalderel.droid.beacon.data.cloud.service.EmergencyApi;
import io.zalderel.droid.beacon.data.cloud.service.GeofenceApi;
import io.zalderel.droid.beacon.data.cloud.service.LayerApi;
import io.zalderel.droid.beacon.data.cloud.service.LocationApi;
import io.zalderel.droid.beacon.data.cloud.service.ReportApi;
import io.zalderel.droid.beacon.data.cloud.service.SearchApi;
import io.zalderel.droid.beacon.data.cloud.service.SharingApi;
import io.zalderel.droid.beacon.data.cloud.service.UserApi;
import io.zalderel.droid.beacon.data.cloud.service.UserContactApi;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Two instances of this component build separate Gson, client and Retrofit objects; sharing holds
 * only within one instance.
 */
public final class DaggerApiComponent implements ApiComponent {
    /**
     * Each provider field is assigned once in initialize and wraps a factory in DoubleCheck, which
     * creates the value on the first get and caches it in a thread-safe way.
     */
    private Provider<Gson> provideGsonProvider;

    private Provider<OkHttpClient> provideHttpClientProvider;

    private Provider<Retrofit> provideRetrofitProvider;

    private Provider<AmazonApi> provideAmazonApiProvider;

    private Provider<SharingApi> provideSharingApiProvider;

    private Provider<ChatApi> provideChatApiProvider;

    private Provider<DocumentApi> provideDocumentApiProvider;

    private Provider<EmergencyApi> provideEmergencyApiProvider;

    private Provider<LayerApi> provideLayerApiProvider;

    private Provider<SearchApi> provideSearchApiProvider;

    private Provider<GeofenceApi> provideGeofenceApiProvider;

    private Provider<LocationApi> provideLocationApiProvider;

    private Provider<ReportApi> provideReportApiProvider;

    private Provider<UserApi> provideUserApiProvider;

    private Provider<UserContactApi> provideUserContactApiProvider;

    /**
     * Private, so the only way in is Builder.build, which makes sure both modules are non-null
     * before initialize reads them.
     */
    private DaggerApiComponent(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Shortcut for a component built from default-constructed modules, the same as
     * builder().build().
     */
    public static ApiComponent create() {
        return builder().build();
    }

    /**
     * Assignment order matters: the Retrofit factory captures the Gson and client provider fields
     * by value, and each API factory captures the Retrofit provider field. Moving a line above its
     * dependencies would pass null and fail on the first get.
     */
    private void initialize(final Builder builder) {

        this.provideGsonProvider =
            DoubleCheck.provider(
                NetworkingModule_ProvideGsonFactory.create(builder.networkingModule));

        this.provideHttpClientProvider =
            DoubleCheck.provider(
                NetworkingModule_ProvideHttpClientFactory.create(builder.networkingModule));

        // Retrofit depends on both providers above, so resolving it also creates Gson and
        // OkHttpClient if they have not been built yet.
        this.provideRetrofitProvider =
            DoubleCheck.provider(
                NetworkingModule_ProvideRetrofitFactory.create(
                    builder.networkingModule, provideGsonProvider, provideHttpClientProvider));

        // Every API factory below receives the same cached Retrofit provider, so each service
        // interface is created from one Retrofit and therefore from one OkHttpClient and one Gson.
        this.provideAmazonApiProvider =
            DoubleCheck.provider(
                ApiModule_ProvideAmazonApiFactory.create(builder.apiModule, provideRetrofitProvider));

        this.provideSharingApiProvider =
                DoubleCheck.provider(
                        ApiModule_ProvideSharingApiFactory.create(builder.apiModule, provideRetrofitProvider));


        this.provideChatApiProvider =
                DoubleCheck.provider(
                        ApiModule_ProvideChatApiFactory.create(builder.apiModule, provideRetrofitProvider));

        this.provideDocumentApiProvider =
                DoubleCheck.provider(
                        ApiModule_ProvideDocumentApiFactory.create(builder.apiModule, provideRetrofitProvider));

        this.provideEmergencyApiProvider =
                DoubleCheck.provider(
                        ApiModule_ProvideEmergencyApiFactory.create(builder.apiModule, provideRetrofitProvider));

        this.provideLayerApiProvider =
                DoubleCheck.provider(
                        ApiModule_ProvideLayerApiFactory.create(builder.apiModule, provideRetrofitProvider));

        this.provideSearchApiProvider =
                DoubleCheck.provider(
                        ApiModule_ProvideSearchApiFactory.create(builder.apiModule, provideRetrofitProvider));

        this.provideGeofenceApiProvider =
                DoubleCheck.provider(
                        ApiModule_ProvideGeofenceApiFactory.create(builder.apiModule, provideRetrofitProvider));


        this.provideLocationApiProvider =
                DoubleCheck.provider(
                        ApiModule_ProvideLocationApiFactory.create(builder.apiModule, provideRetrofitProvider));

        this.provideReportApiProvider =
                DoubleCheck.provider(
                        ApiModule_ProvideReportApiFactory.create(builder.apiModule, provideRetrofitProvider));


        this.provideUserApiProvider =
                DoubleCheck.provider(
                        ApiModule_ProvideUserApiFactory.create(builder.apiModule, provideRetrofitProvider));

        this.provideUserContactApiProvider =
                DoubleCheck.provider(
                        ApiModule_ProvideUserContactApiFactory.create(builder.apiModule, provideRetrofitProvider));
    }

    @Override
    public AmazonApi amazonApi() {
        // The first call to any API accessor builds the Retrofit chain; for example, amazonApi()
        // followed by chatApi() creates Gson, the client and Retrofit once, then two separate
        // service objects.
        return provideAmazonApiProvider.get();
    }

    @Override
    public Gson gson() {
        // Returns the same Gson instance that was passed into the Retrofit factory, so callers
        // outside Retrofit share that object.
        return provideGsonProvider.get();
    }

    @Override
    public OkHttpClient httpClient() {
        return provideHttpClientProvider.get();
    }

    @Override
    public Retrofit retrofit() {
        return provideRetrofitProvider.get();
    }

    @Override
    public SharingApi sharingApi() {
        return provideSharingApiProvider.get();
    }

    @Override
    public ChatApi chatApi() {
        return provideChatApiProvider.get();
    }


    @Override
    public DocumentApi documentApi() {
        return provideDocumentApiProvider.get();
    }

    @Override
    public EmergencyApi emergencyApi() {
        return provideEmergencyApiProvider.get();
    }

    @Override
    public LayerApi layerApi() {
        return provideLayerApiProvider.get();
    }

    @Override
    public SearchApi searchApi() {
        return provideSearchApiProvider.get();
    }

    @Override
    public GeofenceApi geofenceApi() {
        return provideGeofenceApiProvider.get();
    }

    @Override
    public LocationApi locationApi() {
        return provideLocationApiProvider.get();
    }

    @Override
    public ReportApi reportApi() {
        return provideReportApiProvider.get();
    }

    @Override
    public UserApi userApi() {
        return provideUserApiProvider.get();
    }

    @Override
    public UserContactApi userContactApi() {
        return provideUserContactApiProvider.get();
    }

    public static final class Builder {
        private ApiModule apiModule;

        private NetworkingModule networkingModule;

        private Builder() {}

        public ApiComponent build() {
            // A missing module gets a no-argument default, so build never fails for want of one.
            if (apiModule == null) {
                this.apiModule = new ApiModule();
            }
            if (networkingModule == null) {
                this.networkingModule = new NetworkingModule();
            }
            return new DaggerApiComponent(this);
        }

        public Builder networkingModule(NetworkingModule networkingModule) {
            // A null argument throws NullPointerException here instead of surfacing later as a
            // failed provision.
            this.networkingModule = Preconditions.checkNotNull(networkingModule);
            return this;
        }

        public Builder apiModule(ApiModule apiModule) {
            this.apiModule = Preconditions.checkNotNull(apiModule);
            return this;
        }
    }
}
