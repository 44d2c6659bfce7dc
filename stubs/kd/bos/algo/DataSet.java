// Stand-in for the Cosmic platform's DataSet: rows held in memory, read once by hasNext/next or iteration.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final String[] columns;

    private final List<Object[]> rows;

    private int cursor;

    public DataSet(String[] columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    static int indexOf(String[] columns, String column) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equalsIgnoreCase(column)) {
                return i;
            }
        }
        int dot = column.lastIndexOf('.');
        if (dot > 0) {
            return indexOf(columns, column.substring(dot + 1));
        }
        throw new IllegalArgumentException("no column " + column + " in " + Arrays.toString(columns));
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(columns, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public DataSet copy() {
        return new DataSet(columns, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public int count(String column, boolean distinct) {
        List<Object[]> rest = rows.subList(cursor, rows.size());
        if (!distinct) {
            return rest.size();
        }
        int index = indexOf(columns, column);
        Set<Object> seen = new LinkedHashSet<>();
        for (Object[] row : rest) {
            seen.add(row[index]);
        }
        return seen.size();
    }

    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] row : rows.subList(cursor, rows.size())) {
            seen.putIfAbsent(Arrays.asList(row), row);
        }
        return new DataSet(columns, new ArrayList<>(seen.values()));
    }

    public GroupbyDataSet groupBy(String[] groupColumns) {
        return new GroupbyDataSet(columns, rows.subList(cursor, rows.size()), groupColumns);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    /**
     * Groups ordered by the group columns, each descending where its flag is set.
     */
    public GroupbyDataSet groupBy(String[] groupColumns, boolean[] desc) {
        List<Object[]> sorted = new ArrayList<>(rows.subList(cursor, rows.size()));
        java.util.Comparator<Object[]> order = (a, b) -> 0;
        for (int i = 0; i < groupColumns.length; i++) {
            int index = indexOf(columns, groupColumns[i]);
            java.util.Comparator<Object[]> one = (a, b) -> kd.bos.host.Values.compare(a[index], b[index]);
            order = order.thenComparing(desc[i] ? one.reversed() : one);
        }
        sorted.sort(order);
        return new GroupbyDataSet(columns, sorted, groupColumns);
    }
}
