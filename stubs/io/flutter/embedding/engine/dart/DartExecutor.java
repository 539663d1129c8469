// Stand-in for the Flutter embedding class DartExecutor (not the real engine).
package io.flutter.embedding.engine.dart;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * The engine's in-process messenger. No Dart code runs here: a test or a start harness plays the
 * Dart side through the two dart* methods below. Platform code uses the BinaryMessenger methods.
 *
 * <p>Dart-side API:
 * <ul>
 *   <li>{@code dartSend(channel, message, reply)}: sends message to the platform handler set for
 *   channel (MethodChannel/EventChannel handlers). reply gets the answer bytes, or null when no
 *   handler is set or the handler answered "not implemented".</li>
 *   <li>{@code dartSetMessageHandler(channel, handler)}: receives what the platform sends on
 *   channel (MethodChannel.invokeMethod calls and EventChannel events); null removes it. With no
 *   Dart handler set, a platform send gets a null reply, so invokeMethod's Result gets
 *   notImplemented.</li>
 * </ul>
 * Messages use the formats of StandardMethodCodec.INSTANCE (package io.flutter.plugin.common):
 * <pre>
 *   DartExecutor dart = engine.getDartExecutor();   // engine = activity.getFlutterEngine()
 *   StandardMethodCodec codec = StandardMethodCodec.INSTANCE;
 *
 *   // Call a platform method and read the answer:
 *   dart.dartSend("some_channel", codec.encodeMethodCall(new MethodCall("someMethod", args)), reply -> {
 *       if (reply == null) { ... not implemented ... }
 *       else { Object result = codec.decodeEnvelope(reply); }  // throws FlutterException for an error
 *   });
 *
 *   // Answer methods the platform invokes:
 *   dart.dartSetMessageHandler("some_channel", (message, reply) -> {
 *       MethodCall call = codec.decodeMethodCall(message);
 *       reply.reply(codec.encodeSuccessEnvelope(result));
 *       // or reply.reply(codec.encodeErrorEnvelope(code, msg, details)), or reply.reply(null)
 *   });
 *
 *   // Listen to an event channel:
 *   dart.dartSetMessageHandler("events_channel", (message, reply) -> {
 *       Object event = codec.decodeEnvelope(message);
 *   });
 *   dart.dartSend("events_channel", codec.encodeMethodCall(new MethodCall("listen", args)), reply -> { });
 *   // and later new MethodCall("cancel", args)
 * </pre>
 * Platform views: {@code engine.getPlatformViewFactory(viewType)} gives the registered factory;
 * call its create(context, viewId, args) on the main thread.
 *
 * <p>Delivery is synchronous on the sending thread. Replies may come later and from any thread;
 * each message can be answered once (a second answer throws IllegalStateException).
 */
public class DartExecutor implements BinaryMessenger {

    private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();

    @NonNull
    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** Platform side: sends to the Dart handler set for channel. */
    @Override
    public void send(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback) {
        deliver(dartHandlers, channel, message, callback);
    }

    /** Platform side: handles what the Dart side sends on channel. */
    @Override
    public void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler) {
        setHandler(platformHandlers, channel, handler);
    }

    /** Dart side: sends to the platform handler set for channel. */
    public void dartSend(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback) {
        deliver(platformHandlers, channel, message, callback);
    }

    /** Dart side: handles what the platform sends on channel. */
    public void dartSetMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler) {
        setHandler(dartHandlers, channel, handler);
    }

    private static void setHandler(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private static void deliver(
            Map<String, BinaryMessageHandler> handlers, String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            if (callback != null) {
                callback.reply(null);
            }
            return;
        }
        handler.onMessage(message, new OnceReply(channel, callback));
    }

    private static final class OnceReply implements BinaryReply {
        private final String channel;
        private final BinaryReply callback;
        private final AtomicBoolean done = new AtomicBoolean();

        OnceReply(String channel, BinaryReply callback) {
            this.channel = channel;
            this.callback = callback;
        }

        @Override
        public void reply(@Nullable ByteBuffer reply) {
            if (done.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted on channel " + channel);
            }
            if (callback != null) {
                callback.reply(reply);
            }
        }
    }
}
