// Stand-in for the Cosmic platform's QCP: the compare operators of QFilter.
package kd.bos.orm.query;

public final class QCP {

    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String is_null = "is null";
    public static final String is_notnull = "is not null";

    private QCP() {
    }
}
