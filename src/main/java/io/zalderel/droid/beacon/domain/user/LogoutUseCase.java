/*
 * Returns the observable of CacheCleanDBManager.deleteCache. This use case makes no network call
 * of its own.
 */
package io.zalderel.droid.beacon.domain.user;

import io.zalderel.droid.beacon.data.db.CacheCleanDBManager;
import io.zalderel.droid.beacon.domain.UseCase;

import rx.Observable;

public class LogoutUseCase implements UseCase<Boolean> {
    CacheCleanDBManager dbManager = new CacheCleanDBManager();

    @Override
    public Observable<Boolean> execute() {
        return dbManager.deleteCache();
    }
}
