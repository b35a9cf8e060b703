// Stand-in for com.google.mlkit.vision.text.Text (com.google.mlkit:text-recognition); a phone build takes the real library.
package com.google.mlkit.vision.text;

/** The text read from a picture, lines separated by "\n". */
public class Text {
    private final String text;

    public Text(String text) { this.text = text; }

    public String getText() { return text; }
}
