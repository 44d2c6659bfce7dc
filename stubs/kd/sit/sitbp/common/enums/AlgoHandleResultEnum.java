// Stand-in for the SIT base's AlgoHandleResultEnum: the failure messages of the tax data algorithms.
package kd.sit.sitbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum AlgoHandleResultEnum {
    NETTAX_CONFIG_FAIL("档案编号{0}：{1}的所得项目{2}未配置计算内扣公式。", "AlgoHandleResultEnum_0"),
    NETTAX_ALGO_FAIL("档案编号{0}：{1}的计算内扣公式结果为空，无法分摊。", "AlgoHandleResultEnum_1");

    private final String text;

    private final String resId;

    AlgoHandleResultEnum(String text, String resId) {
        this.text = text;
        this.resId = resId;
    }

    public String loadKDString(Object... params) {
        return ResManager.loadKDString(text, resId, "sit-sitbp-common", params);
    }
}
