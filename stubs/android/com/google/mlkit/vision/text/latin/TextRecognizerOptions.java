// Stand-in for com.google.mlkit.vision.text.latin.TextRecognizerOptions (com.google.mlkit:text-recognition);
// a phone build takes the real library.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();
}
