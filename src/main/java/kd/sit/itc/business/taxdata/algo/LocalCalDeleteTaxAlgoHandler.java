/*
 * Clears the imported value of a tax data item, and of its valid source items when the tax type
 * passes fromTaxById, instead of splitting it. For eligible numeric items it then recomputes the
 * difference; doAlgo is replaced entirely, so the parent's split never runs.
 */
package kd.sit.itc.business.taxdata.algo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.model.algo.TaxDataDynObjWrapper;
import kd.sit.sitbp.common.util.BaseResult;

public class LocalCalDeleteTaxAlgoHandler extends LocalCalImportTaxSplitAlgoHandler {

	// 清空数据项值，并计算差异值
	@Override
	protected BaseResult<DynamicObject> doAlgo(DynamicObject taxDataItem,
											   List<DynamicObject> validSrcDataItems,
											   TaxDataDynObjWrapper taxDataWrapper,
											   List<TaxDataDynObjWrapper> validSrcDataWrappers,
											   List<TaxDataDynObjWrapper> invalidSrcDataWrappers,
											   TaxItemEntity taxItem, String splitAlgoCode) {

		// Only itemvalue is cleared and calvalue is kept, so the difference becomes minus the
		// calculated value: a calvalue of 50 gives a diffvalue of -50 and flags the record with
		// hasdifference 1.
		taxDataItem.set("itemvalue", null);
		boolean calDifference = isCalDifference(taxItem);
		if (calDifference) {
			calDifference(taxDataItem);
		}
		if (CalTaxTypeEnum.fromTaxById(taxItem.getCaltaxtypeId())) {
			validSrcDataItems.forEach(obj -> {
				obj.set("itemvalue", null);
				if (calDifference) {
					calDifference(obj);
				}
			});
		}
		// 返回成功, 已经把数据回填到taxDataItem
		return BaseResult.success(taxDataItem);
	}

}
