// Stand-in for the SIT base's TaxTaskCheckTypeEnum: what blocks a change of a tax task or of its income categories.
package kd.sit.sitbp.common.enums;

public enum TaxTaskCheckTypeEnum {
    TAX_RECORD_TYPE, RAW_DATA_TYPE, DECLARE_TYPE, PREPARE_DATA_TYPE, DEDUCT_TYPE
}
