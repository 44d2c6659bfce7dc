/*
 * Splits an imported tax data item's amount across the valid source records in proportion to each
 * source's net-tax figure, using the split handler's hooks. Sources whose status is below RECEIVED
 * count as valid, and items must pass fromTaxById and not be income items. buildSplitInfo runs the
 * configured net-tax formula for each source through resolveParam and subtracts the amounts held
 * by invalid sources from the target's value. It caches the resulting SplitInfo on the wrapper,
 * and afterValueIsNull blanks the item on the target and on every valid source.
 */
package kd.sit.itc.business.taxdata.algo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.taxdata.model.ImportTaxDataSplitAlgoParamInitializer;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.sitbp.business.algo.TaxDataSplitAlgoHandler;
import kd.sit.sitbp.common.api.algo.SplitAlgoParamInitializer;
import kd.sit.sitbp.common.cal.api.CalNode;
import kd.sit.sitbp.common.cal.factory.CalResolverFactory;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.AlgoHandleResultEnum;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.SrcStatus;
import kd.sit.sitbp.common.model.algo.SplitInfo;
import kd.sit.sitbp.common.model.algo.TaxDataDynObjWrapper;
import kd.sit.sitbp.common.util.SitMathUtil;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * @hcm.itc
 * @see 个税数据分摊算法处理器
 */

public class ImportTaxSplitAlgoHandler extends TaxDataSplitAlgoHandler {

	@Override
	protected Map<Long, String> getNetTaxAlgoMap(Map<String, Object> param, TaxTaskEntity taxTaskEntity) {
		return TaxTaskServiceHelper.loadNetTaxAlgoMap(taxTaskEntity);
	}

	@Override
	protected boolean isValidSrcData(TaxDataDynObjWrapper srcDataWrapper) {
		DynamicObject srcData = srcDataWrapper.getData();
		return SrcStatus.RECEIVED.isGreaterThan(srcData.getString("taxdatabasic.srcstatus"));
	}

	@Override
	protected boolean isValidDataItem(DynamicObject taxDataItem, TaxItemEntity taxItem) {
		return CalTaxTypeEnum.fromTaxById(taxItem.getCaltaxtypeId())
				&& !taxItem.isIncomeItem();
	}

	@Override
	protected void afterValueIsNull(DynamicObject taxDataItem, List<DynamicObject> validSrcDataItems,
			TaxItemEntity taxItem) {
		taxDataItem.set("itemvalue", null);
		taxDataItem.set("calvalue", null);
		// Both itemvalue and calvalue are cleared on every valid source item as well as on the
		// target, with no tax-type check here.
		validSrcDataItems.forEach(obj -> {
			obj.set("itemvalue", null);
			obj.set("calvalue", null);
		});
	}

