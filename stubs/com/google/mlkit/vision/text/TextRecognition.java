// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition: makes a text recogniser.
package com.google.mlkit.vision.text;

public class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer();
    }
}
