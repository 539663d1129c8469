// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizerOptionsInterface: options of a text recogniser.
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
}
