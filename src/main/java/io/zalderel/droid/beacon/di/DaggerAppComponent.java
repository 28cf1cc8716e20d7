/*
 * Fills injected fields on the application object and on each cloud client class. Construction
 * needs an AppModule, which supplies the SQLiteHelper, and an already built ApiComponent, which
 * supplies every API service and the Retrofit. Each public inject overload forwards to a private
 * injectX method that fetches the dependency and hands it to that type's MembersInjector. The
 * SQLiteHelper is cached once per component, while API objects are requested from the ApiComponent
 * on every injection, so whether they are reused depends on how that component provides them.
 */
package io.zalderel.droid.beacon.di;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.base.BeaconApp_MembersInjector;
import io.zalderel.droid.beacon.data.cloud.client.AmazonClient;
import io.zalderel.droid.beacon.data.cloud.client.AmazonClient_MembersInjector;
import io.zalderel.droid.beacon.data.cloud.client.ChatClient;
import io.zalderel.droid.beacon.data.cloud.client.ChatClient_MembersInjector;
import io.zalderel.droid.beacon.data.cloud.client.DocumentClient;
import io.zalderel.droid.beacon.data.cloud.client.DocumentClient_MembersInjector;
import io.zalderel.droid.beacon.data.cloud.client.EmergencyClient;
import io.zalderel.droid.beacon.data.cloud.client.EmergencyClient_MembersInjector;
import io.zalderel.droid.beacon.data.cloud.client.GeofenceClient;
import io.zalderel.droid.beacon.data.cloud.client.GeofenceClient_MembersInjector;
import io.zalderel.droid.beacon.data.cloud.client.LayerClient;
import io.zalderel.droid.beacon.data.cloud.client.LayerClient_MembersInjector;
import io.zalderel.droid.beacon.data.cloud.client.LocationClient;
import io.zalderel.droid.beacon.data.cloud.client.LocationClient_MembersInjector;
import io.zalderel.droid.beacon.data.cloud.client.ReportClient;
import io.zalderel.droid.beacon.data.cloud.client.ReportClient_MembersInjector;
import io.zalderel.droid.beacon.data.cloud.client.SearchClient;
import io.zalderel.droid.beacon.data.cloud.client.SearchClient_MembersInjector;
import io.zalderel.droid.beacon.data.cloud.client.ShareClient;
import io.zalderel.droid.beacon.data.cloud.client.ShareClient_MembersInjector;
import io.zalderel.droid.beacon.data.cloud.client.UserClient;
import io.zalderel.droid.beacon.data.cloud.client.UserClient_MembersInjector;
import io.zalderel.droid.beacon.data.cloud.client.UserContactClient;
import io.zalderel.droid.beacon.data.cloud.client.UserContactClient_MembersInjector;
import io.zalderel.droid.beacon.data.db.SQLiteHelper;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
    /**
     * Held only as a reference; this class keeps no copies of API objects and asks the component
     * again on each inject call.
     */
    private ApiComponent apiComponent;

    /**
     * Wrapped in DoubleCheck so every BeaconApp injected by this component receives the same
     * SQLiteHelper, created on the first injection.
     */
    private Provider<SQLiteHelper> provideSqLiteHelperProvider;

    /**
     * Reached only through Builder.build, which has already rejected a missing module or
     * component.
     */
    private DaggerAppComponent(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The SQLiteHelper factory is wrapped here but not invoked; building the helper waits until
     * injectBeaconApp runs.
     */
    private void initialize(final Builder builder) {

        this.provideSqLiteHelperProvider =
                DoubleCheck.provider(
                    AppModule_ProvideSqLiteHelperFactory.create(builder.appModule));

        // Stored as given; no ApiComponent accessor is called yet, so no networking objects are
        // created during construction.
        this.apiComponent = builder.apiComponent;
    }

    /**
     * Java picks the overload by the argument's static type, so a client must be passed as its own
     * class for the matching field to be filled.
     */
    @Override
    public void inject(BeaconApp beaconApp) {
        injectBeaconApp(beaconApp);
    }

    @Override
    public void inject(ShareClient shareClient) {
        injectShareClient(shareClient);
    }

    @Override
    public void inject(AmazonClient amazonClient) {
        injectAmazonClient(amazonClient);
    }

    @Override
    public void inject(ChatClient chatClient) {
        injectChatClient(chatClient);
    }

    @Override
    public void inject(DocumentClient documentClient) {
        injectDocumentClient(documentClient);
    }

    @Override
    public void inject(EmergencyClient emergencyClient) {
        injectEmergencyClient(emergencyClient);
    }

    @Override
    public void inject(LayerClient layerClient) {
        injectLayerClient(layerClient);
    }

    @Override
    public void inject(SearchClient searchClient) {
        injectSearchClient(searchClient);
    }

    @Override
    public void inject(GeofenceClient geofenceClient) {
        injectGeofenceClient(geofenceClient);
    }

    @Override
    public void inject(LocationClient locationClient) {
        injectLocationClient(locationClient);
    }

    @Override
    public void inject(ReportClient reportClient) {
        injectReportClient(reportClient);
    }

    @Override
    public void inject(UserContactClient userContactClient) {
        injectUserContactClient(userContactClient);
    }

    @Override
    public void inject(UserClient userClient) {
        injectUserClient(userClient);
    }

    /**
     * Sets the app's dbHelper field; inject discards the returned instance.
     */
    private BeaconApp injectBeaconApp(BeaconApp instance) {
        BeaconApp_MembersInjector.injectDbHelper(instance, provideSqLiteHelperProvider.get());
        return instance;
    }

    private ShareClient injectShareClient(ShareClient instance) {
        // If the ApiComponent returns null, checkNotNull throws NullPointerException with this
        // message before the field is set, so this path never leaves the client holding null.
        ShareClient_MembersInjector.injectSharingApi(instance,
            Preconditions.checkNotNull(apiComponent.sharingApi(),
                "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    private AmazonClient injectAmazonClient(AmazonClient instance) {
        AmazonClient_MembersInjector.injectAmazonApi(instance,
                Preconditions.checkNotNull(apiComponent.amazonApi(),
                "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    /**
     * Each client below follows the same pattern: one API accessor call, one null check, one field
     * set.
     */
    private ChatClient injectChatClient(ChatClient instance) {
        ChatClient_MembersInjector.injectApi(instance,
                Preconditions.checkNotNull(apiComponent.chatApi(),
                "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    private DocumentClient injectDocumentClient(DocumentClient instance) {
        DocumentClient_MembersInjector.injectApi(instance,
                Preconditions.checkNotNull(apiComponent.documentApi(),
                "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    private EmergencyClient injectEmergencyClient(EmergencyClient instance) {
        EmergencyClient_MembersInjector.injectApi(instance,
                Preconditions.checkNotNull(apiComponent.emergencyApi(),
                "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    private LayerClient injectLayerClient(LayerClient instance) {
        LayerClient_MembersInjector.injectApi(instance,
                Preconditions.checkNotNull(apiComponent.layerApi(),
                "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    private SearchClient injectSearchClient(SearchClient instance) {
        SearchClient_MembersInjector.injectApi(instance,
                Preconditions.checkNotNull(apiComponent.searchApi(),
                "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    private GeofenceClient injectGeofenceClient(GeofenceClient instance) {
        GeofenceClient_MembersInjector.injectApi(instance,
                Preconditions.checkNotNull(apiComponent.geofenceApi(),
                "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    private LocationClient injectLocationClient(LocationClient instance) {
        LocationClient_MembersInjector.injectApi(instance,
                Preconditions.checkNotNull(apiComponent.locationApi(),
                "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    private ReportClient injectReportClient(ReportClient instance) {
        ReportClient_MembersInjector.injectApi(instance,
                Preconditions.checkNotNull(apiComponent.reportApi(),
                "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    private UserContactClient injectUserContactClient(UserContactClient instance) {
        UserContactClient_MembersInjector.injectApi(instance,
                Preconditions.checkNotNull(apiComponent.userContactApi(),
                "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    /**
     * UserClient is the only client here that takes two dependencies. The UserApi field is set
     * first, so if retrofit() then returns null, the instance is left with its API set but no
     * Retrofit.
     */
    private UserClient injectUserClient(UserClient instance) {
        UserClient_MembersInjector.injectApi(instance,
                Preconditions.checkNotNull(apiComponent.userApi(),
                "Cannot return null from a non-@Nullable component method"));
        // Retrofit comes through a separate accessor; whether it is the same object behind userApi
        // depends on the ApiComponent given to the builder.
        UserClient_MembersInjector.injectRetrofit(instance,
                Preconditions.checkNotNull(apiComponent.retrofit(),
                "Cannot return null from a non-@Nullable component method"));
        return instance;
    }


    public static final class Builder {
        /**
         * Both fields start null and stay null until their setters run; build checks them.
         */
        private AppModule appModule;

        private ApiComponent apiComponent;

        private Builder() {}

        /**
         * No defaults are made here: a missing AppModule or ApiComponent throws
         * IllegalStateException naming the absent type, for example
         * "io.zalderel.droid.beacon.di.AppModule must be set".
         */
        public AppComponent build() {
            if (appModule == null) {
                throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
            }
            // Checked second, so when both are missing the message names AppModule.
            if (apiComponent == null) {
                throw new IllegalStateException(ApiComponent.class.getCanonicalName() + " must be set");
            }
            return new DaggerAppComponent(this);
        }

        public Builder appModule(AppModule appModule) {
            // A null argument throws NullPointerException at once, so build's own null checks
            // catch only values that were never set.
            this.appModule = Preconditions.checkNotNull(appModule);
            return this;
        }

        public Builder apiComponent(ApiComponent apiComponent) {
            this.apiComponent = Preconditions.checkNotNull(apiComponent);
            return this;
        }
    }
}
