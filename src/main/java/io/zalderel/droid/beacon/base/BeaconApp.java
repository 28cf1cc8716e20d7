/*
 * Sets up the process-wide application object: onCreate builds the Dagger graph, injects the
 * database helper, then installs logging, Branch, build-specific setup and an RxJava hook. The
 * instance is reached statically through get(), which returns null until onCreate has run. The
 * database helper is closed in onTerminate, and the chat id lives only in memory.
 */
package io.zalderel.droid.beacon.base;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.multidex.MultiDex;

import io.branch.referral.Branch;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.data.db.SQLiteHelper;
import io.zalderel.droid.beacon.di.AppComponent;
import io.zalderel.droid.beacon.di.AppModule;
import io.zalderel.droid.beacon.di.DaggerApiComponent;
import io.zalderel.droid.beacon.di.DaggerAppComponent;
import io.zalderel.droid.beacon.helpers.RxJavaStackTracer;
import io.zalderel.droid.beacon.helpers.TimberLoggingTree;

import javax.inject.Inject;

import rx.plugins.RxJavaPlugins;

import timber.log.Timber;

public class BeaconApp extends Application {

    private static BeaconApp instance;
    private AppComponent appComponent;

    @Inject
    protected SQLiteHelper dbHelper;
    private String chatId = null;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // MultiDex.install has to run here, before any class from a secondary dex is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        appComponent = DaggerAppComponent.builder()
                .appModule(new AppModule(getApplicationContext()))
                .apiComponent(DaggerApiComponent.builder().build())
                .build();
        // Injection fills dbHelper, so everything after this line may rely on it being set.
        appComponent.inject(this);

        // Timber is planted before the two log lines below, so they are recorded.
        Timber.plant(new TimberLoggingTree());
        Branch.getAutoInstance(this);
        BuildTypeDependentInitializer.init(this);
        RxJavaPlugins.getInstance().registerObservableExecutionHook(new RxJavaStackTracer());
        Timber.i("Device information: %s", Utils.getDeviceInfo());
        Timber.i("App version: %s", Utils.getAppVersion(this));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        dbHelper.close();
    }

    public SQLiteOpenHelper getDatabaseHelper() {
        return dbHelper;
    }

    public static BeaconApp get() {
        return instance;
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    public String getChatId() {
        return this.chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }
}
