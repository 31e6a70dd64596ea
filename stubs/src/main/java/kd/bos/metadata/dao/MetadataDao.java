// Stand-in for the Kingdee Cosmic platform (kd.bos): metadata store (needs the host's metadata).
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;

public final class MetadataDao {
    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        throw new UnsupportedOperationException("MetadataDao.getIdByNumber");
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        throw new UnsupportedOperationException("MetadataDao.readRuntimeMeta");
    }
}
