// Stand-in for the SIT base's TaxDataBizStatusEnum: the business status of tax data and source data, codes ordered as text.
package kd.sit.sitbp.business.enums;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public enum TaxDataBizStatusEnum {
    TO_DEL("00", "待删除"),
    NEW("05", "新增"),
    REFER("10", "已导入"),
    LOCK("20", "已锁定"),
    EXPORT_LOCK("30", "已导出锁定"),
    IMPORT("40", "已导入结果"),
    FEEDBACK("50", "已反馈"),
    DECLARE("60", "已申报"),
    CONFIRM("70", "已确认"),
    END("80", "已结束");

    private final String code;

    private final String text;

    TaxDataBizStatusEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getI18nParamString() {
        return ResManager.loadKDString(text, "TaxDataBizStatusEnum_" + code, "sit-sitbp-business");
    }

    public static String getI18nNameByCode(String code) {
        TaxDataBizStatusEnum status = fromCode(code);
        return status == null ? code : status.getI18nParamString();
    }

    public static TaxDataBizStatusEnum fromCode(String code) {
        for (TaxDataBizStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }

    public boolean isLessThan(String code) {
        return code != null && !code.isEmpty() && this.code.compareTo(code) < 0;
    }

    public boolean isLessEqThan(String code) {
        return code != null && !code.isEmpty() && this.code.compareTo(code) <= 0;
    }

    public boolean isGreaterEqThan(String code) {
        return code == null || code.isEmpty() || this.code.compareTo(code) >= 0;
    }

    public boolean isGreaterThan(String code) {
        return code == null || code.isEmpty() || this.code.compareTo(code) > 0;
    }

    /**
     * The tax data goes back to the least advanced status of its source data.
     */
    public static void rollbackStatusFromRawData(DynamicObject taxData, List<DynamicObject> srcDataList) {
        String minStatus = null;
        for (DynamicObject srcData : srcDataList) {
            String status = srcData.getString("bizstatus");
            if (status != null && !status.isEmpty() && (minStatus == null || status.compareTo(minStatus) < 0)) {
                minStatus = status;
            }
        }
        if (minStatus != null) {
            taxData.set("bizstatus", minStatus);
        }
    }
}
