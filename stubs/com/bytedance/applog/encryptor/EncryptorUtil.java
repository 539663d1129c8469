/*
 * Stand-in for the AppLog encryptor add-on's EncryptorUtil (com.bytedance.applog.encryptor), which
 * is not served. The stand-in uploads nothing, so it encrypts nothing: it gives back the first
 * size bytes as they are.
 */
package com.bytedance.applog.encryptor;

import java.util.Arrays;

public final class EncryptorUtil {
    private EncryptorUtil() {
    }

    public static byte[] encrypt(byte[] data, int size) {
        if (data == null) return null;
        return Arrays.copyOf(data, Math.min(Math.max(size, 0), data.length));
    }
}
