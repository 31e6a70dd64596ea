// Stand-in for the Kingdee Cosmic platform (kd.bos): entity metadata, from the host's entity definitions (kd.bos.host.Meta).
package kd.bos.entity;

import kd.bos.host.Meta;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.type(entityNumber);
    }
}
