// Stand-in for the Kingdee Cosmic platform (kd.bos): flat queries (rows typed by the selected names; needs the host's database).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("QueryServiceHelper.query");
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        throw new UnsupportedOperationException("QueryServiceHelper.query");
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("QueryServiceHelper.queryOne");
    }
}
