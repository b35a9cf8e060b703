package app.kalender;

import android.graphics.Bitmap;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

/** Reads the text in a picture with the on-device text recognition. */
final class Ocr {
    private Ocr() {}

    /** Called on the main thread; a failed read gives "" and failed true. */
    interface Result { void done(String text, boolean failed); }

    private static TextRecognizer recognizer;

    /** Reads b; the recognizer works off the UI thread and calls r back on the main thread. */
    static void read(Bitmap b, Result r) {
        try {
            recognizer().process(InputImage.fromBitmap(b, 0))
                    .addOnSuccessListener(t -> r.done(t.getText(), false))
                    .addOnFailureListener(e -> r.done("", true));
        } catch (RuntimeException e) {
            Lib.MAIN.post(() -> r.done("", true));
        }
    }

    private static TextRecognizer recognizer() {
        if (recognizer == null) recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        return recognizer;
    }
}
