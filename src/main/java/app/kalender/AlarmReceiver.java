/*
 * Turns each broadcast from an armed alarm or a notification button into one call on Alarms: the
 * alarm arrives as JSON in the "a" extra, and the intent's action chooses ring, snooze or stop.
 */
package app.kalender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/** Receives the alarms' times and the snooze / stop actions of their notifications. */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String a = intent == null ? null : intent.getStringExtra("a");
        // A missing extra or bad JSON ends the broadcast quietly; an unknown action does too.
        if (a == null) return;
        Alarms.Alarm al;
        try {
            al = Alarms.Alarm.fromJson(new JSONObject(a));
        } catch (JSONException e) {
            return;
        }
        String act = intent.getAction();
        if (Alarms.ACTION_RING.equals(act)) Alarms.ring(ctx, al);
        else if (Alarms.ACTION_SNOOZE.equals(act)) Alarms.snooze(ctx, al, Store.snoozeMin(ctx));
        else if (Alarms.ACTION_STOP.equals(act)) Alarms.stop(ctx, al);
    }
}
