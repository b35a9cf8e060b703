// Stand-in for com.google.android.play.core.install.model.UpdateAvailability
// (com.google.android.play:app-update); a phone build takes the real library.
package com.google.android.play.core.install.model;

public @interface UpdateAvailability {
    int UPDATE_NOT_AVAILABLE = 1;
    int UPDATE_AVAILABLE = 2;
}
