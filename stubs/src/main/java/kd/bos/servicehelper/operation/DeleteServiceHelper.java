// Stand-in for the Kingdee Cosmic platform (kd.bos): deletion of business data (needs the host's database).
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("DeleteServiceHelper.delete");
    }
}
