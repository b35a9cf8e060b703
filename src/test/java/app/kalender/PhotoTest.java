/*
 * Exercises PhotoActivity end to end under Robolectric. picture() draws known lines of text on
 * white, saves them as PNG or JPEG, and can turn the picture with EXIF orientation 6. The tests
 * feed that file in through a pick result, the camera's output URI or a share intent. Once the
 * page is read, p.auto holds the date and time found. The user then steps through the time, place
 * and comment steps, ringing lines with ring or ringRows, which map picture rows into CircleView's
 * coordinates. Finishing opens a dialog whose positive button saves the event, stores a jump date
 * and finishes the activity.
 */
package app.kalender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Event from photo: pictures made here are read by the text recognition and turned into events. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    private static final String[] NOTICE = {
            "Loppis i Folkets hus", "Lördag 14 mars 2026 kl. 19.00", "Storgatan 5, Umeå", "Ta med egen kopp" };
    private PhotoActivity p;

    /**
     * Cal is reset before each test.
     */
    @Before
    public void reset() { Cal.resetForTest(-1); }

    /** 📷 in MainActivity's header opens PhotoActivity. */
    private void openFromMain() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.click(main.getWindow().getDecorView(), "📷");
        // PhotoActivity is built from the intent MainActivity started on the 📷 tap, so this also
        // checks where that button leads.
        p = Robolectric.buildActivity(PhotoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private View screen() { return p.getWindow().getDecorView(); }
    private String s(int id, Object... a) { return p.getString(id, a); }

    /** Printed lines on white, 120 px apart; rotated -90° with EXIF orientation 6 when asked. */
    private File picture(String name, boolean exif6, String... lines) throws Exception {
        // Each line takes 120 px, plus a 60 px margin; four lines give a height of 540. Line i has
        // its baseline at 100 + 120i, with x at 40.
        Bitmap b = Bitmap.createBitmap(1000, 120 * lines.length + 60, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(48);
        for (int i = 0; i < lines.length; i++) c.drawText(lines[i], 40, 100 + 120 * i, paint);
        if (exif6) {
            Matrix m = new Matrix();
            // Turned -90° here, so orientation 6, which asks for a 90° clockwise turn, brings the
            // text upright again.
            m.postRotate(-90);
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        }
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The format follows the file name's suffix; quality 95 only affects JPEG.
            b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        if (exif6) {
            // The orientation is written into the file after it has been compressed and saved.
            ExifInterface e = new ExifInterface(f.getPath());
            e.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
            e.saveAttributes();
        }
        return f;
    }

    /** Rings a line of the picture through CircleView's touch path and waits for its text. */
    private void ring(int line) throws InterruptedException {
        ringRows(50 + 120 * line, 120 + 120 * line);
    }

    /** Rings the picture's rows top to bottom, which may lie above it, and waits for any text. */
    private void ringRows(int top, int bottom) throws InterruptedException {
        CircleView cv = p.circleForTest();
        Bitmap b = cv.bitmap();
        // k is the fit-centre scale, the smaller of the two ratios, and dx and dy are the margins.
        // Bitmap point (x, y) therefore maps to (dx + x·k, dy + y·k), and the ring spans x from 30
        // to 980 of the 1000 px width.
        float k = Math.min(cv.getWidth() / (float) b.getWidth(), cv.getHeight() / (float) b.getHeight());
        float dx = (cv.getWidth() - b.getWidth() * k) / 2, dy = (cv.getHeight() - b.getHeight() * k) / 2;
        cv.testRing(dx + 30 * k, dy + top * k, dx + 980 * k, dy + bottom * k);
        // The read is finished when the photo_reading text is gone from the screen.
        Views.waitFor(() -> !Views.text(screen()).contains(s(R.string.photo_reading)), 30);
    }

    private String day(LocalDate d) {
        // Formats the date in the app's language from Lang.code, capitalised the way
        // MainActivity.cap does it.
        return MainActivity.cap(DateTimeFormatter.ofPattern("EEE d MMM yyyy", new Locale(Lang.code(p))).format(d));
    }

    private void type(String t) {
        // Sets the text of every EditText on the screen.
        for (View v : Views.all(screen())) if (v instanceof EditText) ((EditText) v).setText(t);
    }

    /** Pick a PNG: the page gives date and time, rings give place and comment, saving jumps there. */
    @Test
    public void pickedPictureBecomesEvent() throws Exception {
        openFromMain();
        File f = picture("notice.png", false, NOTICE);
        Views.click(screen(), s(R.string.photo_pick));
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The pick result carries the file's URI, as a picker would return it.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // Waits until the text read from the whole page has given a date or a time.
        Views.waitFor(() -> p.auto.any(), 30);
        LocalDate d = LocalDate.of(2026, 3, 14);
        assertEquals(s(R.string.photo_use_auto, day(d) + "  19:00"), p.makeButtonTextForTest());

        Views.click(screen(), s(R.string.photo_next)); // empty step 0 takes the page's date
        assertTrue(Views.text(screen()).contains(s(R.string.photo_t_place)));
        ring(2);
        assertEquals("Storgatan 5, Umeå", p.readTextForTest());
        Views.click(screen(), s(R.string.photo_next));
        ring(3);
        assertEquals("Ta med egen kopp", p.readTextForTest());
        Views.click(screen(), s(R.string.photo_finish));

        String dlg = Views.text(Views.dialog());
        for (String t : new String[] { day(d), "19:00", "Storgatan 5, Umeå", "Ta med egen kopp" })
            assertTrue(t, dlg.contains(t));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Views.idle();
        // The saved date is handed to MainActivity through Store's jump value.
        assertEquals("2026-03-14", Store.takeJumpTo(p));
        assertEquals(s(R.string.photo_saved, day(d) + "  19:00  Storgatan 5, Umeå"),
                ShadowToast.getTextOfLatestToast());
        assertTrue(p.isFinishing());
    }

    /** The camera writes an EXIF-rotated JPEG through the FileProvider; "use found date" opens the dialog. */
    @Test
    public void cameraShotWithFoundDate() throws Exception {
        openFromMain();
        File f = picture("shot.jpeg", true, "Choir concert", "Saturday, March 20, 2027 at 18:30");
        Views.click(screen(), s(R.string.photo_take));
        Intent cam = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is written to the URI the camera intent names, then RESULT_OK arrives with
        // no data intent.
        try (OutputStream o = p.getContentResolver().openOutputStream(out)) { Files.copy(f.toPath(), o); }
        shadowOf(p).receiveResult(cam, Activity.RESULT_OK, null);
        Views.waitFor(() -> p.auto.any(), 30);
        String use = s(R.string.photo_use_auto, day(LocalDate.of(2027, 3, 20)) + "  18:30");
        assertEquals(use, p.makeButtonTextForTest());
        // Tapping the found-date button goes straight to the dialog.
        Views.click(screen(), use);
        String dlg = Views.text(Views.dialog());
        assertTrue(dlg, dlg.contains(day(LocalDate.of(2027, 3, 20))) && dlg.contains("18:30"));
    }

    /** A shared picture without text: a ring beside it is dropped, one on it finds nothing; redo, skip, make now. */
    @Test
    public void sharedBlankPictureAndStepButtons() throws Exception {
        File f = picture("blank.png", false, "");
        // The picture arrives as an ACTION_SEND share with EXTRA_STREAM, without going through
        // MainActivity.
        p = Robolectric.buildActivity(PhotoActivity.class, new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f))).setup().get();
        Views.waitFor(() -> Views.text(screen()).contains(s(R.string.photo_t_time))
                && !Views.text(screen()).contains(s(R.string.photo_reading)), 30);
        ringRows(-72, -2); // wholly in the empty band above the picture: discarded, nothing read
        // No toast at all, which shows the ring was dropped before any reading.
        assertNull(ShadowToast.getTextOfLatestToast());
        ring(0);
        assertEquals(s(R.string.photo_no_text), ShadowToast.getTextOfLatestToast());
        Views.click(screen(), s(R.string.photo_next));
        // Next with no date available is refused with photo_no_date.
        assertEquals(s(R.string.photo_no_date), ShadowToast.getTextOfLatestToast());

        type("20/4");
        // Redo clears the typed text.
        Views.click(screen(), s(R.string.photo_redo));
        assertEquals("", p.readTextForTest());
        type("kl 18 den 14/3");
        // The dialog later shows 18:00 and 14 March, so the text typed before the skip is still
        // read.
        Views.click(screen(), s(R.string.photo_skip));
        assertTrue(Views.text(screen()).contains(s(R.string.photo_t_place)));
        // Two typed lines end up in the dialog joined with ", ".
        type("Hall B\nPlan 2");
        Views.click(screen(), s(R.string.photo_make_now));
        LocalDate d = LocalDate.of(LocalDate.now().getYear(), 3, 14);
        // The yearless date moves to next year once it has passed, matching NoticeParse's rule.
        if (d.isBefore(LocalDate.now())) d = d.plusYears(1);
        String dlg = Views.text(Views.dialog());
        for (String t : new String[] { day(d), "18:00", "Hall B, Plan 2" })
            assertTrue(t, dlg.contains(t));
    }
}
