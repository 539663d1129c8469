// Stand-in for the Flutter embedding class EventChannel (not the real engine).
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A stream of events on a named channel. The other side starts it with a "listen" method call
 * and stops it with "cancel" (StandardMethodCodec, on the channel's own name); both are answered
 * with a success envelope (null) or an error envelope. Events go back on the same channel as
 * success envelopes, errors as error envelopes, and the end of the stream as a null message.
 * A "listen" while a stream is active cancels the old one first. Events may be sent from any
 * thread; after cancel or endOfStream they are dropped.
 */
public class EventChannel {

    private final BinaryMessenger messenger;
    private final String name;
    private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;
    private final AtomicReference<Sink> activeSink = new AtomicReference<>();

    public EventChannel(@NonNull BinaryMessenger messenger, @NonNull String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** A null handler stops handling listen/cancel calls on this channel. */
    public void setStreamHandler(@Nullable StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> handleCall(handler, message, reply));
    }

    private void handleCall(StreamHandler handler, @Nullable ByteBuffer message, BinaryMessenger.BinaryReply reply) {
        if (message == null) {
            throw new IllegalArgumentException("Method call on " + name + " has no message");
        }
        MethodCall call = codec.decodeMethodCall(message);
        if (call.method.equals("listen")) {
            Sink old = activeSink.getAndSet(null);
            if (old != null) {
                old.ended.set(true);
                try {
                    handler.onCancel(null);
                } catch (RuntimeException ignored) {
                    // The new stream starts anyway.
                }
            }
            Sink sink = new Sink();
            activeSink.set(sink);
            try {
                handler.onListen(call.arguments, sink);
            } catch (RuntimeException e) {
                activeSink.compareAndSet(sink, null);
                sink.ended.set(true);
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                return;
            }
            reply.reply(codec.encodeSuccessEnvelope(null));
        } else if (call.method.equals("cancel")) {
            Sink old = activeSink.getAndSet(null);
            if (old == null) {
                reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                return;
            }
            old.ended.set(true);
            try {
                handler.onCancel(call.arguments);
            } catch (RuntimeException e) {
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                return;
            }
            reply.reply(codec.encodeSuccessEnvelope(null));
        } else {
            reply.reply(null);
        }
    }

    private final class Sink implements EventSink {
        final AtomicBoolean ended = new AtomicBoolean();

        @Override
        public void success(@Nullable Object event) {
            if (ended.get() || activeSink.get() != this) {
                return;
            }
            messenger.send(name, codec.encodeSuccessEnvelope(event));
        }

        @Override
        public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
            if (ended.get() || activeSink.get() != this) {
                return;
            }
            messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
        }

        @Override
        public void endOfStream() {
            if (ended.getAndSet(true) || activeSink.get() != this) {
                return;
            }
            messenger.send(name, null);
        }
    }

    public interface StreamHandler {
        void onListen(@Nullable Object arguments, @Nullable EventSink events);

        void onCancel(@Nullable Object arguments);
    }

    public interface EventSink {
        void success(@Nullable Object event);

        void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

        void endOfStream();
    }
}
