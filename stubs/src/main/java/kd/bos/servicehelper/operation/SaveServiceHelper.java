// Stand-in for the Kingdee Cosmic platform (kd.bos): saving of business data (needs the host's database).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException("SaveServiceHelper.save");
    }

    public static Object[] save(IDataEntityType type, DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException("SaveServiceHelper.save");
    }

    public static void update(DynamicObject dataEntity) {
        throw new UnsupportedOperationException("SaveServiceHelper.update");
    }

    public static void update(DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException("SaveServiceHelper.update");
    }
}
