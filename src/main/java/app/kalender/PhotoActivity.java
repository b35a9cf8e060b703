package app.kalender;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * A photo of a notice, read in three steps: time, place and comment.
 * The photo stays whole; an area is ringed and its text is read.
 * Each step has its own ring colour.
 */
public class PhotoActivity extends Activity {

	static final int REQ_CAMERA = 41;
	static final int REQ_PICK = 42;

	// ring colour per step: time, place, comment
	private static final int[] RING = { Ui.ACCENT, Ui.INFO, Ui.GOOD };

	private FrameLayout root;
	private LinearLayout body;

	private View startView; // take or load
	private View stepView; // the three steps

	Bitmap bmp;
	/**
	 * advance keeps this within 0 to 2, and usePicture resets it to 0.
	 */
	int step; // 0 time, 1 place, 2 comment

	// what was confirmed in each step
	LocalDate date;
	LocalTime time;
	String place = "";
	String comment = "";

	// widgets, reused for all three steps
	private CircleView circle;
	private FixedCursorEditText read;
	private TextView stepNo;
	private TextView stepTitle;
	private TextView hint;
	private TextView busy;
	private TextView found;
	private TextView makeBtn;
	private TextView nextBtn;
	private TextView skipBtn;

	NoticeParse.Found auto = new NoticeParse.Found(); // dates found in the whole page
	private boolean pageReading; // is the whole-page read still running?
	private RectF currentBox;
	private int pageToken; // changes when a whole new page is set up
	private int token; // changes on reset or before each ringed read
	private Locale loc;

	@Override
	protected void attachBaseContext(Context b) {
		super.attachBaseContext(Lang.wrap(b));
	}

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		String screen = Store.screen(this);
		// A stored choice of tablet or phone wins. Otherwise a smallest width of 600 dp or more
		// scales the UI by 1.15.
		Ui.scale = screen.equals("tablet") || (!screen.equals("phone")
				&& getResources().getConfiguration().smallestScreenWidthDp >= 600) ? 1.15f : 1f;
		loc = new Locale(Lang.code(this));

		getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
		root = new FrameLayout(this);
		root.setBackgroundColor(Ui.BG);
		// The keyboard inset is included, so the lower edit box and buttons are pushed above it.
		// The insets are consumed as padding here.
		ViewCompat.setOnApplyWindowInsetsListener(root, (v, ins) -> {
			Insets s = ins.getInsets(WindowInsetsCompat.Type.systemBars()
					| WindowInsetsCompat.Type.displayCutout()
					| WindowInsetsCompat.Type.ime());
			v.setPadding(s.left, s.top, s.right, s.bottom);
			return WindowInsetsCompat.CONSUMED;
		});

		body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		root.addView(body, new FrameLayout.LayoutParams(-1, -1));
		setContentView(root);
		ViewCompat.requestApplyInsets(root);

		buildStart();
		showStart();

