// Stand-in for the Cosmic platform's TX: transactions as plain handles (the in-memory store has no rollback).
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    /**
     * Same as required() here; the platform opens a separate transaction.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
