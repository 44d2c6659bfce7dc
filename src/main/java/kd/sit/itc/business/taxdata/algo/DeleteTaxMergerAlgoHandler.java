/*
 * Clears imported tax data item values during a feedback rollback, as a merge handler whose hooks
 * pick which source records and items take part and then blank them. Two GlobalParam entries steer
 * it: feedbackRollback_rawCalTaskId narrows the source records to one raw calculation task, and
 * feedbackRollback_option "2" lets every item through. Net-tax algorithms and parameter setup come
 * from TaxTaskServiceHelper and TaxDataMergeAlgorithmParamInitializer.
 */
package kd.sit.itc.business.taxdata.algo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.sit.itc.business.taxdata.model.TaxDataMergeAlgorithmParamInitializer;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.sitbp.business.algo.TaxDataMergerAlgoHandler;
import kd.sit.sitbp.common.api.MergeAlgorithmParamInitializer;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.SrcStatus;
import kd.sit.sitbp.common.model.algo.TaxDataDynObjWrapper;
import kd.sit.sitbp.common.util.GlobalParam;

/**
 * @hcm.itc
 * @see 个税数据合并算法处理器
 */

public class DeleteTaxMergerAlgoHandler extends TaxDataMergerAlgoHandler {

	@Override
	protected boolean isValidSrcData(TaxDataDynObjWrapper srcDataWrapper) {
		DynamicObject srcData = srcDataWrapper.getData();
		// A null or 0 task id turns the task filter off, so any source record whose status is
		// below RECEIVED is accepted; otherwise the record's raw calculation task id must also
		// match, compared as numbers after unboxing.
		Long rawCalTaskId = (Long) GlobalParam.get("feedbackRollback_rawCalTaskId");
		if (SrcStatus.RECEIVED.isGreaterThan(srcData.getString("taxdatabasic.srcstatus"))
				&& (rawCalTaskId == null || rawCalTaskId.longValue() ==0L
					|| srcData.getLong("taxdatabasic.rawcaltask.id") == rawCalTaskId)) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean isValidDataItem(DynamicObject taxDataItem, TaxItemEntity taxItem) {
		String option = (String) GlobalParam.get("feedbackRollback_option");
		if (StringUtils.equals("2", option)) {
			return true;
		}
		// Outside option "2", an item qualifies only if it has a non-empty imported value, its tax
		// type passes fromTaxById, and it is not an income item.
		if (StringUtils.isEmpty(taxDataItem.getString("itemvalue"))
				|| !CalTaxTypeEnum.fromTaxById(taxItem.getCaltaxtypeId())) {
			return false;
		}
		if (taxItem.isIncomeItem()) {
			return false;
		}
		return true;
	}

	@Override
	protected MergeAlgorithmParamInitializer getAlgoParamInitializer() {
		return TaxDataMergeAlgorithmParamInitializer.INSTANCE;
	}

	@Override
	protected Map<Long, String> getNetTaxAlgoMap(Map<String, Object> param, TaxTaskEntity taxTaskEntity) {
		return TaxTaskServiceHelper.loadNetTaxAlgoMap(taxTaskEntity);
	}

	@Override
	protected void dealValidData(DynamicObject taxDataItem, List<DynamicObject> validSrcDataItems,
								 TaxItemEntity taxItem) {
		taxDataItem.set("itemvalue", null);
		taxDataItem.set("calvalue", null);
		// The target item is always blanked, but the matching source items are blanked only when
		// the tax type passes fromTaxById.
		if (CalTaxTypeEnum.fromTaxById(taxItem.getCaltaxtypeId())) {
			validSrcDataItems.forEach(obj -> obj.set("itemvalue", null));
			validSrcDataItems.forEach(obj -> obj.set("calvalue", null));
		}
	}
}
