/*
 * Four statuses of source data, each with a code and a localized display name. The comparison
 * methods order statuses by comparing code strings lexicographically, not numerically. For
 * example, "90".compareTo("100") is positive, so PAYED.isGreaterThan("100") is true. An empty
 * argument counts as lower than every status: both less-than checks return false, and both
 * greater-than checks return true.
 */
package kd.sit.itc.business.taxtaskguide.model;

import kd.bos.dataentity.utils.StringUtils;
import kd.sit.sitbp.common.model.SITI18NParam;

public enum SrcStatus {
    PUSHED("0", new SITI18NParam("已推送", "SrcStatus_0", "sit-itc-common")),
    RECEIVED("10", new SITI18NParam("已获取", "SrcStatus_10", "sit-itc-common")),
    AUDITED("20", new SITI18NParam("已审核", "SrcStatus_20", "sit-itc-common")),
    PAYED("90", new SITI18NParam("已发放", "SrcStatus_90", "sit-itc-common")),
    ;
    private String code;
    private SITI18NParam i18nParam;

    SrcStatus(String code, SITI18NParam i18nParam) {
        this.code = code;
        this.i18nParam = i18nParam;
    }

    public String getCode() {
        return code;
    }

    public SITI18NParam getI18nParam() {
        return i18nParam;
    }

    public String getI18nParamString() {
        return i18nParam.loadKDString();
    }

    /**
     * Falls back to returning the given code unchanged when no status has it. A null code matches
     * nothing, because code.equals(null) is false, so null is returned.
     */
    public static String getI18nNameByCode(String code) {
        for (SrcStatus statusEnum : SrcStatus.values()) {
            if (statusEnum.code.equals(code)) {
                return statusEnum.i18nParam.loadKDString();
            }
        }
        return code;
    }

    public boolean isLessThan(String code) {
        if (StringUtils.isEmpty(code)) {
            return false;
        }
        // With the codes shown, "0" < "10" < "20" < "90" holds as strings too, so comparing two of
        // these statuses gives the expected order. For example, PUSHED.isLessThan("10") is true.
        return getCode().compareTo(code) < 0;
    }

    public boolean isLessEqThan(String code) {
        if (StringUtils.isEmpty(code)) {
            return false;
        }
        return getCode().compareTo(code) <= 0;
    }

    public boolean isGreaterThan(String code) {
        if (StringUtils.isEmpty(code)) {
            return true;
        }
        // For example, AUDITED.isGreaterThan("10") is true because "20" comes after "10".
        return getCode().compareTo(code) > 0;
    }

    public boolean isGreaterEqThan(String code) {
        if (StringUtils.isEmpty(code)) {
            return true;
        }
        return getCode().compareTo(code) >= 0;
    }
}
