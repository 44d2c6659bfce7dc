// Stand-in for the SIT base's RollbackImportResultEnum: the failures of rolling back an import.
package kd.sit.sitbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum RollbackImportResultEnum implements ResultEnum {
    PUSH_SALARY_FILE("档案编号{0}：{1}的个税数据状态为{2}，不能删除。");

    private final String text;

    RollbackImportResultEnum(String text) {
        this.text = text;
    }

    @Override
    public String loadKDString(Object... params) {
        return ResManager.loadKDString(text, "RollbackImportResultEnum_" + name(), "sit-sitbp-common", params);
    }

    @Override
    public int getStatus() {
        return ResultStatusEnum.ERROR.getCode();
    }
}
