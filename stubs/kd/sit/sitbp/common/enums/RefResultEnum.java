// Stand-in for the SIT base's RefResultEnum: the failures of referring payroll data.
package kd.sit.sitbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum RefResultEnum implements ResultEnum {
    TAX_DATA_STATUS_ERROR("档案编号{0}：{2}({1})的个税数据状态为{3}，不能导入算薪数据。"),
    PERSON_NOT_DECLARE("档案编号{0}：{2}({1})的人员未报送，不能导入算薪数据。"),
    TAX_RAW_DATA_STATUS_ERROR("档案编号{0}：{2}({1})的算薪数据均已锁定，不能导入算薪数据。");

    private final String text;

    RefResultEnum(String text) {
        this.text = text;
    }

    @Override
    public String loadKDString(Object... params) {
        return ResManager.loadKDString(text, "RefResultEnum_" + name(), "sit-sitbp-common", params);
    }

    @Override
    public int getStatus() {
        return ResultStatusEnum.ERROR.getCode();
    }
}
