// Host part of the stand-in platform: filters, select lists and order-by evaluated on the in-memory store.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Runs queries over snapshots of the in-memory store rather than a database. find tests each
 * record against the filters, sorts by the order-by list and returns copies. select and its
 * wrappers flatten the result to one row per record, or one row per entry row when a selected path
 * goes into an entry. Each cell takes the first value its path reaches, and locale strings become
 * plain text.
 */
public final class Query {

    private Query() {
    }

    /**
     * Every value a path reaches from a record: through references, and through each row of an entry unless the
     * entry's current row is given.
     */
    public static List<Object> values(DynamicObject object, String path, String entry, DynamicObject entryRow) {
        List<Object> out = new ArrayList<>();
        collect(object, path, entry, entryRow, out);
        return out;
    }

    private static void collect(DynamicObject object, String path, String entry, DynamicObject entryRow, List<Object> out) {
        DynamicObjectType type = object.getDataEntityType();
        DynamicProperty exact = type.getProperty(path);
        if (exact != null) {
            if (exact instanceof EntryProp) {
                out.add(object.getDynamicObjectCollection(path).isEmpty() ? null : object.getDynamicObjectCollection(path));
            } else {
                out.add(object.getValues().get(exact.getName()));
            }
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(object.get(path));
            return;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        DynamicProperty property = type.getProperty(head);
        if (property instanceof EntryProp) {
            if (entryRow != null && head.equalsIgnoreCase(entry)) {
                collect(entryRow, rest, null, null, out);
                return;
            }
            DynamicObjectCollection rows = object.getDynamicObjectCollection(head);
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                collect(row, rest, null, null, out);
            }
            return;
        }
        if (property instanceof BasedataProp) {
            Object raw = object.getValues().get(property.getName());
            if (raw == null || raw instanceof DynamicObject) {
                if (raw == null) {
                    out.add(null);
                } else {
                    collect((DynamicObject) raw, rest, null, null, out);
                }
                return;
            }
            if ("id".equalsIgnoreCase(rest)) {
                out.add(raw);
                return;
            }
            DynamicObject ref = DataStore.peek(((BasedataProp) property).getBaseEntityId(), raw);
            if (ref == null) {
                out.add(null);
            } else {
                collect(ref, rest, null, null, out);
            }
            return;
        }
        out.add(object.get(path));
    }

    private static Object first(DynamicObject object, String path, String entry, DynamicObject entryRow) {
        List<Object> found = values(object, path, entry, entryRow);
        Object value = found.isEmpty() ? null : found.get(0);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean pass(QFilter[] filters, DynamicObject object, String entry, DynamicObject entryRow) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object, entry, entryRow)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies of the records that pass the filters, in the given order.
     */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject[]> pairs = new ArrayList<>();
        for (DynamicObject object : DataStore.all(entity)) {
            if (pass(filters, object, null, null)) {
                pairs.add(new DynamicObject[]{object, null});
            }
        }
        sort(pairs, orderBy, null);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject[] pair : pairs) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add(DataStore.copy(pair[0], false));
        }
        return result;
    }

    private static void sort(List<DynamicObject[]> pairs, String orderBy, String entry) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject[]> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject[]> one = (a, b) -> Values.compare(first(a[0], path, entry, a[1]), first(b[0], path, entry, b[1]));
            if (desc) {
                one = one.reversed();
            }
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        pairs.sort(comparator);
    }

    /**
     * Flat rows keyed by the select strings ("x as y" gives the column y), one row per entry row when entry fields
     * are selected.
     */
    public static List<Object[]> select(String entity, String[] columns, String selectFields, QFilter[] filters, String orderBy, int top) {
        String[] paths = parseSelect(selectFields, columns);
        String entry = null;
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entity);
        for (String path : paths) {
            int dot = path.indexOf('.');
            if (type.getProperty(path) == null && dot > 0 && type.getProperty(path.substring(0, dot)) instanceof EntryProp) {
                entry = path.substring(0, dot);
                break;
            }
        }
        List<DynamicObject[]> pairs = new ArrayList<>();
        for (DynamicObject object : DataStore.all(entity)) {
            if (entry == null) {
                if (pass(filters, object, null, null)) {
                    pairs.add(new DynamicObject[]{object, null});
                }
                continue;
            }
            DynamicObjectCollection rows = object.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows) {
                if (pass(filters, object, entry, row)) {
                    pairs.add(new DynamicObject[]{object, row});
                }
            }
        }
        sort(pairs, orderBy, entry);
        List<Object[]> result = new ArrayList<>();
        for (DynamicObject[] pair : pairs) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            Object[] values = new Object[paths.length];
            for (int i = 0; i < paths.length; i++) {
                Object value = first(pair[0], paths[i], entry, pair[1]);
                values[i] = value instanceof kd.bos.dataentity.entity.ILocaleString ? Values.toStr(value) : value;
            }
            result.add(values);
        }
        return result;
    }

    /**
     * Splits a select list into paths; fills columns (same length) with the names the rows are keyed by.
     */
    public static String[] parseSelect(String selectFields, String[] columns) {
        String[] parts = selectFields.split(",");
        String[] paths = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String[] words = parts[i].trim().split("(?i)\\s+as\\s+");
            paths[i] = words[0].trim();
            if (columns != null) {
                columns[i] = words.length > 1 ? words[1].trim() : paths[i];
            }
        }
        return paths;
    }

    public static int columnCount(String selectFields) {
        return selectFields.split(",").length;
    }

    public static DynamicObjectCollection rows(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        String[] columns = new String[columnCount(selectFields)];
        List<Object[]> data = select(entity, columns, selectFields, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        rowType.setOpen(true);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] values : data) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < columns.length; i++) {
                row.set(columns[i], values[i]);
            }
            row.getDataEntityState().setFromDatabase(true);
            result.add(row);
        }
        return result;
    }

    public static DataSet dataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        String[] columns = new String[columnCount(selectFields)];
        List<Object[]> data = select(entity, columns, selectFields, filters, orderBy, top);
        return new DataSet(columns, data);
    }
}
