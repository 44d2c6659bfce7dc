// Stand-in for the Cosmic platform's KSQL StringUtil: string checks.
package kd.bos.ksql.util;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
