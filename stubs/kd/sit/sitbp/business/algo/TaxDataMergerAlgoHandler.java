// Stand-in for the SIT base's TaxDataMergerAlgoHandler: the hooks of an algorithm that works on a tax data item and its valid source items.
package kd.sit.sitbp.business.algo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.api.MergeAlgorithmParamInitializer;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.algo.TaxDataDynObjWrapper;

public abstract class TaxDataMergerAlgoHandler {

    protected abstract boolean isValidSrcData(TaxDataDynObjWrapper srcDataWrapper);

    protected abstract boolean isValidDataItem(DynamicObject taxDataItem, TaxItemEntity taxItem);

    protected abstract MergeAlgorithmParamInitializer getAlgoParamInitializer();

    protected abstract Map<Long, String> getNetTaxAlgoMap(Map<String, Object> param, TaxTaskEntity taxTaskEntity);

    protected abstract void dealValidData(DynamicObject taxDataItem, List<DynamicObject> validSrcDataItems, TaxItemEntity taxItem);
}
