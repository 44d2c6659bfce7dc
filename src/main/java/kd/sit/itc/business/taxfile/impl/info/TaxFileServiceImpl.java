/*
 * Configures the main tax file entity for TaxFileInfoServiceImpl and loads, for each tax file
 * boid, one row whose bsed..bsled range covers a given date. The constructor passes a mapped field
 * subset and an identity field map to the superclass. getRelatedInfo filters by status, data
 * status and boid, and drops rows whose id equals their boid unless their status is "A". It then
 * groups the remaining rows by boid and matches each against the caller's date.
 */
package kd.sit.itc.business.taxfile.impl.info;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.service.TaxFileInfoServiceImpl;
import kd.sit.sitbp.common.enums.DataStatusEnum;
import kd.sit.sitbp.common.model.DateRange;
import kd.sit.sitbp.common.util.SitDateUtil;

public class TaxFileServiceImpl extends TaxFileInfoServiceImpl {

	private final static Set<String> MAPPING_FIELDS = Sets.newHashSet(
			// ID 信息
			"id", "boid",
			// 核心字段
			"number", "person", "taxunit",
			// 基础信息标志位
			"enable", "status", "datastatus", "bsed",
			// 证件类型镜像字段
			"taxcrdltype"
	);

	private final static Set<String> TAX_FILE_MAIN_FIELDS = Sets.newHashSet(
			// 主键及核心字段
			"id", "boid", "number", "person",
			// 基础主体信息关联字段
			"taxunit", "org", "taxregion", "empgroup", "employment",
			// 其他信息字段
			"isescrowstaff", "declarestatus", "taxstatus",
			// 基础信息标志位
			"enable", "status", "datastatus", "iscurrentversion",
			// 基础信息段引入
			"bsed", "bsled", "sourcevid",
			// 相关子表字段承接
			"pernontsprop", "pereduexp", "percre",
			// 人员相关关联字段
			"personversion", "pertsprop", "empposorgrel",
			// 相关人员字段拷贝
			"personversion.name", "personversion.number", "percre.number", "percre.credentialstype",
			"pernontsprop.gender", "pernontsprop.birthday", "pernontsprop.nationality", "pereduexp.education",
			// 申报信息
			"declaremonth",
			// 证件类型镜像字段
			"taxcrdltype"
	);

	/**
	 * Identity view: each TAX_FILE_MAIN_FIELDS entry, dotted paths such as "percre.number"
	 * included, maps to itself; all ten MAPPING_FIELDS are keys.
	 */
	private final static Map<String, String> ITC_RELATED_ENTITY_FIELDS = Maps.asMap(TAX_FILE_MAIN_FIELDS, prop -> prop);

	public TaxFileServiceImpl() {
		super(MAPPING_FIELDS, ITC_RELATED_ENTITY_FIELDS);
	}

	@Override
	public String generaName() {
		return "taxfile";
	}

	@Override
	public String entityNumber() {
		return "itc_taxfile";
	}

	@Override
	public Map<String, Set<String>> relatedEntityNumber() {
		return Maps.newHashMapWithExpectedSize(0);
	}

	@Override
	public String supportAppId() {
		return "itc";
	}

	/**
	 * Returns an empty map for any boids and range.
	 */
	@Override
	protected Map<Long, Long> findLatestVersionByFileBoIdsAndDate(List<Long> taxFileBoids, DateRange dateRange) {
		return Maps.newHashMapWithExpectedSize(0);
	}

	@Override
	public Map<Long, DynamicObject> getRelatedInfo(Set<Long> taxFileBoIds, Map<Long, Date> taxFileBoIdAndBsed,
												   Set<String> props) {
		QFilter statusFilter = new QFilter("status", "!=", "E");
		// 过滤数据状态
		QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{
				DataStatusEnum.EFFECTING.getCode(), DataStatusEnum.EXPIRED.getCode(),
				DataStatusEnum.TO_EFFECT.getCode(), DataStatusEnum.DRAFT.getCode()
		});
		QFilter boIdFilter = new QFilter("boid", "in", taxFileBoIds);
		QFilter[] qFilters = new QFilter[]{statusFilter, dataStatusFilter, boIdFilter};

		// With no props there is nothing to select, so an empty map is returned before any query
		// runs.
		if (CollectionUtils.isEmpty(props)) {
			return Maps.newHashMapWithExpectedSize(0);
		}
		// entityNumber() dispatches on the runtime class, so TaxFileBillServiceImpl queries
		// itc_taxfilebill here. The loop reads id, boid, status, bsed and bsled from each row, so
		// props should select them.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.entityNumber());
		DynamicObject[] dys = serviceHelper.query(String.join(",", props), qFilters);
		if (null == dys || dys.length == 0) {
			return Maps.newHashMapWithExpectedSize(0);
		}
		List<DynamicObject> list = Lists.newArrayListWithExpectedSize(dys.length);
		// Rows whose id equals their boid survive only in status "A": id 7, boid 7, status "C" is
		// dropped, while id 9, boid 7, status "C" is kept.
		for (DynamicObject dy : dys) {
			// 保留非主版本记录，或状态为A的记录
			if (dy.getLong("id") != dy.getLong("boid") || "A".equals(dy.getString("status"))) {
				list.add(dy);
			}
		}
		if (CollectionUtils.isEmpty(list)) {
			return Maps.newHashMapWithExpectedSize(0);
		}
		Map<Long, List<DynamicObject>> map = list.stream().collect(Collectors.groupingBy(e -> e.getLong("boid")));
		// 按档案BO ID返回覆盖指定日期的记录
		Map<Long, DynamicObject> result = Maps.newHashMapWithExpectedSize(taxFileBoIds.size());
		map.forEach((taxFileBoId, list1) -> {
			for (DynamicObject dy : list1) {
				// 当前生效时间
				Date date = taxFileBoIdAndBsed.get(taxFileBoId);
				Date bsed = dy.getDate("bsed");
				Date bsled = dy.getDate("bsled");
				// A boid missing from taxFileBoIdAndBsed gives a null date, and date.equals then
				// throws NullPointerException whenever isCover returns false.
				if (SitDateUtil.isCover(date, bsed, bsled) || date.equals(bsed) || date.equals(bsled)) {
					// 找到生效记录
					result.put(taxFileBoId, dy);
					// continue is the last step of the loop, so scanning goes on, and a later
					// matching row in the same group replaces this one in result.
					continue;
				}
			}
		});
		return result;
	}
}
