/*
 * Splits a tax data item's imported amount across valid source records in proportion to their
 * calculated values, then records for each item the gap between the imported and calculated
 * values. beforeLoopTaxDataItem resets the hasdifference flag on the target and every valid source
 * before any item is visited. calDifference only ever raises that flag to 1, so a 1 means some
 * item compared in this pass differed. isCalDifference limits the difference work to amount,
 * number and integer item types outside a fixed exclusion set, and SplitInfo is built once per
 * target record and cached on its wrapper.
 */
package kd.sit.itc.business.taxdata.algo;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.sit.itc.business.taxdata.model.TaxDataSplitAlgoParamInitializer;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.sitbp.business.algo.TaxDataSplitAlgoHandler;
import kd.sit.sitbp.common.api.algo.SplitAlgoParamInitializer;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.enums.SrcStatus;
import kd.sit.sitbp.common.model.algo.SplitInfo;
import kd.sit.sitbp.common.model.algo.TaxDataDynObjWrapper;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * @hcm.itc
 * @see 个税数据分摊算法处理器
 */

public class LocalCalImportTaxSplitAlgoHandler extends TaxDataSplitAlgoHandler {

	// 不计算差异值的计税项目
	public final static Set<Long> noCalDiffItemMap = Sets.newHashSet(
			1123912110976296960L,
			1123912111093736448L,
			1123912112880510976L
	);

	/**
	 * Data type ids treated as numeric for difference calculation; items of any other data type
	 * get no diffvalue.
	 */
	public static final Set<Long> numberTypeIds = Sets.newHashSet(
			SitDataTypeEnum.AMOUNT.getId(), SitDataTypeEnum.NUMBER.getId(), SitDataTypeEnum.INTEGER.getId()
	);

	@Override
	protected Map<Long, String> getNetTaxAlgoMap(Map<String, Object> param, TaxTaskEntity taxTaskEntity) {
		return TaxTaskServiceHelper.loadNetTaxAlgoMap(taxTaskEntity);
	}

	@Override
	protected boolean isValidSrcData(TaxDataDynObjWrapper srcDataWrapper) {
		DynamicObject srcData = srcDataWrapper.getData();
		// Accepts sources for which RECEIVED is less than or equal to their status, which is the
		// reverse of the test in ImportTaxSplitAlgoHandler.
		return SrcStatus.RECEIVED.isLessEqThan(srcData.getString("taxdatabasic.srcstatus"));
	}

	@Override
	protected boolean isValidDataItem(DynamicObject taxDataItem, TaxItemEntity taxItem) {
		return CalTaxTypeEnum.fromTaxById(taxItem.getCaltaxtypeId())
				&& !taxItem.isIncomeItem();
	}

	@Override
	protected void beforeLoopTaxDataItem(TaxDataDynObjWrapper taxDataWrapper,
			List<TaxDataDynObjWrapper> validSrcDataWrappers, List<TaxDataDynObjWrapper> invalidSrcDataWrappers) {
		// 清除个税单据上是否存在差异值
		DynamicObject data = taxDataWrapper.getData();
		// The reset must come before the item loop, otherwise a flag set by an earlier run would
		// stay even when every difference is now zero.
		data.set("hasdifference", "0");
		validSrcDataWrappers.forEach(obj -> obj.getData().set("hasdifference", "0"));
	}

	@Override
	protected void afterValueIsNull(DynamicObject taxDataItem, List<DynamicObject> validSrcDataItems,
			TaxItemEntity taxItem) {

		taxDataItem.set("itemvalue", null);
		// With no value to split, the imported value is blanked while calvalue stays, so each
		// eligible item's difference becomes minus its calculated value.
		boolean calDifference = isCalDifference(taxItem);
		if (calDifference) {
			calDifference(taxDataItem);
		}
		validSrcDataItems.forEach(obj -> {
			obj.set("itemvalue", null);
			if (calDifference) {
				calDifference(obj);
			}
		});
	}

