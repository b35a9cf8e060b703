// Stand-in for com.google.android.play.core.appupdate.AppUpdateInfo
// (com.google.android.play:app-update); a phone build takes the real library.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    private final int availability;
    private final int versionCode;

    AppUpdateInfo(int availability, int versionCode) {
        this.availability = availability;
        this.versionCode = versionCode;
    }

    public int updateAvailability() { return availability; }

    public int availableVersionCode() { return versionCode; }
}
