// Stand-in for the Kingdee Cosmic platform (kd.bos): object-relational access (needs the host's database).
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public abstract class ORM {
    public static ORM create() {
        throw new UnsupportedOperationException("ORM.create");
    }

    public abstract boolean exists(String entityName, QFilter[] filters);

    public abstract DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters);
}
