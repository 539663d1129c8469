/*
 * Stand-in for the AppLog SDK's UriConfig (com.bytedance.applog), which is not served: it keeps the
 * collection domain it is given (the stand-in sends nothing there).
 */
package com.bytedance.applog;

public final class UriConfig {
    private final String domain;
    private final String[] backupDomains;

    private UriConfig(String domain, String[] backupDomains) {
        this.domain = domain;
        this.backupDomains = backupDomains;
    }

    public static UriConfig createByDomain(String domain, String[] backupDomains) {
        return new UriConfig(domain, backupDomains);
    }

    public String getDomain() {
        return domain;
    }

    public String[] getBackupDomains() {
        return backupDomains;
    }
}
