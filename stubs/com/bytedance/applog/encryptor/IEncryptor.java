/*
 * Stand-in for the AppLog SDK's encryptor interface (com.bytedance.applog.encryptor), which is not
 * served: what InitConfig.setEncryptor takes.
 */
package com.bytedance.applog.encryptor;

public interface IEncryptor {
    byte[] encrypt(byte[] data, int size);
}