	@Override
	protected SplitInfo buildSplitInfo(TaxItemEntity taxItem, TaxDataDynObjWrapper taxDataWrapper,
			List<TaxDataDynObjWrapper> validSrcDataWrappers, List<TaxDataDynObjWrapper> invalidSrcDataWrappers) {
		// 为了减少重复计算，用splitInfo做一层缓存
		SplitInfo splitInfo = taxDataWrapper.getSplitInfo();
		if (splitInfo != null) {
			return splitInfo;
		}

		Long taxItemId = taxItem.getId();
		DynamicObject taxDataItem = taxDataWrapper.getEntry(taxItemId);

		BigDecimal ratioDenominator = BigDecimal.ZERO;
		Map<String, BigDecimal> ratioNumeratorMap = new HashMap<>(validSrcDataWrappers.size());

		// Each valid source's calculated value for this item is its numerator, with an empty value
		// counting as 0; for example, calvalues 60 and 40 give a denominator of 100 and numerators
		// 60 and 40 keyed by source id.
		for (TaxDataDynObjWrapper validSrcDataWrapper : validSrcDataWrappers) {
			DynamicObject validSrcDataItem = validSrcDataWrapper.getEntry(taxItemId);
			// 为空时，取0
			BigDecimal ratioNumerator = StringUtils.isEmpty(validSrcDataItem.getString("calvalue"))
						? BigDecimal.ZERO
						: validSrcDataItem.getBigDecimal("calvalue");
			ratioDenominator = ratioDenominator.add(ratioNumerator);
			Long srcDataId = validSrcDataWrapper.getData().getLong("id");
			ratioNumeratorMap.put(String.valueOf(srcDataId), ratioNumerator);
		}

		// 构造拆分信息对象
		splitInfo = new SplitInfo();
		// The target's whole imported value is split; unlike the import handler, invalid sources
		// are not deducted and no net-tax formula is evaluated.
		splitInfo.setTotalValue(taxDataItem.getBigDecimal("itemvalue"));
		splitInfo.setRatioDenominator(ratioDenominator);
		splitInfo.setRatioNumeratorMap(ratioNumeratorMap);
		splitInfo.setScale(taxItem.getDataPrecisionScale());
		splitInfo.setDataRound(DataRoundEnum.roundById(taxItem.getDataRoundId()));
		taxDataWrapper.setSplitInfo(splitInfo);
		return splitInfo;
	}

	@Override
	protected SplitAlgoParamInitializer getAlgoParamInitializer() {
		return TaxDataSplitAlgoParamInitializer.INSTANCE;
	}

	@Override
	protected BaseResult<DynamicObject> doAlgo(DynamicObject taxDataItem, List<DynamicObject> validSrcDataItems,
												TaxDataDynObjWrapper taxDataWrapper,
												List<TaxDataDynObjWrapper> validSrcDataWrappers,
												List<TaxDataDynObjWrapper> invalidSrcDataWrappers,
												TaxItemEntity taxItem, String splitAlgoCode) {

		BaseResult<DynamicObject> baseResult = super.doAlgo(taxDataItem, validSrcDataItems, taxDataWrapper,
				validSrcDataWrappers, invalidSrcDataWrappers, taxItem, splitAlgoCode);

		// Differences are computed only after the parent's doAlgo reports success, so they use the
		// item values as that call left them.
		if (baseResult != null && baseResult.isSuccess()) {
			boolean calDiff = isCalDifference(taxItem);
			if (calDiff) {
				calDifference(taxDataItem);
				calDifference(validSrcDataItems);
			}
		}

		return baseResult;
	}


	/**
	 * True when the item id is not in the exclusion set and its data type is amount, number or
	 * integer.
	 */
	public static boolean isCalDifference(TaxItemEntity taxItem) {
		return !noCalDiffItemMap.contains(taxItem.getId())
				&& numberTypeIds.contains(taxItem.getDatatypeId());
	}

	private void calDifference(List<DynamicObject> validSrcDataItems) {
		validSrcDataItems.forEach(obj -> calDifference(obj));
	}

	/**
	 * Sets diffvalue to imported minus calculated, with an empty side counting as 0, and to null
	 * when both sides are empty. Example: itemvalue 100 and calvalue 80 give 20, and an empty
	 * itemvalue with calvalue 30 gives -30. A non-zero result sets hasdifference to 1 on the
	 * parent record, while a zero result leaves the flag untouched.
	 */
	public static void calDifference(DynamicObject taxDataItem) {
		boolean calValIsNull = StringUtils.isEmpty(taxDataItem.getString("calvalue"));
		boolean importValIsNull = StringUtils.isEmpty(taxDataItem.getString("itemvalue"));
		if (calValIsNull && importValIsNull) {
			taxDataItem.set("diffvalue", null);
			return;
		}
		BigDecimal calVal = calValIsNull ? BigDecimal.ZERO : taxDataItem.getBigDecimal("calvalue");
		BigDecimal importVal = importValIsNull ? BigDecimal.ZERO : taxDataItem.getBigDecimal("itemvalue");
		BigDecimal diffValue = importVal.subtract(calVal);
		taxDataItem.set("diffvalue", diffValue);	// 差异值
		if (diffValue.compareTo(BigDecimal.ZERO) != 0 ) {
			((DynamicObject) taxDataItem.getParent()).set("hasdifference", "1");
		}
	}
}
