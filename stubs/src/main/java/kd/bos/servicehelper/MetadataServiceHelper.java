// Stand-in for the Kingdee Cosmic platform (kd.bos): entity metadata (needs the host's metadata).
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        throw new UnsupportedOperationException("MetadataServiceHelper.getDataEntityType");
    }
}
