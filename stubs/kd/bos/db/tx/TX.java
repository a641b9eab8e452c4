// Stand-in for the host platform: transactions; the in-memory store has no rollback.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
