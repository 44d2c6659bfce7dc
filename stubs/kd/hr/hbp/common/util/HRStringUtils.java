// Stand-in for the HR base's HRStringUtils: null-safe string comparison.
package kd.hr.hbp.common.util;

import java.util.Objects;

public class HRStringUtils {

    public static boolean equals(String left, String right) {
        return Objects.equals(left, right);
    }
}
