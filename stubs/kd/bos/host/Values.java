// Host part of the stand-in platform: value conversions and comparisons shared by DynamicObject, Row and QFilter.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Values {

    private Values() {
    }

    public static Object toId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    public static long toLong(Object value) {
        value = toId(value);
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(text).longValue();
    }

    public static String toStr(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value.toString();
    }

    public static boolean toBool(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static BigDecimal toDecimal(Object value) {
        value = toId(value);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
            return new SimpleDateFormat(pattern).parse(text.length() > 19 ? text.substring(0, 19) : text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public static boolean isEmpty(Object value) {
        value = toId(value);
        return value == null || "".equals(value.toString().trim())
                || (value instanceof Number && ((Number) value).doubleValue() == 0 && !(value instanceof BigDecimal));
    }

    /**
     * Compares two values the way the database would: numbers as numbers, dates as dates, else as text.
     */
    public static int compare(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof Date || right instanceof Date) {
            Date l = toDate(left);
            Date r = toDate(right);
            return l.compareTo(r);
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(toBool(left), toBool(right));
        }
        if (left instanceof Number || right instanceof Number) {
            BigDecimal l = numberOrNull(left);
            BigDecimal r = numberOrNull(right);
            if (l != null && r != null) {
                return l.compareTo(r);
            }
        }
        return left.toString().compareTo(right.toString());
    }

    public static boolean equal(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return left == right;
        }
        return compare(left, right) == 0;
    }

    private static Object plain(Object value) {
        value = toId(value);
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private static BigDecimal numberOrNull(Object value) {
        try {
            return toDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
