// Stand-in for the HR base's HRStringUtils.
package kd.hr.hbp.common.util;

public class HRStringUtils {

    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }
}
