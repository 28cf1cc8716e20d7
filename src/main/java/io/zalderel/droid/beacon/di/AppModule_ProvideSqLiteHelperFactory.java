/*
 * Provides SQLiteHelper by calling AppModule.provideSqLiteHelper, which takes no arguments. A null
 * result is rejected, and this factory caches nothing, so each get() goes back to the module.
 */
package io.zalderel.droid.beacon.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.zalderel.droid.beacon.data.db.SQLiteHelper;

public final class AppModule_ProvideSqLiteHelperFactory implements Factory<SQLiteHelper> {
  private final AppModule module;

  public AppModule_ProvideSqLiteHelperFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public SQLiteHelper get() {
    return provideInstance(module);
  }

  public static SQLiteHelper provideInstance(AppModule module) {
    // No other dependency is resolved here; only the module is needed.
    return proxyProvideSqLiteHelper(module);
  }

  public static AppModule_ProvideSqLiteHelperFactory create(AppModule module) {
    return new AppModule_ProvideSqLiteHelperFactory(module);
  }

  public static SQLiteHelper proxyProvideSqLiteHelper(AppModule instance) {
    // A null helper from the module fails here with this message.
    return Preconditions.checkNotNull(instance.provideSqLiteHelper(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
