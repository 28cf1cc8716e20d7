/*
 * Builds the shared HTTP stack for ApiComponent. A single Gson feeds the Retrofit converter, and a
 * single OkHttpClient carries timeouts, the auth interceptor and request logging. Retrofit
 * combines both with API_BASE_URL and the custom call adapter, and ApiModule then creates every
 * service from it.
 */
package io.zalderel.droid.beacon.di

import android.net.Uri
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import io.zalderel.droid.beacon.BuildConfig
import io.zalderel.droid.beacon.base.util.Utils
import io.zalderel.droid.beacon.data.cloud.AuthInterceptor
import io.zalderel.droid.beacon.data.cloud.adapter.BeaconRxJavaCallAdapterFactory
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
class NetworkingModule {

    @Provides
    @Singleton
    fun provideGson(): Gson {
        return Utils.gson()
    }

    @Provides
    @Singleton
    fun provideHttpClient(): OkHttpClient {
        // Connect timeout is 10,000 ms. Reads and writes each allow 20 s.
        val clientBuilder = OkHttpClient.Builder()
            .connectTimeout(connectTimeoutMS.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)


        // Interceptors run in the order they are added, so the logger sees the request as
        // AuthInterceptor passes it on. The !! on each host throws while the client is being built
        // if a base URL has no host.
        return clientBuilder
            .addInterceptor(
                AuthInterceptor(
                    listOf(
                        Uri.parse(BuildConfig.RESET_PASSWORD_BASE_URL).host!!,
                        Uri.parse(BuildConfig.API_BASE_URL).host!!
                    ),
                    connectTimeoutMS
                )

            )
            .addInterceptor(HttpLoggingInterceptor().apply {
                // BASIC logs only the request and response lines, not headers or bodies.
                level = HttpLoggingInterceptor.Level.BASIC
            })
            .build()
    }

    @Provides
    @Singleton
    fun provideRetrofit(gson: Gson, client: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(BeaconRxJavaCallAdapterFactory.create())
            .client(client)
            .build()
    }

    companion object {
        /**
         * Shared by the client's connect timeout and AuthInterceptor, so both use the same value.
         */
        private const val connectTimeoutMS = 10000
    }
}
