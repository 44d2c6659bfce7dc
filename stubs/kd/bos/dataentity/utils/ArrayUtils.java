// Stand-in for the Cosmic platform's kd.bos.dataentity.utils.ArrayUtils.
package kd.bos.dataentity.utils;

public class ArrayUtils {

    public static boolean isEmpty(Object[] items) {
        return items == null || items.length == 0;
    }

    public static boolean isNotEmpty(Object[] items) {
        return !isEmpty(items);
    }
}
