// Stand-in for the SIT base's BaseDataRoundHandler: rounds an amount to a scale by a rounding name (a java.math.RoundingMode name).
package kd.sit.sitbp.common.util.dataround;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BaseDataRoundHandler {

    public static Object handle(BigDecimal value, String roundName, int scale) {
        return value == null ? null : value.setScale(scale, RoundingMode.valueOf(roundName));
    }
}
