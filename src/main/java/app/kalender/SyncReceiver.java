/*
 * Runs a background sync when the sync alarm fires: goAsync keeps the broadcast alive while a
 * background thread does one blocking exchange, records an I/O failure as the error, then re-arms
 * the alarm and finishes.
 */
package app.kalender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/** Alarm receiver for the background sync. */
public class SyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null || !Sync.ACTION_SYNC.equals(intent.getAction())) {
            return;
        }
        final Context app = ctx.getApplicationContext();
        final PendingResult pr = goAsync();
        Lib.BG.execute(() -> {
            try {
                if (Sync.configured(app)) {
                    Sync.runBlocking(app);
                }
            } catch (IOException e) {
                Cal.get(app).setError(e.getMessage());
            } catch (RuntimeException ignored) {
            } finally {
                // Re-arming in finally keeps the one-shot alarm repeating even after a failed or
                // skipped sync.
                Sync.scheduleBackground(app); // re-plan the alarm
                pr.finish();
            }
        });
    }
}
