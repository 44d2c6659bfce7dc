// Stand-in for the SIT base's RollbackLockResultEnum: the failures of undoing a lock.
package kd.sit.sitbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum RollbackLockResultEnum implements ResultEnum {
    TAX_DATA_STATUS_ERROR("档案编号{0}：{1}的个税数据状态为{2}，不能撤销锁定。"),
    TAX_DATA_SRC_STATUS_ERROR("档案编号{0}：{1}的算薪数据状态为{2}，不能撤销锁定。"),
    TAX_RAW_DATA_STATUS_ERROR("档案编号{0}：{1}的算薪数据{3}状态为{2}，不能撤销锁定。"),
    TAX_RAW_DATA_SRC_STATUS_ERROR("档案编号{0}：{1}的算薪数据{3}来源状态为{2}，不能撤销锁定。");

    private final String text;

    RollbackLockResultEnum(String text) {
        this.text = text;
    }

    @Override
    public String loadKDString(Object... params) {
        return ResManager.loadKDString(text, "RollbackLockResultEnum_" + name(), "sit-sitbp-common", params);
    }

    @Override
    public int getStatus() {
        return ResultStatusEnum.ERROR.getCode();
    }
}
