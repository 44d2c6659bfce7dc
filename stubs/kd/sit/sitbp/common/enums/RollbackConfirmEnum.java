// Stand-in for the SIT base's RollbackConfirmEnum: the failures of undoing a confirmation.
package kd.sit.sitbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum RollbackConfirmEnum implements ResultEnum {
    END_FAIL("档案编号{0}：{1}的个税数据状态为{2}，不能撤销确认结果。");

    private final String text;

    RollbackConfirmEnum(String text) {
        this.text = text;
    }

    @Override
    public String loadKDString(Object... params) {
        return ResManager.loadKDString(text, "RollbackConfirmEnum_" + name(), "sit-sitbp-common", params);
    }

    @Override
    public int getStatus() {
        return ResultStatusEnum.ERROR.getCode();
    }
}
