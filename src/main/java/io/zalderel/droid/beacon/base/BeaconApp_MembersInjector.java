/*
 * Injects BeaconApp's dbHelper field: injectMembers asks the provider for a SQLiteHelper on each
 * call and writes it straight into the field. This works because the field is protected and this
 * class is in the same package.
 */
package io.zalderel.droid.beacon.base;

import dagger.MembersInjector;

import io.zalderel.droid.beacon.data.db.SQLiteHelper;

import javax.inject.Provider;

public final class BeaconApp_MembersInjector implements MembersInjector<BeaconApp> {
  private final Provider<SQLiteHelper> dbHelperProvider;

  public BeaconApp_MembersInjector(Provider<SQLiteHelper> dbHelperProvider) {
    this.dbHelperProvider = dbHelperProvider;
  }

  public static MembersInjector<BeaconApp> create(Provider<SQLiteHelper> dbHelperProvider) {
    return new BeaconApp_MembersInjector(dbHelperProvider);
  }

  @Override
  public void injectMembers(BeaconApp instance) {
    injectDbHelper(instance, dbHelperProvider.get());
  }

  public static void injectDbHelper(BeaconApp instance, SQLiteHelper dbHelper) {
    instance.dbHelper = dbHelper;
  }
}
