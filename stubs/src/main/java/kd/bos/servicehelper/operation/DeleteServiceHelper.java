// Stand-in for the Kingdee Cosmic platform (kd.bos): deletion of business data (with entry and multi-basedata rows) from the host's database.
package kd.bos.servicehelper.operation;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, filters);
    }
}
