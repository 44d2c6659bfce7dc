// Stand-in for the SIT base's BaseDataConverter: converts a value to the asked type.
package kd.sit.sitbp.common.util.datatype;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.host.Values;

public class BaseDataConverter {

    public static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == Long.class) {
            return Values.toLong(value);
        }
        if (type == Integer.class) {
            return (int) Values.toLong(value);
        }
        if (type == BigDecimal.class) {
            return Values.toDecimal(value);
        }
        if (type == Boolean.class) {
            return Values.toBool(value);
        }
        if (type == Date.class) {
            return Values.toDate(value);
        }
        if (type == String.class) {
            return Values.toStr(value);
        }
        return type.cast(value);
    }
}
