// Stand-in for the SIT base's SITStringUtils.
package kd.sit.sitbp.common.util;

public class SITStringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }
}
