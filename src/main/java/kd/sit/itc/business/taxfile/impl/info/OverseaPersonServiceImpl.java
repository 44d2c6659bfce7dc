/*
 * Configures the overseas person info of a tax file for TimeSeqTaxFileInfoService. The constructor
 * passes sub-entity ID fields, bsed and bsled included, and a field-to-property map to the
 * superclass, and the overrides return "overseaperson", "itc_overseasperson" and app ID "itc".
 * relatedEntityNumber names two other entities and the fields to read from each.
 */
package kd.sit.itc.business.taxfile.impl.info;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.sit.sitbp.business.service.TimeSeqTaxFileInfoService;

/**
 * @Description 境外人员信息
 */
public class OverseaPersonServiceImpl extends TimeSeqTaxFileInfoService {
	private static final Set<String> SUB_ID_FIELDS = Sets.newHashSet(
			// ID字段
			"overseaperson$id", "overseaperson$boid", "overseaperson$enable", "overseaperson$status", "overseaperson$bsed",
			"overseaperson$bsled", "overseaperson$taxfile");

	private static final Set<String> OVERSEAS_PERSON_FIELDS = Sets.newHashSet(
			// 基础数据
			"chinesename", "taxreason", "otheridtype", "otheridnumber", "birthplace", "firstentrydate", "departdate",
			"address", "addresscity", "addresscounty", "addressinfo",
			// ID相关
			"overseaperson$id", "overseaperson$boid", "overseaperson$taxfile",
			// 基础信息
			"overseaperson$enable", "overseaperson$status", "overseaperson$datastatus", "overseaperson$iscurrentversion",
			"overseaperson$bsed", "overseaperson$bsled", "overseaperson$sourcevid");

	/**
	 * Guava view over OVERSEAS_PERSON_FIELDS: "overseaperson$sourcevid" maps to "sourcevid", and
	 * plain fields such as "chinesename" or "addresscity" map to themselves.
	 */
	private static final Map<String, String> ITC_RELATED_ENTITY_FIELDS_PROP_MAPPING;

	static {
		// 去掉子实体前缀得到属性名
		ITC_RELATED_ENTITY_FIELDS_PROP_MAPPING = Maps.asMap(OVERSEAS_PERSON_FIELDS, prop -> {
			if (prop != null && prop.startsWith("overseaperson$")) {
				return prop.substring("overseaperson$".length());
			}
			return prop;
		});
	}

	public OverseaPersonServiceImpl() {
		super(SUB_ID_FIELDS, ITC_RELATED_ENTITY_FIELDS_PROP_MAPPING);
	}

	@Override
	public String generaName() {
		return "overseaperson";
	}

	@Override
	public String entityNumber() {
		return "itc_overseasperson";
	}

	/**
	 * Keys are entity numbers matching those returned by EmploymentServiceImpl and
	 * TaxFileServiceImpl. Values are field paths, such as "emptype.number" from employment and
	 * "pernontsprop.nationality.id" from the tax file, each read alongside bsed, bsled, status and
	 * boid.
	 */
	@Override
	public Map<String, Set<String>> relatedEntityNumber() {
		Map<String, Set<String>> map = Maps.newHashMapWithExpectedSize(1);
		map.put("itc_employment", Sets.newHashSet("emptype.number", "bsed", "bsled", "taxfile.id", "status", "boid"));
		map.put("itc_taxfile", Sets.newHashSet("bsed", "bsled", "status", "pernontsprop.nationality.id", "boid"));
		return map;
	}

	@Override
	public String supportAppId() {
		return "itc";
	}
}
