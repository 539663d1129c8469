// Stand-in for the Flutter embedding interface BinaryMessenger (not the real engine).
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/** Sends binary messages on named channels and routes incoming ones to the handler set for the channel. */
public interface BinaryMessenger {

    default void send(@NonNull String channel, @Nullable ByteBuffer message) {
        send(channel, message, null);
    }

    /** The callback gets the reply bytes; a null reply means nobody handled the message. */
    void send(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback);

    /** A null handler removes the one set for the channel. */
    void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(@Nullable ByteBuffer message, @NonNull BinaryReply reply);
    }

    interface BinaryReply {
        void reply(@Nullable ByteBuffer reply);
    }
}
