/*
 * Configures the special info of a tax file for TimeSeqTaxFileInfoService. The constructor passes
 * sub-entity ID fields and a field-to-property map to the superclass, and the overrides return
 * "specialinfo", "itc_specialinfo", app ID "itc" and an empty related-entity map.
 */
package kd.sit.itc.business.taxfile.impl.info;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.sit.sitbp.business.service.TimeSeqTaxFileInfoService;

/**
 * @program: ITC
 */
public class SpecialInfoServiceImpl extends TimeSeqTaxFileInfoService {
	private static final Set<String> SUB_ID_FIELDS = Sets.newHashSet(
			// 时间轴ID相关字段
			"specialinfo$id", "specialinfo$boid", "specialinfo$enable", "specialinfo$status", "specialinfo$bsed", "specialinfo$bsled", "specialinfo$taxfile");

	private static final Set<String> SPECIAL_INFO_FIELDS = Sets.newHashSet(
			// 扩展属性
			"disability", "martyrsfamily", "oldandloney", "disabilitynum", "martyrsfamilynum",
			// 税务信息
			"specialinfo$id", "specialinfo$boid", "specialinfo$taxfile",
			// 基础镜像字段
			"specialinfo$enable", "specialinfo$status", "specialinfo$iscurrentversion", "specialinfo$datastatus",
			"specialinfo$bsed", "specialinfo$bsled", "specialinfo$sourcevid");

	/**
	 * Guava view over SPECIAL_INFO_FIELDS: "specialinfo$datastatus" maps to "datastatus", while
	 * "disabilitynum" has no prefix and keeps its name.
	 */
	private static final Map<String, String> ITC_RELATED_ENTITY_FIELDS_PROP_MAPPING;

	static {
		// 去掉子实体前缀得到属性名
		ITC_RELATED_ENTITY_FIELDS_PROP_MAPPING = Maps.asMap(SPECIAL_INFO_FIELDS, prop -> {
			if (prop != null && prop.startsWith("specialinfo$")) {
				return prop.substring("specialinfo$".length());
			}
			return prop;
		});
	}

	/**
	 * All seven SUB_ID_FIELDS entries, bsed and bsled among them, are keys of the mapping, so each
	 * resolves to a property; for example, "specialinfo$bsled" resolves to "bsled".
	 */
	public SpecialInfoServiceImpl() {
		super(SUB_ID_FIELDS, ITC_RELATED_ENTITY_FIELDS_PROP_MAPPING);
	}

	@Override
	public String generaName() {
		return "specialinfo";
	}

	@Override
	public String entityNumber() {
		return "itc_specialinfo";
	}

	@Override
	public Map<String, Set<String>> relatedEntityNumber() {
		return Maps.newHashMapWithExpectedSize(0);
	}

	@Override
	public String supportAppId() {
		return "itc";
	}
}
