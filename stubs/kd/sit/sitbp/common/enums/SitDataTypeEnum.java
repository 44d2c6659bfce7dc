// Stand-in for the SIT base's SitDataTypeEnum: the data types of tax items and accumulators, by id.
package kd.sit.sitbp.common.enums;

import kd.bos.host.Values;

public enum SitDataTypeEnum {
    AMOUNT(1010L), NUMBER(1020L), TEXT(1030L), INTEGER(1040L), DATE(1050L), BOOLEAN(1060L);

    private final long id;

    SitDataTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * A stored value as the type's value: amounts and numbers as decimals, integers, dates, booleans, texts.
     */
    public Object convert(Object value) {
        if (value == null || value.toString().isEmpty()) {
            return null;
        }
        switch (this) {
            case AMOUNT:
            case NUMBER:
                return Values.toDecimal(value);
            case INTEGER:
                return (int) Values.toLong(value);
            case DATE:
                return Values.toDate(value);
            case BOOLEAN:
                return Values.toBool(value);
            default:
                return Values.toStr(value);
        }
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
