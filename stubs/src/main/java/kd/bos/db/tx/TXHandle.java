// Stand-in for the Kingdee Cosmic platform (kd.bos): a transaction handle; no-op (records a rollback request only).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
