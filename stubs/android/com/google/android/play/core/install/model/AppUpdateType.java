// Stand-in for com.google.android.play.core.install.model.AppUpdateType
// (com.google.android.play:app-update); a phone build takes the real library.
package com.google.android.play.core.install.model;

public @interface AppUpdateType {
    int IMMEDIATE = 1;
}
