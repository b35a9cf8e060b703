// Stand-in for com.google.mlkit.vision.common.InputImage (com.google.mlkit:text-recognition);
// a phone build takes the real library.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap b) { bitmap = b; }

    /** The stand-in reads the bitmap as it is; Ocr passes rotation 0. */
    public static InputImage fromBitmap(Bitmap b, int rotationDegrees) { return new InputImage(b); }

    public Bitmap getBitmapInternal() { return bitmap; }
}
