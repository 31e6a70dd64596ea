// Stand-in for the Kingdee Cosmic platform (kd.bos): raw database access; every route is the host's one H2 database (kd.bos.host.Store).
package kd.bos.db;

import kd.bos.host.Store;

public final class DB {
    private DB() {
    }

    public static long genLongId(String tableName) {
        return Store.genLongId();
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Store.update(sql, params);
    }
}
