// Stand-in for the SIT base's SitMathUtil: arithmetic that treats null as zero.
package kd.sit.sitbp.common.util;

import java.math.BigDecimal;

public class SitMathUtil {

    public static BigDecimal nullSafeAdd(BigDecimal left, BigDecimal right) {
        if (left == null) {
            return right;
        }
        return right == null ? left : left.add(right);
    }
}
