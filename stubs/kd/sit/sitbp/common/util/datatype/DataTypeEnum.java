// Stand-in for the SIT base's DataTypeEnum: the kinds of data of a template column.
package kd.sit.sitbp.common.util.datatype;

public enum DataTypeEnum {
    STRING, DATE, BIG_DECIMAL
}
