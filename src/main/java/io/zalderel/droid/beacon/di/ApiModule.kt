/*
 * Creates one Retrofit proxy for each service interface from the shared Retrofit instance. Because
 * of @Singleton, each interface gets a single proxy per ApiComponent, and that proxy uses the base
 * URL, Gson converter, call adapter and OkHttpClient that NetworkingModule configured. A new
 * service needs a provider here and a matching provision method on ApiComponent.
 */
package io.zalderel.droid.beacon.di

import dagger.Module
import dagger.Provides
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
import retrofit2.Retrofit

@Module
class ApiModule {

    @Provides
    @Singleton
    fun provideSharingApi(retrofit: Retrofit) = retrofit.create(SharingApi::class.java)!!

    @Provides
    @Singleton
    fun provideAmazonApi(retrofit: Retrofit) = retrofit.create(AmazonApi::class.java)!!

    @Provides
    @Singleton
    fun provideChatApi(retrofit: Retrofit) = retrofit.create(ChatApi::class.java)!!

    @Provides
    @Singleton
    fun provideDocumentApi(retrofit: Retrofit) = retrofit.create(DocumentApi::class.java)!!

    @Provides
    @Singleton
    fun provideEmergencyApi(retrofit: Retrofit) = retrofit.create(EmergencyApi::class.java)!!

    @Provides
    @Singleton
    fun provideLayerApi(retrofit: Retrofit) = retrofit.create(LayerApi::class.java)!!

    @Provides
    @Singleton
    fun provideSearchApi(retrofit: Retrofit) = retrofit.create(SearchApi::class.java)!!

    @Provides
    @Singleton
    fun provideGeofenceApi(retrofit: Retrofit) = retrofit.create(GeofenceApi::class.java)!!

    @Provides
    @Singleton
    fun provideLocationApi(retrofit: Retrofit) = retrofit.create(LocationApi::class.java)!!

    @Provides
    @Singleton
    fun provideReportApi(retrofit: Retrofit) = retrofit.create(ReportApi::class.java)!!

    @Provides
    @Singleton
    fun provideUserApi(retrofit: Retrofit) = retrofit.create(UserApi::class.java)!!

    @Provides
    @Singleton
    fun provideUserContactApi(retrofit: Retrofit) = retrofit.create(UserContactApi::class.java)!!
}
