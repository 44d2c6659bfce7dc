// Stand-in for the Cosmic platform's Row: one row of a DataSet, read by column name (case-insensitive) or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.host.Values;

public class Row {

    private final String[] columns;

    private final Object[] values;

    public Row(String[] columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String column) {
        return values[DataSet.indexOf(columns, column)];
    }

    public String getString(String column) {
        return Values.toStr(get(column));
    }

    public Long getLong(String column) {
        Object value = get(column);
        return value == null ? null : Values.toLong(value);
    }

    public Integer getInteger(String column) {
        Object value = get(column);
        return value == null ? null : (int) Values.toLong(value);
    }

    public Boolean getBoolean(String column) {
        Object value = get(column);
        return value == null ? null : Values.toBool(value);
    }

    public Date getDate(String column) {
        return Values.toDate(get(column));
    }

    public BigDecimal getBigDecimal(String column) {
        return Values.toDecimal(get(column));
    }

    Object[] values() {
        return values;
    }
}
