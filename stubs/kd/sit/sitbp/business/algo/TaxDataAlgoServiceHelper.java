// Stand-in for the SIT base's TaxDataAlgoServiceHelper: runs a tax data algorithm handler (split or merge) over tax data and their source data, changing the rows in place.
package kd.sit.sitbp.business.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.AlgoHandlerEnum;
import kd.sit.sitbp.common.model.algo.TaxDataDynObjWrapper;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

public class TaxDataAlgoServiceHelper {

    private TaxDataAlgoServiceHelper() {
    }

    /**
     * Each tax data row with its source rows (by tax data id) goes through the handler bound to the enum; a row whose
     * hook fails with a business error becomes a failed item with its message.
     */
    public static BatchResult<DynamicObject> batchDealTaxDataAndSrc(TaxTaskEntity taxTaskEntity, List<DynamicObject> taxDatas,
                                                                     Map<Long, List<DynamicObject>> srcDataMap, AlgoHandlerEnum algoHandlerEnum) {
        Object handler = algoHandlerEnum.newHandler();
        Map<String, Object> param = new HashMap<>(4);
        Map<Long, String> netTaxAlgoMap = handler instanceof TaxDataSplitAlgoHandler
                ? ((TaxDataSplitAlgoHandler) handler).getNetTaxAlgoMap(param, taxTaskEntity)
                : ((TaxDataMergerAlgoHandler) handler).getNetTaxAlgoMap(param, taxTaskEntity);
        BatchResult<DynamicObject> result = new BatchResult<>(true, null);
        for (DynamicObject taxData : taxDatas) {
            TaxDataDynObjWrapper taxDataWrapper = new TaxDataDynObjWrapper(taxData);
            taxDataWrapper.setNetTaxAlgo(netTaxAlgoMap == null ? null : netTaxAlgoMap.get(taxData.getLong("taxcategory.id")));
            List<DynamicObject> srcDatas = srcDataMap == null ? null : srcDataMap.get(taxData.getLong("id"));
            List<TaxDataDynObjWrapper> valid = new ArrayList<>();
            List<TaxDataDynObjWrapper> invalid = new ArrayList<>();
            for (DynamicObject srcData : srcDatas == null ? Collections.<DynamicObject>emptyList() : srcDatas) {
                TaxDataDynObjWrapper srcWrapper = new TaxDataDynObjWrapper(srcData);
                boolean isValid = handler instanceof TaxDataSplitAlgoHandler ? ((TaxDataSplitAlgoHandler) handler).isValidSrcData(srcWrapper)
                        : ((TaxDataMergerAlgoHandler) handler).isValidSrcData(srcWrapper);
                (isValid ? valid : invalid).add(srcWrapper);
            }
            try {
                BaseResult<DynamicObject> one = handler instanceof TaxDataSplitAlgoHandler
                        ? split((TaxDataSplitAlgoHandler) handler, taxTaskEntity, taxDataWrapper, valid, invalid)
                        : merge((TaxDataMergerAlgoHandler) handler, taxTaskEntity, taxDataWrapper, valid);
                if (one.isSuccess()) {
                    result.addSuccessResult(taxData);
                } else {
                    result.addFailItem(taxData, one.getMessage());
                }
            } catch (KDBizException e) {
                result.addFailItem(taxData, e.getMessage());
            }
        }
        return result;
    }

    private static BaseResult<DynamicObject> split(TaxDataSplitAlgoHandler handler, TaxTaskEntity taxTaskEntity, TaxDataDynObjWrapper taxDataWrapper,
                                                   List<TaxDataDynObjWrapper> valid, List<TaxDataDynObjWrapper> invalid) {
        handler.beforeLoopTaxDataItem(taxDataWrapper, valid, invalid);
        for (Map.Entry<Long, DynamicObject> entry : new ArrayList<>(taxDataWrapper.getEntryMap().entrySet())) {
            DynamicObject taxDataItem = entry.getValue();
            TaxItemEntity taxItem = taxItemOf(taxTaskEntity, taxDataItem);
            if (!handler.isValidDataItem(taxDataItem, taxItem)) {
                continue;
            }
            // the split information is cached per item
            taxDataWrapper.setSplitInfo(null);
            boolean valueIsNull = StringUtils.isEmpty(taxDataItem.getString("itemvalue"));
            List<DynamicObject> validSrcItems = srcItemsOf(valid, taxDataItem, entry.getKey(), !valueIsNull);
            if (valueIsNull) {
                handler.afterValueIsNull(taxDataItem, validSrcItems, taxItem);
                continue;
            }
            // one split (by the ratios the handler builds) stands for every split algorithm here
            BaseResult<DynamicObject> one = handler.doAlgo(taxDataItem, validSrcItems, taxDataWrapper, valid, invalid, taxItem, null);
            if (one != null && !one.isSuccess()) {
                return BaseResult.fail(one.getMessage());
            }
        }
        return BaseResult.success(taxDataWrapper.getData());
    }

    private static BaseResult<DynamicObject> merge(TaxDataMergerAlgoHandler handler, TaxTaskEntity taxTaskEntity, TaxDataDynObjWrapper taxDataWrapper,
                                                   List<TaxDataDynObjWrapper> valid) {
        for (Map.Entry<Long, DynamicObject> entry : taxDataWrapper.getEntryMap().entrySet()) {
            DynamicObject taxDataItem = entry.getValue();
            TaxItemEntity taxItem = taxItemOf(taxTaskEntity, taxDataItem);
            if (handler.isValidDataItem(taxDataItem, taxItem)) {
                handler.dealValidData(taxDataItem, srcItemsOf(valid, taxDataItem, entry.getKey(), false), taxItem);
            }
        }
        return BaseResult.success(taxDataWrapper.getData());
    }

    /**
     * The task's tax item, else the one the item refers to.
     */
    private static TaxItemEntity taxItemOf(TaxTaskEntity taxTaskEntity, DynamicObject taxDataItem) {
        TaxItemEntity taxItem = taxTaskEntity.getTaxItemMap().get(taxDataItem.getLong("taxitem.id"));
        return taxItem != null ? taxItem : TaxItemEntity.newInstance(taxDataItem.getDynamicObject("taxitem"));
    }

    /**
     * The valid sources' items of the same tax item; a source without it gets a new one when a value is to be split.
     */
    private static List<DynamicObject> srcItemsOf(List<TaxDataDynObjWrapper> valid, DynamicObject taxDataItem, Long taxItemId, boolean create) {
        List<DynamicObject> srcItems = new ArrayList<>(valid.size());
        for (TaxDataDynObjWrapper srcWrapper : valid) {
            DynamicObject srcItem = srcWrapper.getEntry(taxItemId);
            if (srcItem == null && create) {
                srcItem = srcWrapper.getData().getDynamicObjectCollection("entryentity").addNew();
                srcItem.set("taxitem", taxItemId);
                srcItem.set("entryyearmonth", taxDataItem.get("entryyearmonth"));
                srcWrapper.getEntryMap().put(taxItemId, srcItem);
            }
            if (srcItem != null) {
                srcItems.add(srcItem);
            }
        }
        return srcItems;
    }
}
