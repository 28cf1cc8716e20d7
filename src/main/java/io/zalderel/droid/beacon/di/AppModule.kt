package io.zalderel.droid.beacon.di

import android.content.Context
import dagger.Module
import dagger.Provides
import io.zalderel.droid.beacon.data.db.SQLiteHelper

/**
 * Provides the app's database helper. Scoped like AppComponent, so one helper per component.
 */
@Module
class AppModule(private val context: Context) {

    @Provides
    @AppScope
    fun provideSqLiteHelper(): SQLiteHelper {
        return SQLiteHelper(context)
    }
}
