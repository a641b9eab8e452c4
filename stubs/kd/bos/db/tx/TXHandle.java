// Stand-in for the host platform: a plain handle of a transaction.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        // the in-memory store has no rollback; the caller's exception reports the failure
    }

    @Override
    public void close() {
        // the in-memory store commits every write at once
    }
}
