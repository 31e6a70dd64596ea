// Stand-in for the Kingdee Cosmic platform (kd.bos): loading of business data (needs the host's database).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.load");
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.load");
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle");
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle");
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle");
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle");
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingleFromCache");
    }

    public static DynamicObject newDynamicObject(String entityName) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.newDynamicObject");
    }
}
