/*
 * Configures the investor info of a tax file for NonTimeSeqTaxFileInfoService. The constructor
 * passes sub-entity ID fields and a field-to-property map to the superclass, and the overrides
 * return "investor", "itc_investor", app ID "itc" and an empty related-entity map.
 */
package kd.sit.itc.business.taxfile.impl.info;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.sit.sitbp.business.service.NonTimeSeqTaxFileInfoService;

/**
 * @Description 投资方信息
 */
public class InvestorServiceImpl extends NonTimeSeqTaxFileInfoService {

	private final static Set<String> SUB_ID_FIELDS = Sets.newHashSet(
			// 税务ID字段
			"investor$id", "investor$boid", "investor$enable", "investor$status", "investor$taxfile");

	private final static Set<String> INVESTOR_FIELDS = Sets.newHashSet("investtotal", "investratio",
			"duty",
			// 镜像字段和实体ID字段
			"investor$id", "investor$boid", "investor$taxfile", "investor$description", "investor$enable",
			"investor$iscurrentversion", "investor$status", "investor$sourcevid");

	/**
	 * Guava view over INVESTOR_FIELDS: "investor$description" maps to "description", while
	 * "investtotal", "investratio" and "duty" keep their names; all five SUB_ID_FIELDS are keys.
	 */
	private final static Map<String, String> ITC_RELATED_ENTITY_FIELDS_PROP_MAPPING;

	static {
		// 去掉子实体前缀得到属性名
		ITC_RELATED_ENTITY_FIELDS_PROP_MAPPING = Maps.asMap(INVESTOR_FIELDS,
				prop -> prop != null && prop.startsWith("investor$") ? prop.substring("investor$".length()) : prop);
	}

	public InvestorServiceImpl() {
		super(SUB_ID_FIELDS, ITC_RELATED_ENTITY_FIELDS_PROP_MAPPING);
	}

	@Override
	public String generaName() {
		return "investor";
	}

	@Override
	public String entityNumber() {
		return "itc_investor";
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
