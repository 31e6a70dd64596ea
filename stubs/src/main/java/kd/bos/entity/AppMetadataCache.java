// Stand-in for the Kingdee Cosmic platform (kd.bos): app metadata (needs the host's metadata).
package kd.bos.entity;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        throw new UnsupportedOperationException("AppMetadataCache.getAppInfo");
    }
}
