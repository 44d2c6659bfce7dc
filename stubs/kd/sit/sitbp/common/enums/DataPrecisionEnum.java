// Stand-in for the SIT base's DataPrecisionEnum: decimal places by precision id.
package kd.sit.sitbp.common.enums;

public enum DataPrecisionEnum {
    ZERO(1010L, 0), ONE(1020L, 1), TWO(1030L, 2), THREE(1040L, 3), FOUR(1050L, 4), FIVE(1060L, 5), SIX(1070L, 6);

    private final long id;

    private final int scale;

    DataPrecisionEnum(long id, int scale) {
        this.id = id;
        this.scale = scale;
    }

    public static int scaleById(long id) {
        for (DataPrecisionEnum precision : values()) {
            if (precision.id == id) {
                return precision.scale;
            }
        }
        return 2;
    }
}
