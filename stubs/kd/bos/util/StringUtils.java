// Stand-in for the Cosmic platform's kd.bos.util.StringUtils.
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
