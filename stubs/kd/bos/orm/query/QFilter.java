// Stand-in for the Cosmic platform's QFilter: a filter kept as property, operator and value, evaluated in memory against the store's records.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Values;

public class QFilter {

    private final String property;

    private final String cp;

    private Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /**
     * Only constant expressions such as "1 != 1" or "1 = 1" are understood.
     */
    public static QFilter of(String expression, Object... params) {
        // Unlike the platform, where params fill the ? placeholders of the expression, this stub
        // never reads params.
        String[] parts = expression.trim().split("\\s*(!=|<>|=)\\s*");
        boolean equal = !expression.contains("!=") && !expression.contains("<>");
        boolean same = parts.length == 2 && parts[0].equals(parts[1]);
        return new QFilter("1", "=", equal == same ? "1" : "0") {
            @Override
            protected boolean self(DynamicObject row, String entry, DynamicObject entryRow) {
                return equal == same;
            }
        };
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    /**
     * Whether a record (and, when rows of an entry are listed, that row) passes the filter (host use).
     */
    public boolean test(DynamicObject row, String entry, DynamicObject entryRow) {
        boolean result = self(row, entry, entryRow);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row, entry, entryRow);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    protected boolean self(DynamicObject row, String entry, DynamicObject entryRow) {
        List<Object> found = Query.values(row, property, entry, entryRow);
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "is not null".equals(cp)
                || "not like".equals(cp);
        // an entry path passes when any of its rows does: for a negative operator, any row that does not match
        for (Object one : found) {
            if (match(one) != negative) {
                return true;
            }
        }
        return false;
    }

    private boolean match(Object actual) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return Values.equal(actual, value) || (Values.isEmpty(actual) && Values.isEmpty(value));
            case ">":
                return actual != null && Values.compare(actual, value) > 0;
            case ">=":
                return actual != null && Values.compare(actual, value) >= 0;
            case "<":
                return actual != null && Values.compare(actual, value) < 0;
            case "<=":
                return actual != null && Values.compare(actual, value) <= 0;
            case "in":
            case "not in":
                for (Object one : items(value)) {
                    if (Values.equal(actual, one)) {
                        return true;
                    }
                }
                return false;
            case "is null":
            case "is not null":
                // a blank text is a value, as in the database
                return Values.isEmpty(actual) && !(actual instanceof String && !((String) actual).isEmpty());
            case "like":
            case "not like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return actual != null && Values.toStr(actual).matches(regex);
            default:
                throw new IllegalArgumentException("unknown compare " + cp);
        }
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /**
     * The filter with its nested filters as JSON.
     */
    public String toSerializedString() {
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value);
        com.alibaba.fastjson.JSONArray nested = new com.alibaba.fastjson.JSONArray();
        for (Object[] nest : nests) {
            nested.add(new Object[]{nest[0], ((QFilter) nest[1]).toSerializedString()});
        }
        json.put("nests", nested);
        return json.toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSON.parseObject(text);
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        com.alibaba.fastjson.JSONArray nested = json.getJSONArray("nests");
        for (int i = 0; i < nested.size(); i++) {
            com.alibaba.fastjson.JSONArray nest = nested.getJSONArray(i);
            filter.nests.add(new Object[]{nest.getString(0), fromSerializedString(nest.getString(1))});
        }
        return filter;
    }
}
