// Stand-in for the Cosmic platform's GroupbyDataSet: rows grouped by columns with aggregates, finished into a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Values;

public class GroupbyDataSet {

    private final String[] columns;

    private final List<Object[]> rows;

    private final String[] groupColumns;

    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(String[] columns, List<Object[]> rows, String[] groupColumns) {
        this.columns = columns;
        this.rows = rows;
        this.groupColumns = groupColumns;
    }

    public GroupbyDataSet min(String column) {
        aggregates.add(new String[]{"min", column});
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            Object[] key = new Object[groupColumns.length];
            for (int i = 0; i < groupColumns.length; i++) {
                key[i] = row[DataSet.indexOf(columns, groupColumns[i])];
            }
            groups.computeIfAbsent(Arrays.asList(key), k -> new ArrayList<>()).add(row);
        }
        String[] outColumns = new String[groupColumns.length + aggregates.size()];
        System.arraycopy(groupColumns, 0, outColumns, 0, groupColumns.length);
        for (int i = 0; i < aggregates.size(); i++) {
            outColumns[groupColumns.length + i] = aggregates.get(i)[1];
        }
        List<Object[]> out = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Object[]>> group : groups.entrySet()) {
            Object[] row = new Object[outColumns.length];
            for (int i = 0; i < groupColumns.length; i++) {
                row[i] = group.getKey().get(i);
            }
            for (int i = 0; i < aggregates.size(); i++) {
                String[] aggregate = aggregates.get(i);
                int index = DataSet.indexOf(columns, aggregate[1]);
                Object best = null;
                for (Object[] member : group.getValue()) {
                    Object value = member[index];
                    if (value == null) {
                        continue;
                    }
                    int compare = best == null ? 0 : Values.compare(value, best);
                    if (best == null || ("min".equals(aggregate[0]) ? compare < 0 : compare > 0)) {
                        best = value;
                    }
                }
                row[groupColumns.length + i] = best;
            }
            out.add(row);
        }
        return new DataSet(outColumns, out);
    }
}
