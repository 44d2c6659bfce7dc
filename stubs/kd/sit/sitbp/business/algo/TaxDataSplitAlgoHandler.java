// Stand-in for the SIT base's TaxDataSplitAlgoHandler: the hooks of an algorithm that splits a tax data item over its valid source items.
package kd.sit.sitbp.business.algo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.api.algo.SplitAlgoParamInitializer;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.algo.SplitInfo;
import kd.sit.sitbp.common.model.algo.TaxDataDynObjWrapper;
import kd.sit.sitbp.common.util.BaseResult;

public abstract class TaxDataSplitAlgoHandler {

    protected abstract Map<Long, String> getNetTaxAlgoMap(Map<String, Object> param, TaxTaskEntity taxTaskEntity);

    protected abstract boolean isValidSrcData(TaxDataDynObjWrapper srcDataWrapper);

    protected abstract boolean isValidDataItem(DynamicObject taxDataItem, TaxItemEntity taxItem);

    protected void beforeLoopTaxDataItem(TaxDataDynObjWrapper taxDataWrapper, List<TaxDataDynObjWrapper> validSrcDataWrappers,
                                         List<TaxDataDynObjWrapper> invalidSrcDataWrappers) {
    }

    protected void afterValueIsNull(DynamicObject taxDataItem, List<DynamicObject> validSrcDataItems, TaxItemEntity taxItem) {
    }

    protected abstract SplitInfo buildSplitInfo(TaxItemEntity taxItem, TaxDataDynObjWrapper taxDataWrapper,
                                                List<TaxDataDynObjWrapper> validSrcDataWrappers,
                                                List<TaxDataDynObjWrapper> invalidSrcDataWrappers);

    protected abstract SplitAlgoParamInitializer getAlgoParamInitializer();

    /**
     * Writes each valid source item's share of the item's total into its itemvalue.
     */
    protected BaseResult<DynamicObject> doAlgo(DynamicObject taxDataItem, List<DynamicObject> validSrcDataItems,
                                               TaxDataDynObjWrapper taxDataWrapper, List<TaxDataDynObjWrapper> validSrcDataWrappers,
                                               List<TaxDataDynObjWrapper> invalidSrcDataWrappers, TaxItemEntity taxItem,
                                               String splitAlgoCode) {
        SplitInfo splitInfo = buildSplitInfo(taxItem, taxDataWrapper, validSrcDataWrappers, invalidSrcDataWrappers);
        for (DynamicObject srcItem : validSrcDataItems) {
            String srcId = String.valueOf(((DynamicObject) srcItem.getParent()).getLong("id"));
            srcItem.set("itemvalue", splitInfo.shareOf(srcId).toPlainString());
        }
        return BaseResult.success(taxDataItem);
    }
}
