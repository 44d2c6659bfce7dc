// Stand-in for the SIT base's BaseDataConverter: converts a value to the asked type.
package kd.sit.sitbp.common.util.datatype;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.host.Values;

public class BaseDataConverter {

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        if (type == Long.class) {
            return (T) (Object) Values.toLong(value);
        }
        if (type == Integer.class) {
            return (T) (Object) (int) Values.toLong(value);
        }
        if (type == BigDecimal.class) {
            return (T) Values.toDecimal(value);
        }
        if (type == Boolean.class) {
            return (T) (Object) Values.toBool(value);
        }
        if (type == Date.class) {
            return (T) Values.toDate(value);
        }
        if (type == String.class) {
            return (T) Values.toStr(value);
        }
        return type.cast(value);
    }

    public static String formats(Date date, String pattern) {
        return date == null ? null : new java.text.SimpleDateFormat(pattern).format(date);
    }
}
