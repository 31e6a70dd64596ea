// Stand-in for the Kingdee Cosmic platform (kd.bos): entity metadata, from the host's entity definitions (kd.bos.host.Meta).
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Meta;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.type(entityNumber);
    }
}
