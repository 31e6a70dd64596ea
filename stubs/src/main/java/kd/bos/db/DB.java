// Stand-in for the Kingdee Cosmic platform (kd.bos): raw database access (needs the host's database).
package kd.bos.db;

public final class DB {
    private DB() {
    }

    public static long genLongId(String tableName) {
        throw new UnsupportedOperationException("DB.genLongId");
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        throw new UnsupportedOperationException("DB.update");
    }
}
