// Stand-in for the Cosmic platform's TX: opens a transaction handle; the in-memory database commits each statement, so the handle is plain.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
