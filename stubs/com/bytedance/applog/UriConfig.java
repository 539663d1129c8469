/*
 * Stand-in for the AppLog SDK's UriConfig (com.bytedance.applog), which is not served: the collection
 * domain it is given is not kept, as the stand-in sends nothing there.
 */
package com.bytedance.applog;

public final class UriConfig {
    private UriConfig() {
    }

    public static UriConfig createByDomain(String domain, String[] backupDomains) {
        return new UriConfig();
    }
}
