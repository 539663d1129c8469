// Stand-in for the Flutter embedding class FlutterException (not the real engine).
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Thrown by StandardMethodCodec.decodeEnvelope for an error envelope; the message is the error message. */
public class FlutterException extends RuntimeException {

    @NonNull
    public final String code;
    @Nullable
    public final Object details;

    FlutterException(@NonNull String code, @Nullable String message, @Nullable Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
