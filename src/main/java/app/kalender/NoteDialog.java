/*
 * Builds a dialog with the day's ISO date as heading and a multi-line field prefilled from the
 * stored note. Save hands the edited text to Cal's setNote for that day, Clear hands it an empty
 * string, and Cancel only dismisses. Nothing is written until a button is pressed.
 */
package app.kalender;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.time.LocalDate;

/** Dialog to edit or clear the note of one day. */
final class NoteDialog {

    private NoteDialog() {}

    static void show(Activity a, LocalDate day) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(a, 18), Ui.dp(a, 12), Ui.dp(a, 18), Ui.dp(a, 6));
        col.addView(Ui.text(a, a.getString(R.string.note_title, day.toString()),
                18, Ui.TEXT, true));
        FixedCursorEditText text = new FixedCursorEditText(a);
        text.setTextColor(Ui.TEXT);
        text.setHint(R.string.note_hint);
        text.setHintTextColor(Ui.DIM);
        // The font size is 16 multiplied by Ui.scale, not a fixed value.
        text.setTextSize(Ui.scale * 16);
        text.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        text.setMinLines(5);
        text.setGravity(Gravity.TOP | Gravity.START);
        text.setBackground(Ui.round(Ui.CARD, 10, a));
        text.setPadding(Ui.dp(a, 12), Ui.dp(a, 10),
                Ui.dp(a, 12), Ui.dp(a, 10));
        text.setText(Cal.get(a).noteOn(day));
        // -1 and -2 are the Android MATCH_PARENT and WRAP_CONTENT values, so the field spans the
        // full column width.
        col.addView(text, Ui.lpMargin(a, -1, -2, 0, 0, 10, 0, 0));
        // The save lambda reads the field only when the button is pressed, so it stores what the
        // user typed and not the prefilled text.
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setView(col)
                .setPositiveButton(R.string.save,
                        (d, w) -> Cal.get(a).setNote(day, text.getText().toString()))
                .setNeutralButton(R.string.note_clear,
                        (d, w) -> Cal.get(a).setNote(day, ""))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
