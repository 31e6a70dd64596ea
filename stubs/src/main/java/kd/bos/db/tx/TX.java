// Stand-in for the Kingdee Cosmic platform (kd.bos): transactions; no-op handles (each statement of the host's database commits itself).
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
