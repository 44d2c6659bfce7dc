// Stand-in for the Cosmic platform's AppMetadataCache: the apps known to the host by number (itc is the individual income tax app).
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMetadataCache {

    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    static {
        APPS.put("itc", new AppInfo("17/+CT1QBPNP", "itc"));
    }

    public static AppInfo getAppInfo(String number) {
        return APPS.get(number);
    }
}
