/*
 * Reacts only to the app's own package-replaced broadcast: sets UpdateCheck's notification icon
 * first, then hands it the context.
 */
package app.kalender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the package-replaced broadcast to UpdateCheck. */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent != null && Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            UpdateCheck.SMALL_ICON = R.drawable.ic_notify;
            UpdateCheck.afterReplaced(ctx);
        }
    }
}
