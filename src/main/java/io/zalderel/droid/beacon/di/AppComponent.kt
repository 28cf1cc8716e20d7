/*
 * App-level Dagger component that fills @Inject members of the application object and the cloud
 * client classes passed to its inject methods. Any binding from ApiComponent that these members
 * can use must be exposed through ApiComponent's provision methods. Types defined in AppModule are
 * added on top.
 */
package io.zalderel.droid.beacon.di

import dagger.Component
import io.zalderel.droid.beacon.base.BeaconApp
import io.zalderel.droid.beacon.data.cloud.client.AmazonClient
import io.zalderel.droid.beacon.data.cloud.client.ChatClient
import io.zalderel.droid.beacon.data.cloud.client.DocumentClient
import io.zalderel.droid.beacon.data.cloud.client.EmergencyClient
import io.zalderel.droid.beacon.data.cloud.client.GeofenceClient
import io.zalderel.droid.beacon.data.cloud.client.LayerClient
import io.zalderel.droid.beacon.data.cloud.client.LocationClient
import io.zalderel.droid.beacon.data.cloud.client.ReportClient
import io.zalderel.droid.beacon.data.cloud.client.SearchClient
import io.zalderel.droid.beacon.data.cloud.client.ShareClient
import io.zalderel.droid.beacon.data.cloud.client.UserClient
import io.zalderel.droid.beacon.data.cloud.client.UserContactClient

@AppScope
@Component(dependencies = [ApiComponent::class], modules = [AppModule::class])
interface AppComponent {

    /**
     * Members injection only fills fields of an instance that already exists. The caller must
     * invoke it before those fields are read.
     */
    fun inject(application: BeaconApp)

    fun inject(client: GeofenceClient)

    fun inject(client: SearchClient)

    fun inject(client: LocationClient)

    fun inject(client: UserContactClient)

    fun inject(client: ReportClient)

    fun inject(client: UserClient)

    fun inject(client: ShareClient)

    fun inject(client: EmergencyClient)

    fun inject(client: DocumentClient)

    fun inject(client: ChatClient)

    fun inject(client: LayerClient)

    fun inject(amazonClient: AmazonClient)

}
