// Stand-in for the Kingdee Cosmic platform (kd.bos): object-relational access on the host's database; queryOne gives a plain
// row as QueryServiceHelper.queryOne does.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class ORM {
    public static ORM create() {
        return new ORM() {
            @Override
            public boolean exists(String entityName, QFilter[] filters) {
                return !Store.query(entityName, "id", filters, null, 1).isEmpty();
            }

            @Override
            public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
                return QueryServiceHelper.queryOne(entityName, selectFields, filters);
            }
        };
    }

    public abstract boolean exists(String entityName, QFilter[] filters);

    public abstract DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters);
}
