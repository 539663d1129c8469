/*
 * Stand-in for the AppLog SDK's InitConfig (com.bytedance.applog), which is not served: it takes the
 * settings the app gives and keeps none, as the stand-in sends nothing; its setters return the
 * config so that they chain.
 */
package com.bytedance.applog;

import com.bytedance.applog.encryptor.IEncryptor;

import java.util.List;

public final class InitConfig {
    public InitConfig(String aid, String channel) {
    }

    public InitConfig setUriConfig(UriConfig uriConfig) {
        return this;
    }

    public InitConfig setAutoStart(boolean autoStart) {
        return this;
    }

    public InitConfig setAutoTrackEnabled(boolean enabled) {
        return this;
    }

    public InitConfig setLogEnable(boolean enable) {
        return this;
    }

    public InitConfig setEncryptor(IEncryptor encryptor) {
        return this;
    }

    public InitConfig setH5BridgeEnable(boolean enable) {
        return this;
    }

    public InitConfig setH5CollectEnable(boolean enable) {
        return this;
    }

    public InitConfig setH5BridgeAllowlist(List<String> allowlist) {
        return this;
    }

    public InitConfig setTrackCrashType(int type) {
        return this;
    }
}
