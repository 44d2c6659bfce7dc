// Stand-in for the SIT base's MergeAlgorithm: merges a source data item into a tax data item; numeric items (amount, number, integer) add up, other items take the source's value.
package kd.sit.sitbp.common.api;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.util.BaseResult;

public class MergeAlgorithm {

    private static final String[] VALUE_FIELDS = {"itemvalue", "calvalue"};

    public static BaseResult<MergeAlgorithm> genMergeAlgorithm(TaxTaskEntity taxTaskEntity, String dataDirect, long taxCategoryId,
                                                               long taxItemId, Map<String, Object> param) {
        return BaseResult.success(new MergeAlgorithm());
    }

    public void genParams(DynamicObject item, DynamicObject srcItem, Map<String, Object> param, MergeAlgorithmParamInitializer initializer) {
        param.put("dataType", SitDataTypeEnum.getEnumById(srcItem.getLong("taxitem.datatype.id")));
    }

    public BaseResult<?> merge(DynamicObject item, DynamicObject srcItem, Map<String, Object> param) {
        Object dataType = param.get("dataType");
        boolean numeric = dataType == SitDataTypeEnum.AMOUNT || dataType == SitDataTypeEnum.NUMBER
                || dataType == SitDataTypeEnum.INTEGER;
        for (String field : VALUE_FIELDS) {
            Object srcValue = srcItem.get(field);
            if (!numeric) {
                item.set(field, srcValue);
                continue;
            }
            BigDecimal left = Values.toDecimal(item.get(field));
            BigDecimal right = Values.toDecimal(srcValue);
            BigDecimal sum = left == null ? right : (right == null ? left : left.add(right));
            item.set(field, sum == null ? null : sum.toPlainString());
        }
        return BaseResult.success(item);
    }
}
