// Stand-in for the SIT base's DataRoundEnum: the rounding of a data round id, as a java.math.RoundingMode name.
package kd.sit.sitbp.common.enums;

public enum DataRoundEnum {
    HALF_UP(1010L), UP(1020L), DOWN(1030L);

    private final long id;

    DataRoundEnum(long id) {
        this.id = id;
    }

    public static String roundById(long id) {
        return nameById(id);
    }

    public static String nameById(long id) {
        for (DataRoundEnum round : values()) {
            if (round.id == id) {
                return round.name();
            }
        }
        return HALF_UP.name();
    }
}
