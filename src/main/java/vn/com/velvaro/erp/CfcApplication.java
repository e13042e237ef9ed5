/*
 * On process start, onCreate runs the notification channel, push and updater setup calls in that
 * order, and IO is one shared single-thread executor that runs background tasks one after another.
 */
package vn.com.velvaro.erp;

import android.app.Application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CfcApplication extends Application {
    static final ExecutorService IO = Executors.newSingleThreadExecutor();

    @Override public void onCreate() {
        super.onCreate();
        NativeNotifications.channels(this);
        PushCoordinator.initializeSaved(this);
        AppUpdater.schedule(this);
    }
}