		// opened via the share button in another app
		Intent in = getIntent();
		if (in != null && Intent.ACTION_SEND.equals(in.getAction())
				&& in.getType() != null && in.getType().startsWith("image/")) {
			Uri u = in.getParcelableExtra(Intent.EXTRA_STREAM);
			if (u != null) loadUri(u);
		}
	}

	// ---- start: take or load -----------------------------------------------

	private void buildStart() {
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding(Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20));
		box.addView(Ui.text(this, getString(R.string.photo_title), 22, Ui.TEXT, true));
		box.addView(Ui.text(this, getString(R.string.photo_intro), 15, Ui.DIM, false),
				Ui.lpMargin(this, -1, -2, 0, 0, 10, 0, 0));

		box.addView(Ui.button(this, getString(R.string.photo_take), Ui.ACCENT, Color.BLACK,
				v -> takePhoto()), Ui.lpMargin(this, -1, -2, 0, 0, 24, 0, 0));
		box.addView(Ui.button(this, getString(R.string.photo_pick), Ui.BTN, Ui.TEXT,
				v -> pickPicture()), Ui.lpMargin(this, -1, -2, 0, 0, 10, 0, 0));
		box.addView(Ui.button(this, getString(R.string.cancel), Ui.CARD, Ui.DIM,
				v -> finish()), Ui.lpMargin(this, -1, -2, 0, 0, 10, 0, 0));
		startView = box;
	}

	private void showStart() {
		body.removeAllViews();
		body.addView(startView, new LinearLayout.LayoutParams(-1, -1));
	}

	// ---- the three steps ---------------------------------------------------

	private void buildSteps() {
		LinearLayout col = new LinearLayout(this);
		col.setOrientation(LinearLayout.VERTICAL);

		// header: which question, and a way out
		LinearLayout head = new LinearLayout(this);
		head.setGravity(Gravity.CENTER_VERTICAL);
		head.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 8), 0);
		LinearLayout titles = new LinearLayout(this);
		titles.setOrientation(LinearLayout.VERTICAL);
		stepNo = Ui.text(this, "", 12, Ui.DIM, false);
		stepTitle = Ui.text(this, "", 19, Ui.TEXT, true);
		titles.addView(stepNo);
		titles.addView(stepTitle);
		head.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
		head.addView(Ui.button(this, getString(R.string.photo_new_photo), Ui.BTN, Ui.TEXT,
				v -> showStart()));
		col.addView(head, new LinearLayout.LayoutParams(-1, -2));

		hint = Ui.text(this, "", 13, Ui.DIM, false);
		hint.setPadding(Ui.dp(this, 14), Ui.dp(this, 2), Ui.dp(this, 14), Ui.dp(this, 6));
		col.addView(hint);

		// the photo
		circle = new CircleView(this);
		circle.setListener(this::ring);
		col.addView(circle, new LinearLayout.LayoutParams(-1, 0, 1));

		// lower half: what the device read, and the buttons
		LinearLayout low = new LinearLayout(this);
		low.setOrientation(LinearLayout.VERTICAL);
		low.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 10));

		busy = Ui.text(this, "", 13, Ui.DIM, false);
		low.addView(busy);
		found = Ui.text(this, "", 14, Ui.ACCENT, true);
		low.addView(found);

		// the text itself, corrected here when the camera reads it wrong
		read = new FixedCursorEditText(this);
		read.setHint(R.string.photo_read);
		read.setHintTextColor(Ui.DIM);
		read.setTextColor(Ui.TEXT);
		read.setTextSize(Ui.scale * 15);
		read.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		read.setMinLines(1);
		read.setMaxLines(3);
		read.setBackground(Ui.round(Ui.CARD, 10, this));
		read.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
		read.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int c, int d) { }
			public void onTextChanged(CharSequence s, int a, int c, int d) { }
			public void afterTextChanged(Editable s) { updateFound(); }
		});
		low.addView(read, Ui.lpMargin(this, -1, -2, 0, 0, 4, 0, 0));

		// finish right away with what is known so far
		makeBtn = Ui.button(this, getString(R.string.photo_make_now), Ui.CARD, Ui.ACCENT,
				v -> makeNow());
		low.addView(makeBtn, Ui.lpMargin(this, -1, -2, 0, 0, 6, 0, 0));

		// redo clears this step's ring, skip jumps ahead, next settles this step
		LinearLayout btns = new LinearLayout(this);
		btns.addView(Ui.button(this, getString(R.string.photo_redo), Ui.BTN, Ui.TEXT,
				v -> clearRing()), Ui.lpMargin(this, 0, -2, 1, 0, 8, 4, 0));
		skipBtn = Ui.button(this, getString(R.string.photo_skip), Ui.BTN, Ui.TEXT,
				v -> skip());
		btns.addView(skipBtn, Ui.lpMargin(this, 0, -2, 1, 4, 8, 4, 0));
		nextBtn = Ui.button(this, getString(R.string.photo_next), Ui.ACCENT, Color.BLACK,
				v -> next());
		btns.addView(nextBtn, Ui.lpMargin(this, 0, -2, 1, 4, 8, 0, 0));
		low.addView(btns, new LinearLayout.LayoutParams(-1, -2));

		col.addView(low, new LinearLayout.LayoutParams(-1, -2));
		stepView = col;
	}

	private void showSteps() {
		// The step screen is built once and reused for every picture.
		if (stepView == null) buildSteps();
		body.removeAllViews();
		body.addView(stepView, new LinearLayout.LayoutParams(-1, -1));
	}

	/** set up the on-screen parts for the current step */
	private void showStep() {
		// These arrays and RING are indexed by step, so step must stay within 0 to 2.
		int[] t = { R.string.photo_t_time, R.string.photo_t_place, R.string.photo_t_comment };
		int[] h = { R.string.photo_h_time, R.string.photo_h_place, R.string.photo_h_comment };
		stepNo.setText(getString(R.string.photo_step, step + 1));
		stepTitle.setText(t[step]);
		stepTitle.setTextColor(RING[step]);
		hint.setText(getString(h[step]) + "\n" + getString(R.string.photo_zoom));
		circle.setRingColor(RING[step]);
		nextBtn.setText(step == 2 ? R.string.photo_finish : R.string.photo_next);
		skipBtn.setVisibility(View.VISIBLE);
		updateFound();
	}

	// ---- camera and gallery ------------------------------------------------

	private File shot() {
		File dir = new File(getCacheDir(), "camera");
		dir.mkdirs();
		return new File(dir, "shot.jpg");
	}

	private void takePhoto() {
		File f = shot();
		// If the camera reports success without writing, decode finds no file and the load fails
		// rather than showing an older shot.
		f.delete();
		// The authority has to match the FileProvider declared for this package.
		Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", f);
		Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// the camera writes the photo, so grant it access to the file through ClipData as well
		in.setClipData(ClipData.newRawUri("", uri));
		in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			startActivityForResult(in, REQ_CAMERA);
		} catch (ActivityNotFoundException | SecurityException e) {
			Toast.makeText(this, R.string.photo_no_camera, Toast.LENGTH_LONG).show();
		}
	}

	private void pickPicture() {
		Intent in = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
				.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			startActivityForResult(in, REQ_PICK);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.photo_load_failed, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);
		// Cancelled or failed camera and picker results are ignored, and the start screen stays.
		if (res != RESULT_OK) return;
		if (req == REQ_CAMERA) loadFile(shot());
		else if (req == REQ_PICK && data != null && data.getData() != null) loadUri(data.getData());
	}

	/** copy a picked image into the cache, then decode it off the UI thread */
	private void loadUri(Uri uri) {
		// The copy goes to the same cache file as camera shots, and loadFile deletes it after
		// decoding.
		File f = shot();
		// The copy runs on a background thread, and the toast is posted back to the main thread.
		Lib.BG.execute(() -> {
			try (InputStream in = getContentResolver().openInputStream(uri);
				 FileOutputStream out = new FileOutputStream(f)) {
				if (in == null) throw new IOException("no stream");
				byte[] buf = new byte[16384];
				int n;
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			} catch (Exception e) {
				Lib.MAIN.post(() -> Toast.makeText(this, R.string.photo_load_failed, Toast.LENGTH_LONG).show());
				return;
			}
			loadFile(f);
		});
	}

	/** decode the cached picture off the UI thread, then show it */
	private void loadFile(File f) {
		Lib.BG.execute(() -> {
			Bitmap b = null;
			try {
				b = decode(f, 2600);
			} catch (RuntimeException | OutOfMemoryError e) {
				b = null;
			}
			// The cached file is removed whether decoding worked or not.
			f.delete();
			final Bitmap fb = b;
			Lib.MAIN.post(() -> {
				if (fb == null) Toast.makeText(this, R.string.photo_load_failed, Toast.LENGTH_LONG).show();
				else usePicture(fb);
			});
		});
	}

	/** read the bitmap size first, then decode with a small power-of-two step */
	static Bitmap decode(File f, int maxSide) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		int big = Math.max(o.outWidth, o.outHeight);
		// An undecodable file leaves the bounds unset, so any non-positive size means no image.
		if (big <= 0) return null;
		int sample = 1;
		while (big / sample > maxSide * 2) sample *= 2;
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = sample;
		Bitmap b = BitmapFactory.decodeFile(f.getPath(), o2);
		if (b == null) return null;

		// cameras save portrait photos with a flag instead of rotating the pixels
		int deg = 0;
		try {
			int ori = new ExifInterface(f.getPath())
					.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (ori == ExifInterface.ORIENTATION_ROTATE_90) deg = 90;
			else if (ori == ExifInterface.ORIENTATION_ROTATE_180) deg = 180;
			else if (ori == ExifInterface.ORIENTATION_ROTATE_270) deg = 270;
		} catch (IOException ignored) { }

		// The scale is capped at 1, so small pictures are never enlarged.
		float s = Math.min(1f, maxSide / (float) Math.max(b.getWidth(), b.getHeight()));
		// The decoded bitmap is returned as it is when it needs neither rotation nor shrinking.
		if (deg == 0 && s >= 1f) return b;
		Matrix m = new Matrix();
		m.postRotate(deg);
		m.postScale(s, s);
		Bitmap r = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		// createBitmap may return the same object when the matrix changes nothing, so the input is
		// recycled only when a new bitmap was made.
		if (r != b) b.recycle();
		return r;
	}

	/** show the picture and start reading the whole page */
	void usePicture(Bitmap b) {
		bmp = b;
		step = 0;
		date = null; time = null; place = ""; comment = "";
		auto = new NoticeParse.Found();
		currentBox = null;
		// This invalidates any ring read still running for the previous picture. pageToken is kept
		// apart so that ringing never cancels the whole-page read.
		token++;
		showSteps();
		circle.setBitmap(b);
		read.setText("");
		showStep();

		// Only the newest whole-page read may update the screen and the guess.
		int mine = ++pageToken;
		pageReading = true;
		busy.setText(R.string.photo_reading);
		Ocr.read(b, (text, failed) -> {
			if (mine != pageToken) return; // a different picture has been chosen since
			pageReading = false;
			// leave the busy text alone if ringing is already running
			if (busy.getText().toString().equals(getString(R.string.photo_reading))) {
				busy.setText(failed ? getString(R.string.photo_ocr_failed) : "");
			}
			// always settle whatever was found
			auto = NoticeParse.parse(text, LocalDate.now());
			updateFound();
		});
	}

	// ---- ringing a part -----------------------------------------------------

	/** read whatever sits under the ring, into the lower edit box */
	void ring(RectF box) {
		if (bmp == null) return;
		currentBox = new RectF(box);
		// a little room around the ring
		float px = Math.max(10, box.width() * 0.05f);
		float py = Math.max(8, box.height() * 0.10f);
		int l = Math.max(0, (int) (box.left - px));
		int t = Math.max(0, (int) (box.top - py));
		int r = Math.min(bmp.getWidth(), (int) (box.right + px));
		int b = Math.min(bmp.getHeight(), (int) (box.bottom + py));
		// A crop under 4 px in either direction is not read at all.
		if (r - l < 4 || b - t < 4) return;

		Bitmap crop = Bitmap.createBitmap(bmp, l, t, r - l, b - t);
		int mine = ++token;
		int myStep = step;
		busy.setText(R.string.photo_reading);
		Ocr.read(crop, (text, failed) -> {
			// createBitmap can hand back the source itself when the crop covers the whole photo,
			// and recycling that would destroy the picture on screen.
			if (crop != bmp) crop.recycle();
			// Both checks are needed. The token catches a newer ring, a redo or a new picture, and
			// the step check catches a move to another step, so late text never lands in the wrong
			// field.
			if (mine != token || myStep != step) return; // a new ring or a new picture
			busy.setText("");
			if (failed) {
				Toast.makeText(this, R.string.photo_ocr_failed, Toast.LENGTH_LONG).show();
				return;
			}
			// joined with ", " so a ringed place stays on one line
			String one = NoticeParse.oneLine(text, myStep == 1 ? ", " : " ");
			if (one.isEmpty()) Toast.makeText(this, R.string.photo_no_text, Toast.LENGTH_LONG).show();
			// replace, never append: a second ring corrects the first one
			read.setText(one);
			// The cursor goes to the end so further typing extends the read text.
			read.setSelection(read.getText().length());
		});
	}

	/** throw away this step's ring and the text it produced */
	private void clearRing() {
		circle.clearCurrent();
		currentBox = null;
		token++;
		busy.setText("");
		read.setText("");
	}

	/** step 1: show whatever date would be used right now */
	private void updateFound() {
		// Called from the page-read callback and the text watcher, and it does nothing until
		// buildSteps has created the widgets.
		if (found == null) return;
		if (step != 0) {
			found.setText("");
			return;
		}
		// what is in the field is what will be used, ringing included
		String txt = read.getText().toString();
		NoticeParse.Found f = NoticeParse.parse(txt, LocalDate.now());
		// The whole-page guess is shown only while the field is empty. Typed or ringed text that
		// parses to nothing shows nothing.
		if (!f.any() && txt.trim().isEmpty()) f = auto;
		found.setText(f.any() ? getString(R.string.photo_found, describe(f)) : "");

		// The button offers the guess only when it has a date, matching applyTime, which fails
		// without one.
		boolean useAuto = txt.trim().isEmpty() && auto.date != null;
		makeBtn.setText(useAuto ? getString(R.string.photo_use_auto, describe(auto))
				: getString(R.string.photo_make_now));
		makeBtn.setTextColor(useAuto ? Color.BLACK : Ui.ACCENT);
		Ui.pressable(makeBtn, useAuto ? Ui.ACCENT : Ui.CARD, 12, this);
	}

	private String describe(NoticeParse.Found f) {
		StringBuilder sb = new StringBuilder();
		if (f.date != null)
			sb.append(MainActivity.cap(DateTimeFormatter.ofPattern("EEE d MMM yyyy", loc).format(f.date)));
		if (f.time != null)
			sb.append(sb.length() > 0 ? "  " : "").append(f.time.format(DateTimeFormatter.ofPattern("HH:mm")));
		return sb.toString();
	}

	// ---- moving on ----------------------------------------------------------

	/** parse step 0 into date and time; typed text beats the whole-page guess */
	private boolean applyTime(String txt) {
		NoticeParse.Found f = NoticeParse.parse(txt, LocalDate.now());
		boolean empty = txt.trim().isEmpty();
		// The whole-page date fills in when the text has none. The page time is taken only when
		// the field is empty, so a typed date without a time gets no time from elsewhere.
		if (f.date == null) f.date = auto.date;
		if (f.time == null && empty) f.time = auto.time;
		if (f.date != null) date = f.date;
		if (f.time != null) time = f.time;
		// The date persists across calls and is reset only by usePicture, so this is true once any
		// date has been settled for this picture.
		return date != null;
	}

	/** on step 0 with an empty field, hold back while the whole page is still being read */
	private boolean waitForPage() {
		// With an empty field step 0 would fall back to the whole-page guess, and that guess is
		// not ready yet.
		if (step == 0 && pageReading && read.getText().toString().trim().isEmpty()) {
			Toast.makeText(this, R.string.photo_wait, Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	/** settle this step from the field and go to the next one */
	void next() {
		String txt = read.getText().toString();
		if (waitForPage()) return;
		if (step == 0) {
			if (!applyTime(txt)) {
				Toast.makeText(this, R.string.photo_no_date, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (step == 1) place = NoticeParse.oneLine(txt, ", ");
		else comment = NoticeParse.oneLine(txt, " ");

		// the ring becomes a finished area in the matching colour
		if (currentBox != null && !txt.trim().isEmpty())
			circle.addDone(currentBox, RING[step]);
		advance();
	}

	/** settle the current step from the field and finish right away */
	void makeNow() {
		if (waitForPage()) return;
		String txt = read.getText().toString();
		// an empty field falls back to the whole-page guess (the button offers
		// that date), anything typed or ringed counts on its own
		if (step == 0) applyTime(txt);
		else if (step == 1) place = NoticeParse.oneLine(txt, ", ");
		else comment = NoticeParse.oneLine(txt, " ");
		finishUp();
	}

	/** nothing to read for this item, jump straight to the next one; on step 0
	 *  typed text still counts */
	void skip() {
		if (waitForPage()) return;
		if (step == 0) applyTime(read.getText().toString());
		advance();
	}

	private void advance() {
		currentBox = null;
		circle.clearCurrent();
		// Pending ring reads are dropped so their text cannot fill the next step's cleared field.
		token++;
		busy.setText("");
		if (step == 2) {
			finishUp();
			return;
		}
		step++;
		read.setText("");
		showStep();
	}

	/** what the event dialog starts with */
	Ev buildPrefill() {
		Ev p = new Ev();
		// LocalDate.toString gives the ISO form yyyy-MM-dd, and no date gives an empty string.
		p.d = date == null ? "" : date.toString();
		p.t = time != null ? time.format(DateTimeFormatter.ofPattern("HH:mm")) : "";
		p.pl = place;
		p.cm = comment;
		// The title is the place, or else the comment cut to 60 characters; a 100-character
		// comment gives its first 60.
		p.x = !place.isEmpty() ? place : (comment.length() > 60 ? comment.substring(0, 60) : comment);
		return p;
	}

	private void finishUp() {
		Ev p = buildPrefill();
		// The dialog opens on the settled date, or on today when none was found.
		LocalDate last = date != null ? date : LocalDate.now();
		EventDialog.show(this, null, last, p, this::finish);
	}

	// ---- test hooks ----------------------------------------------------------

	/** the photo view, so a test can ring an area by touch */
	CircleView circleForTest() { return circle; }

	/** what the make/use-detected button says right now */
	String makeButtonTextForTest() { return makeBtn.getText().toString(); }

	/** what the field for the current step holds */
	String readTextForTest() { return read == null ? "" : read.getText().toString(); }
}
