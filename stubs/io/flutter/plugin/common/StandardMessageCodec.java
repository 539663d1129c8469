// Stand-in for the Flutter embedding class StandardMessageCodec (not the real engine).
package io.flutter.plugin.common;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binary codec for the standard value types. Each value is one type byte followed by its payload:
 *
 * <pre>
 *   0  null            (no payload)
 *   1  true            (no payload)
 *   2  false           (no payload)
 *   3  Integer         4 bytes
 *   4  Long            8 bytes
 *   5  Double          8 bytes (IEEE 754)
 *   6  String          size, then UTF-8 bytes
 *   7  byte[]          size, then the bytes
 *   11 List            size, then each element as a value
 *   12 Map             size, then key and value of each entry as values
 * </pre>
 *
 * Numbers are little-endian. A size below 254 is one byte; up to 0xFFFF it is the byte 254
 * followed by 2 bytes; otherwise the byte 255 followed by 4 bytes. There is no padding.
 *
 * Encoding accepts Boolean, Byte/Short/Integer (as Integer), Long, Float/Double (as Double),
 * any CharSequence (as String), byte[], any List and any Map; anything else throws
 * IllegalArgumentException. Decoding gives Integer, Long, Double, String, byte[],
 * java.util.ArrayList and java.util.HashMap.
 *
 * A null message encodes to a null buffer and a null buffer decodes to null. Decoding reads from
 * the buffer's position to its limit without moving the caller's buffer; bytes left over or
 * missing throw IllegalArgumentException.
 */
public final class StandardMessageCodec implements MessageCodec<Object> {

    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private static final byte NULL = 0;
    private static final byte TRUE = 1;
    private static final byte FALSE = 2;
    private static final byte INT = 3;
    private static final byte LONG = 4;
    private static final byte DOUBLE = 5;
    private static final byte STRING = 6;
    private static final byte BYTE_ARRAY = 7;
    private static final byte LIST = 11;
    private static final byte MAP = 12;

    private StandardMessageCodec() {
    }

    @Nullable
    @Override
    public ByteBuffer encodeMessage(@Nullable Object message) {
        if (message == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeValue(out, message);
        return toBuffer(out);
    }

    @Nullable
    @Override
    public Object decodeMessage(@Nullable ByteBuffer message) {
        if (message == null) {
            return null;
        }
        ByteBuffer in = readable(message);
        try {
            Object value = readValue(in);
            if (in.hasRemaining()) {
                throw new IllegalArgumentException("Message corrupted: bytes left over");
            }
            return value;
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("Message corrupted: truncated", e);
        }
    }

    /** A read-only view of message from its position, little-endian, so the caller's buffer does not move. */
    static ByteBuffer readable(ByteBuffer message) {
        return message.asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The written bytes as a direct buffer positioned at 0. */
    static ByteBuffer toBuffer(ByteArrayOutputStream out) {
        byte[] bytes = out.toByteArray();
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bytes);
        buffer.flip();
        return buffer;
    }

    static void writeValue(ByteArrayOutputStream out, @Nullable Object value) {
        if (value == null) {
            out.write(NULL);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.write(INT);
            writeInt(out, ((Number) value).intValue());
        } else if (value instanceof Long) {
            out.write(LONG);
            writeLong(out, (Long) value);
        } else if (value instanceof Double || value instanceof Float) {
            out.write(DOUBLE);
            writeLong(out, Double.doubleToLongBits(((Number) value).doubleValue()));
        } else if (value instanceof CharSequence) {
            byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
            out.write(STRING);
            writeSize(out, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            out.write(BYTE_ARRAY);
            writeSize(out, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.write(LIST);
            writeSize(out, list.size());
            for (Object element : list) {
                writeValue(out, element);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            out.write(MAP);
            writeSize(out, map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
            }
        } else {
            throw new IllegalArgumentException(
                    "Unsupported value: '" + value + "' of type " + value.getClass().getName());
        }
    }

    @Nullable
    static Object readValue(ByteBuffer in) {
        byte type = in.get();
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return Boolean.TRUE;
            case FALSE:
                return Boolean.FALSE;
            case INT:
                return in.getInt();
            case LONG:
                return in.getLong();
            case DOUBLE:
                return in.getDouble();
            case STRING: {
                byte[] bytes = new byte[readSize(in)];
                in.get(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            }
            case BYTE_ARRAY: {
                byte[] bytes = new byte[readSize(in)];
                in.get(bytes);
                return bytes;
            }
            case LIST: {
                int size = readSize(in);
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    list.add(readValue(in));
                }
                return list;
            }
            case MAP: {
                int size = readSize(in);
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    Object key = readValue(in);
                    map.put(key, readValue(in));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted: unknown type " + type);
        }
    }

    private static void writeSize(ByteArrayOutputStream out, int size) {
        if (size < 254) {
            out.write(size);
        } else if (size <= 0xFFFF) {
            out.write(254);
            out.write(size);
            out.write(size >>> 8);
        } else {
            out.write(255);
            writeInt(out, size);
        }
    }

    private static int readSize(ByteBuffer in) {
        int first = in.get() & 0xFF;
        int size;
        if (first < 254) {
            size = first;
        } else if (first == 254) {
            size = in.getShort() & 0xFFFF;
        } else {
            size = in.getInt();
        }
        if (size < 0 || size > in.remaining()) {
            throw new IllegalArgumentException("Message corrupted: bad size " + size);
        }
        return size;
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++) {
            out.write(v >>> (8 * i));
        }
    }

    private static void writeLong(ByteArrayOutputStream out, long v) {
        for (int i = 0; i < 8; i++) {
            out.write((int) (v >>> (8 * i)));
        }
    }
}
