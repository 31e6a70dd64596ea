// Stand-in for the Kingdee Cosmic platform (kd.bos): entity metadata (needs the host's metadata).
package kd.bos.entity;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        throw new UnsupportedOperationException("EntityMetadataCache.getDataEntityType");
    }
}
