// Stand-in for the Cosmic platform's TXHandle: a plain transaction handle (the in-memory database commits each statement).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
