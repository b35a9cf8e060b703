// Stand-in for com.google.mlkit.vision.text.TextRecognizer (com.google.mlkit:text-recognition);
// a phone build takes the real library.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface TextRecognizer {
    Task<Text> process(InputImage image);
}
