/*
 * Stand-in for the AppLog SDK's InitConfig (com.bytedance.applog), which is not served: it keeps
 * the settings it is given; its setters return the config so that they chain.
 */
package com.bytedance.applog;

import com.bytedance.applog.encryptor.IEncryptor;

import java.util.List;

public final class InitConfig {
    private final String aid;
    private final String channel;
    private UriConfig uriConfig;
    private boolean autoStart;
    private boolean autoTrackEnabled;
    private boolean logEnable;
    private IEncryptor encryptor;
    private boolean h5BridgeEnable;
    private boolean h5CollectEnable;
    private List<String> h5BridgeAllowlist;
    private int trackCrashType;

    public InitConfig(String aid, String channel) {
        this.aid = aid;
        this.channel = channel;
    }

    public InitConfig setUriConfig(UriConfig uriConfig) {
        this.uriConfig = uriConfig;
        return this;
    }

    public InitConfig setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }

    public InitConfig setAutoTrackEnabled(boolean enabled) {
        this.autoTrackEnabled = enabled;
        return this;
    }

    public InitConfig setLogEnable(boolean enable) {
        this.logEnable = enable;
        return this;
    }

    public InitConfig setEncryptor(IEncryptor encryptor) {
        this.encryptor = encryptor;
        return this;
    }

    public InitConfig setH5BridgeEnable(boolean enable) {
        this.h5BridgeEnable = enable;
        return this;
    }

    public InitConfig setH5CollectEnable(boolean enable) {
        this.h5CollectEnable = enable;
        return this;
    }

    public InitConfig setH5BridgeAllowlist(List<String> allowlist) {
        this.h5BridgeAllowlist = allowlist;
        return this;
    }

    public InitConfig setTrackCrashType(int type) {
        this.trackCrashType = type;
        return this;
    }

    public String getAid() {
        return aid;
    }

    public String getChannel() {
        return channel;
    }

    public UriConfig getUriConfig() {
        return uriConfig;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public boolean isAutoTrackEnabled() {
        return autoTrackEnabled;
    }

    public boolean isLogEnable() {
        return logEnable;
    }

    public IEncryptor getEncryptor() {
        return encryptor;
    }

    public boolean isH5BridgeEnable() {
        return h5BridgeEnable;
    }

    public boolean isH5CollectEnable() {
        return h5CollectEnable;
    }

    public List<String> getH5BridgeAllowlist() {
        return h5BridgeAllowlist;
    }

    public int getTrackCrashType() {
        return trackCrashType;
    }
}
