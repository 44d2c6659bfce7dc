// Stand-in for the SIT base's SitDataTypeEnum: the data types of tax items and accumulators, by id.
package kd.sit.sitbp.common.enums;

public enum SitDataTypeEnum {
    AMOUNT(1010L), NUMBER(1020L), TEXT(1030L), INTEGER(1040L), DATE(1050L), BOOLEAN(1060L);

    private final long id;

    SitDataTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public static SitDataTypeEnum getEnumById(long id) {
        for (SitDataTypeEnum type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
