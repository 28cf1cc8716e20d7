/*
 * Dagger component that owns the networking graph: one Gson, OkHttpClient and Retrofit from
 * NetworkingModule, plus one service proxy per API interface from ApiModule. Its provision methods
 * are the only bindings a dependent component such as AppComponent can use, so a new API needs
 * both an ApiModule provider and a method here.
 */
package io.zalderel.droid.beacon.di

import com.google.gson.Gson
import dagger.Component
import io.zalderel.droid.beacon.data.cloud.service.AmazonApi
import io.zalderel.droid.beacon.data.cloud.service.ChatApi
import io.zalderel.droid.beacon.data.cloud.service.DocumentApi
import io.zalderel.droid.beacon.data.cloud.service.EmergencyApi
import io.zalderel.droid.beacon.data.cloud.service.GeofenceApi
import io.zalderel.droid.beacon.data.cloud.service.LayerApi
import io.zalderel.droid.beacon.data.cloud.service.LocationApi
import io.zalderel.droid.beacon.data.cloud.service.ReportApi
import io.zalderel.droid.beacon.data.cloud.service.SearchApi
import io.zalderel.droid.beacon.data.cloud.service.SharingApi
import io.zalderel.droid.beacon.data.cloud.service.UserApi
import io.zalderel.droid.beacon.data.cloud.service.UserContactApi
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit

@Singleton
@Component(modules = [NetworkingModule::class, ApiModule::class])
interface ApiComponent {
    fun gson(): Gson
    fun httpClient(): OkHttpClient
    fun retrofit(): Retrofit
    fun geofenceApi(): GeofenceApi
    fun locationApi(): LocationApi
    fun sharingApi(): SharingApi
    fun reportApi(): ReportApi
    fun amazonApi(): AmazonApi
    fun userContactApi(): UserContactApi
    fun userApi(): UserApi
    fun searchApi(): SearchApi
    fun emergencyApi(): EmergencyApi
    fun documentApi(): DocumentApi
    fun chatApi(): ChatApi
    fun layerApi(): LayerApi
}
