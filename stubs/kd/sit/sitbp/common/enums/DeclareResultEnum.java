// Stand-in for the SIT base's DeclareResultEnum: the failures of marking tax data declared.
package kd.sit.sitbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum DeclareResultEnum implements ResultEnum {
    END_FAIL("档案编号{0}：{2}({1})的个税数据已{3}，不能标记申报。"),
    NOT_IMPORT_FAIL("档案编号{0}：{2}({1})的个税数据{3}未导入，不能标记申报。"),
    NOT_PUSH_SALARY_FAIL("档案编号{0}：{2}({1})的算薪数据{3}未推送，不能标记申报。"),
    SALARY_OBTAIN_FAIL("档案编号{0}：{2}({1})的算薪数据{3}已获取，不能标记申报。");

    private final String text;

    DeclareResultEnum(String text) {
        this.text = text;
    }

    @Override
    public String loadKDString(Object... params) {
        return ResManager.loadKDString(text, "DeclareResultEnum_" + name(), "sit-sitbp-common", params);
    }

    @Override
    public int getStatus() {
        return ResultStatusEnum.ERROR.getCode();
    }
}
