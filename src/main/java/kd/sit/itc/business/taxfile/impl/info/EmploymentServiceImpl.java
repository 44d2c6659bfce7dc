/*
 * Configures the employment info of a tax file for TimeSeqTaxFileInfoService. The constructor
 * passes a set of sub-entity ID fields and a field-to-property map to the superclass, and the
 * overrides return "employment", "itc_employment", app ID "itc" and an empty related-entity map.
 */
package kd.sit.itc.business.taxfile.impl.info;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.sit.sitbp.business.service.TimeSeqTaxFileInfoService;

/**
 * @Description 任职受雇从业
 */
public class EmploymentServiceImpl extends TimeSeqTaxFileInfoService {

	// 子实体字段
	private final static Set<String> SUB_ID_FIELDS = Sets.newHashSet("taxpayertype",
			"employment$id", "employment$boid", "employment$enable", "employment$status",
			"employment$bsed", "employment$bsled", "employment$taxfile", "employment$emptype");

	// 任职受雇的基础信息
	private final static Set<String> EMPLOYMENT_FIELDS = Sets.newHashSet("taxpayertype", "emptype",
			"empdate", "quitdate", "empsituation", "isdeductexps",
			// ID字段
			"employment$id", "employment$boid",
			// 基础镜像字段
			"employment$taxfile", "employment$enable", "employment$status", "employment$datastatus",
			"employment$iscurrentversion", "employment$bsed", "employment$bsled", "employment$sourcevid",
			// 扩展信息
			"taxpayertypetmp", "emptypetmp", "empdatetmp",
			"empsituationtmp", "employment$emptype", "isdeductexpstmp");

	/**
	 * Not one-to-one: "emptype", "emptypetmp" and "employment$emptype" all map to "emptype", and
	 * every SUB_ID_FIELDS entry, "taxpayertype" included, is a key here.
	 */
	private final static Map<String, String> ITC_RELATED_ENTITY_FIELDS_PROP_MAPPING;

	static {
		// 去掉tmp后缀或子实体前缀得到属性名
		ITC_RELATED_ENTITY_FIELDS_PROP_MAPPING = Maps.asMap(EMPLOYMENT_FIELDS, prop -> {
			// The suffix test runs first, so a key carrying both suffix and prefix would keep its
			// prefix; no key in EMPLOYMENT_FIELDS has both. Example: "empdatetmp" has 10
			// characters, and cutting it to 7 gives "empdate".
			if (prop != null && prop.endsWith("tmp")) {
				return prop.substring(0, prop.length() - "tmp".length());
			}
			if (prop != null && prop.startsWith("employment$")) {
				return prop.substring("employment$".length());
			}
			return prop;
		});
	}

	public EmploymentServiceImpl() {
		super(SUB_ID_FIELDS, ITC_RELATED_ENTITY_FIELDS_PROP_MAPPING);
	}

	@Override
	public String generaName() {
		return "employment";
	}

	@Override
	public String entityNumber() {
		return "itc_employment";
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
