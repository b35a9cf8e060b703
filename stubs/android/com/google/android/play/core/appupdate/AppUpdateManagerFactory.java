// Stand-in for com.google.android.play.core.appupdate.AppUpdateManagerFactory
// (com.google.android.play:app-update), whose engine needs the Play Store app; a phone build
// takes the real library.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {}

    /** A manager with no store behind it: it always answers that no update is available. */
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager() {
            @Override
            public Task<AppUpdateInfo> getAppUpdateInfo() {
                Task<AppUpdateInfo> t = new Task<>();
                t.setResult(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, 0));
                return t;
            }

            // Like the real one for an info that allows no update; there is no store to run a flow.
            @Override
            public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType,
                    Activity activity, int requestCode) {
                return false;
            }
        };
    }
}
