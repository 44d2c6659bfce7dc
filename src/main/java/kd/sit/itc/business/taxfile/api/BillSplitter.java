package kd.sit.itc.business.taxfile.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * <p>
 * 服务描述：报送单拆分器 <br>
 * </p>
 */
public interface BillSplitter {

	/**
	 * 单据拆分
	 *
	 * @param billDatas 所有单据数据
	 * @param opContext 本次处理的其他参数
	 * @param splitGroup 拆分的分组信息
	 */
	BatchResult<DynamicObject> splitBills(List<DynamicObject> billDatas, TaxFileOpContext opContext, Map<String, Map<String, Set<String>>> splitGroup);

	/**
	 * 扩展点优先级，默认返回最低优先级
	 */
	default int priority() {
		// Integer.MIN_VALUE sorts below any value an implementation can return, so a splitter that
		// keeps this default ranks after every splitter that overrides it.
		return Integer.MIN_VALUE;
	}
}
