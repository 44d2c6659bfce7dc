// Stand-in for the SIT base's TaxPayerTypeEnum: the preset taxpayer types (itc_taxpayertype) by id.
package kd.sit.sitbp.common.enums;

public enum TaxPayerTypeEnum {
    TAX_PAYER_TYPE_1010(1038305410060130304L);

    private final long id;

    TaxPayerTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