	@Override
	protected SplitInfo buildSplitInfo(TaxItemEntity taxItem, TaxDataDynObjWrapper taxDataWrapper,
			List<TaxDataDynObjWrapper> validSrcDataWrappers, List<TaxDataDynObjWrapper> invalidSrcDataWrappers) {
		// 为了减少重复计算，用splitInfo做一层缓存
		SplitInfo splitInfo = taxDataWrapper.getSplitInfo();
		// A SplitInfo already stored on the wrapper is returned as is, so the net-tax ratios are
		// resolved once per target record rather than once per item.
		if (splitInfo != null) {
			return splitInfo;
		}
		// 1. 获取参数，配置计算内扣−应纳税额(TP)的算法 不存在时抛异常
		DynamicObject taxData = taxDataWrapper.getData();
		String netTaxAlgo = taxDataWrapper.getNetTaxAlgo();
		// A record with no net-tax algorithm stops processing, with a message naming the tax file
		// number, the person name and the tax category.
		if (netTaxAlgo == null) {
			String msg = AlgoHandleResultEnum.NETTAX_CONFIG_FAIL
					.loadKDString(taxData.get("taxfile.number"),
						taxData.get("taxfile.person.name"),
						taxData.getString("taxcategory.name"));
			throw new KDBizException(msg);
		}
		// 按来源数据id组织各自的分录
		Map<Long, Map<Long, DynamicObject>> srcDataEntryMap = new HashMap<>(validSrcDataWrappers.size());
		validSrcDataWrappers.forEach(obj -> srcDataEntryMap.put(obj.getData().getLong("id"), obj.getEntryMap()));
		// 2. 各有效来源数据的计算内扣−应纳税额(TP)为分子，
		// 全部有效来源数据的计算内扣−应纳税额(TP)之和为分母，算出分摊比例
		Map<String, BigDecimal> proportionMap = resolveParam(srcDataEntryMap, netTaxAlgo);
		if (CollectionUtils.isEmpty(proportionMap)) {
			String msg = AlgoHandleResultEnum.NETTAX_ALGO_FAIL.loadKDString(
					taxData.get("taxfile.number"), taxData.get("taxfile.person.name"));
					throw new KDBizException(msg);
		}
		// 3. 计算待拆分的总额
		// 3.1 获取数据项金额
		Long taxItemId = taxItem.getId();
		BigDecimal itemValue = taxDataWrapper.getEntry(taxItemId).getBigDecimal("itemvalue");
		// 3.2 扣除全部无效来源数据中的数据项金额
		if (!CollectionUtils.isEmpty(invalidSrcDataWrappers)) {
			for (TaxDataDynObjWrapper invalidSrcDataWrapper : invalidSrcDataWrappers) {
				DynamicObject srcTaxDataItem = invalidSrcDataWrapper.getEntry(taxItemId);
				if (srcTaxDataItem != null) {
					// 为空时，取0
					BigDecimal invalidItemValue = StringUtils.isEmpty(srcTaxDataItem.getString("itemvalue"))
							? BigDecimal.ZERO
							: srcTaxDataItem.getBigDecimal("itemvalue");
					// Example: a target value of 1000 with one invalid source holding 200 leaves
					// 800 to split; an invalid source that lacks this item, or has an empty value,
					// subtracts nothing.
					itemValue = itemValue.subtract(invalidItemValue);
				}
			}
		}
		// 3.3 构造拆分信息对象
		splitInfo = new SplitInfo();
		splitInfo.setTotalValue(itemValue);
		// The denominator is the summed formula result, and the numerator map is keyed by source
		// id as a string; the extra "total" key sits in the same map and cannot clash with the
		// numeric ids.
		splitInfo.setRatioDenominator(proportionMap.get("total"));
		splitInfo.setRatioNumeratorMap(proportionMap);
		splitInfo.setScale(taxItem.getDataPrecisionScale());
		splitInfo.setDataRound(DataRoundEnum.roundById(taxItem.getDataRoundId()));
		taxDataWrapper.setSplitInfo(splitInfo);
		return splitInfo;
	}

	@Override
	protected SplitAlgoParamInitializer getAlgoParamInitializer() {
		return ImportTaxDataSplitAlgoParamInitializer.INSTANCE;
	}

	/**
	 * Evaluates the net-tax formula once per source record, passing it a map under the key TP that
	 * holds each entry's item value keyed by its tax item id string, and returns each source's
	 * result keyed by its id plus the sum under "total".
	 */
	private Map<String, BigDecimal> resolveParam(Map<Long, Map<Long, DynamicObject>> srcDataEntryMap, String netTaxAlgo) {
		Map<String, BigDecimal> totalMap = new HashMap<>(srcDataEntryMap.size());
		BigDecimal total = BigDecimal.ZERO;
		// 遍历卡片
		for (Map.Entry<Long, Map<Long, DynamicObject>> srcDataEntry : srcDataEntryMap.entrySet()) {
			Long srcId = srcDataEntry.getKey();
			// 卡片分录
			Map<Long, DynamicObject> srcDataEntrys = srcDataEntry.getValue();
			// 存储公式中所需的计税项目放入TP
			Map<Object, Object> paramMap = new HashMap<>(srcDataEntrys.size());
			// 卡片分录
			for (Map.Entry<Long, DynamicObject> taxItemEntry : srcDataEntrys.entrySet()) {
				DynamicObject taxItem = taxItemEntry.getValue();
				paramMap.put(taxItem.getString("taxitem.id"), taxItem.get("itemvalue"));
			}
			// 整合TP参数
			Map<Object, Object> params = new HashMap<>(2);
			params.put("TP", paramMap);
			// 计算TP
			CalNode<BigDecimal> calNode = CalResolverFactory.resolve(netTaxAlgo);
			BigDecimal result = BaseDataConverter.convert(calNode.result(params), BigDecimal.class);
			// 存储每一个卡片的结果
			totalMap.put(String.valueOf(srcId), result);
			// 叠加总值
			if (result != null && result.compareTo(BigDecimal.ZERO) != 0) {
				total = SitMathUtil.nullSafeAdd(total, result);
			}
		}
		// 存储总值
		totalMap.put("total", total);
		return totalMap;
	}
}
