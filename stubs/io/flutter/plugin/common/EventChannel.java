// Stand-in for the Flutter embedding class EventChannel (not the real engine).
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * Events from the platform to the Dart side on a named channel. Dart opens and closes the stream
 * with the method calls "listen" and "cancel" (StandardMethodCodec) on the channel itself; they go
 * to the StreamHandler's onListen and onCancel with the call's arguments and are answered with an
 * empty success envelope, or an error envelope when the handler throws. Other methods are answered
 * "not implemented". Each event given to the sink goes to Dart as a success envelope on the same
 * channel, from whatever thread sends it.
 */
public class EventChannel {

    private final BinaryMessenger messenger;
    private final String name;
    private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

    public EventChannel(@NonNull BinaryMessenger messenger, @NonNull String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** A null handler stops handling listen/cancel calls on this channel. */
    public void setStreamHandler(@Nullable StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> reply.reply(dispatch(handler, message)));
    }

    /** The answer to Dart's call: null for a method other than listen or cancel. */
    @Nullable
    private ByteBuffer dispatch(StreamHandler handler, @Nullable ByteBuffer message) {
        if (message == null) {
            throw new IllegalArgumentException("Event channel " + name + " got a call without a message");
        }
        MethodCall call = codec.decodeMethodCall(message);
        try {
            if (call.method.equals("listen")) {
                handler.onListen(call.arguments, event -> messenger.send(name, codec.encodeSuccessEnvelope(event)));
            } else if (call.method.equals("cancel")) {
                handler.onCancel(call.arguments);
            } else {
                return null;
            }
        } catch (RuntimeException e) {
            return codec.encodeErrorEnvelope("error", call.method + " on " + name + " failed: " + e.getMessage(), null);
        }
        return codec.encodeSuccessEnvelope(null);
    }

    public interface StreamHandler {
        void onListen(@Nullable Object arguments, @Nullable EventSink events);

        void onCancel(@Nullable Object arguments);
    }

    public interface EventSink {
        void success(@Nullable Object event);
    }
}
