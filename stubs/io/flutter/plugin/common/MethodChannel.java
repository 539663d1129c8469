// Stand-in for the Flutter embedding class MethodChannel (not the real engine).
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;

/**
 * Method calls on a named channel of a BinaryMessenger, encoded with StandardMethodCodec.
 * Replies may be sent from any thread.
 */
public class MethodChannel {

    private final BinaryMessenger messenger;
    private final String name;
    private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

    public MethodChannel(@NonNull BinaryMessenger messenger, @NonNull String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Calls the method on the other side without waiting for an answer. */
    public void invokeMethod(@NonNull String method, @Nullable Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /**
     * Calls the method on the other side. The callback gets success or error from the answer, and
     * notImplemented when there is no handler or it answers with no envelope.
     */
    public void invokeMethod(@NonNull String method, @Nullable Object arguments, @Nullable Result callback) {
        ByteBuffer message = codec.encodeMethodCall(new MethodCall(method, arguments));
        messenger.send(name, message, callback == null ? null : reply -> deliverReply(reply, callback));
    }

    /** A null handler stops handling calls on this channel. */
    public void setMethodCallHandler(@Nullable MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> handleCall(handler, message, reply));
    }

    private void deliverReply(@Nullable ByteBuffer reply, Result callback) {
        if (reply == null) {
            callback.notImplemented();
            return;
        }
        Object result;
        try {
            result = codec.decodeEnvelope(reply);
        } catch (FlutterException e) {
            callback.error(e.code, e.getMessage(), e.details);
            return;
        }
        callback.success(result);
    }

    private void handleCall(MethodCallHandler handler, @Nullable ByteBuffer message, BinaryMessenger.BinaryReply reply) {
        if (message == null) {
            throw new IllegalArgumentException("Method call on " + name + " has no message");
        }
        MethodCall call = codec.decodeMethodCall(message);
        try {
            handler.onMethodCall(call, new Result() {
                @Override
                public void success(@Nullable Object result) {
                    reply.reply(codec.encodeSuccessEnvelope(result));
                }

                @Override
                public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                    reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                }

                @Override
                public void notImplemented() {
                    reply.reply(null);
                }
            });
        } catch (RuntimeException e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), trace.toString()));
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(@NonNull MethodCall call, @NonNull Result result);
    }

    public interface Result {
        void success(@Nullable Object result);

        void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

        void notImplemented();
    }
}
