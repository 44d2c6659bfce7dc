package kd.sit.itc.business.taxfile.api;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * <p>
 * 服务描述：税务档案处理收集器 <br>
 * </p>
 */
public interface TaxFileInfoGather {

	/**
	 * 处理一批单据
	 *
	 * @param billDatas 需要处理的所有单据
	 * @param opContext 本次处理的其他参数
	 * @return 处理结果
	 */
	BatchResult<DynamicObject> gather(List<DynamicObject> billDatas, TaxFileOpContext opContext);

	/**
	 * 额外字段信息的分录标识
	 *
	 * @return 分录标识
	 */
	String extraInfoEntity();

	/**
	 * 额外的处理单据上的字段，该字段来自 {@linkplain #extraInfoEntity()}
	 *
	 * @return 需要处理的字段全路径
	 */
	Set<String> extraInfoProps();

	/**
	 * 扩展点优先级
	 */
	int priority();
}
