package io.zalderel.droid.beacon.di

import javax.inject.Scope
import kotlin.annotation.AnnotationRetention

/**
 * Defines the app-scoped dependencies.
 * Usage: Add "@AppScope" to the component interface
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class AppScope
