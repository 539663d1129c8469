// Stand-in for the Flutter embedding class StandardMethodCodec (not the real engine).
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Method calls and replies in the StandardMessageCodec value format.
 *
 * <pre>
 *   method call       : method name (String value), then the arguments (one value)
 *   success envelope  : byte 0, then the result (one value)
 *   error envelope    : byte 1, then code (String value), message (String or null), details (one value)
 * </pre>
 *
 * A null reply (no envelope at all) means "not implemented".
 */
public final class StandardMethodCodec {

    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private static final byte SUCCESS = 0;
    private static final byte ERROR = 1;

    private StandardMethodCodec() {
    }

    @NonNull
    public ByteBuffer encodeMethodCall(@NonNull MethodCall call) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StandardMessageCodec.writeValue(out, call.method);
        StandardMessageCodec.writeValue(out, call.arguments);
        return StandardMessageCodec.toBuffer(out);
    }

    @NonNull
    public MethodCall decodeMethodCall(@NonNull ByteBuffer message) {
        ByteBuffer in = StandardMessageCodec.readable(message);
        try {
            Object method = StandardMessageCodec.readValue(in);
            Object arguments = StandardMessageCodec.readValue(in);
            if (!(method instanceof String) || in.hasRemaining()) {
                throw new IllegalArgumentException("Method call corrupted");
            }
            return new MethodCall((String) method, arguments);
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("Method call corrupted: truncated", e);
        }
    }

    @NonNull
    public ByteBuffer encodeSuccessEnvelope(@Nullable Object result) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SUCCESS);
        StandardMessageCodec.writeValue(out, result);
        return StandardMessageCodec.toBuffer(out);
    }

    @NonNull
    public ByteBuffer encodeErrorEnvelope(
            @NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ERROR);
        StandardMessageCodec.writeValue(out, errorCode);
        StandardMessageCodec.writeValue(out, errorMessage);
        StandardMessageCodec.writeValue(out, errorDetails);
        return StandardMessageCodec.toBuffer(out);
    }

    /** The result of a success envelope; an error envelope throws FlutterException. */
    @Nullable
    public Object decodeEnvelope(@NonNull ByteBuffer envelope) {
        ByteBuffer in = StandardMessageCodec.readable(envelope);
        try {
            byte kind = in.get();
            if (kind == SUCCESS) {
                Object result = StandardMessageCodec.readValue(in);
                if (!in.hasRemaining()) {
                    return result;
                }
            } else if (kind == ERROR) {
                Object code = StandardMessageCodec.readValue(in);
                Object message = StandardMessageCodec.readValue(in);
                Object details = StandardMessageCodec.readValue(in);
                if (code instanceof String
                        && (message == null || message instanceof String)
                        && !in.hasRemaining()) {
                    throw new FlutterException((String) code, (String) message, details);
                }
            }
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("Envelope corrupted: truncated", e);
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }
}
