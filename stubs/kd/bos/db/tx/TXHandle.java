// Stand-in for the Cosmic platform's TXHandle: a plain handle that remembers a rollback mark.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
    }
}
