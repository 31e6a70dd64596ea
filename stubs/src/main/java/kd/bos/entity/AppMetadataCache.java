// Stand-in for the Kingdee Cosmic platform (kd.bos): app metadata; the host runs one app per number, whose id is its number.
package kd.bos.entity;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
