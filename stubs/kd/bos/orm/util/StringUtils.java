// Stand-in for the Cosmic platform's kd.bos.orm.util.StringUtils.
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
