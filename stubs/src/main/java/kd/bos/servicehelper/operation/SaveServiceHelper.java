// Stand-in for the Kingdee Cosmic platform (kd.bos): saving of business data into the host's database (kd.bos.host.Store.save):
// inserts or updates each object whole; a new object gets its id (DB.genLongId) on saving.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
        return dataEntities;
    }

    /**
     * Ignores type here; the platform saves with it.
     */
    public static Object[] save(IDataEntityType type, DynamicObject[] dataEntities) {
        return save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Store.save(new DynamicObject[]{dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }
}
