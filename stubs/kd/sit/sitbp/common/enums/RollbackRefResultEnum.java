// Stand-in for the SIT base's RollbackRefResultEnum: the failures of returning payroll data.
package kd.sit.sitbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum RollbackRefResultEnum implements ResultEnum {
    SRC_STATUS_FILE("档案编号{0}：{2}({1})没有该算薪任务可退回的算薪数据。"),
    STATUS_FAIL("档案编号{0}：{2}({1})的算薪数据已锁定，不能退回。");

    private final String text;

    RollbackRefResultEnum(String text) {
        this.text = text;
    }

    @Override
    public String loadKDString(Object... params) {
        return ResManager.loadKDString(text, "RollbackRefResultEnum_" + name(), "sit-sitbp-common", params);
    }

    @Override
    public int getStatus() {
        return ResultStatusEnum.ERROR.getCode();
    }
}
