// Stand-in for the host platform: a plain handle of a transaction.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
        // the in-memory store commits every write at once
    }
}
