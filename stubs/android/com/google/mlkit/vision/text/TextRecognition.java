// Stand-in for com.google.mlkit.vision.text.TextRecognition (com.google.mlkit:text-recognition), whose engine
// needs a phone; a phone build takes the real library. This one hands the picture to Debian's tesseract.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class TextRecognition {

    /** A recognizer that reads each picture, as PNG, with tesseract (Swedish, English, Russian) on its own thread. */
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return image -> {
            Task<Text> task = new Task<>();
            new Thread(() -> {
                try {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    image.getBitmapInternal().compress(Bitmap.CompressFormat.PNG, 100, png);
                    ProcessBuilder pb = new ProcessBuilder("tesseract", "stdin", "stdout", "-l", "swe+eng+rus")
                            .redirectError(ProcessBuilder.Redirect.DISCARD);
                    pb.environment().put("OMP_THREAD_LIMIT", "1");
                    Process p = pb.start();
                    try (OutputStream in = p.getOutputStream()) { png.writeTo(in); }
                    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    if (p.waitFor() != 0) throw new IOException("tesseract failed");
                    task.setResult(new Text(out.strip()));
                } catch (Exception e) {
                    task.setException(e);
                }
            }).start();
            return task;
        };
    }
}
