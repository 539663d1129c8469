// Stand-in for the Flutter embedding interface MessageCodec (not the real engine).
package io.flutter.plugin.common;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/** Turns values of type T into message bytes and back. */
public interface MessageCodec<T> {

    @Nullable
    ByteBuffer encodeMessage(@Nullable T message);

    @Nullable
    T decodeMessage(@Nullable ByteBuffer message);
}
