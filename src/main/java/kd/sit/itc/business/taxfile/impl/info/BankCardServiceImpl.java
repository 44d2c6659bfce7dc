/*
 * Configures the bank card info of a tax file for NonTimeSeqTaxFileInfoService. The constructor
 * passes a set of sub-entity ID fields and a field-to-property map to the superclass, and the
 * overrides return the fixed name "bankcard", entity number "itc_bankcard", app ID "itc" and an
 * empty related-entity map.
 */
package kd.sit.itc.business.taxfile.impl.info;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.sit.sitbp.business.service.NonTimeSeqTaxFileInfoService;

/**
 * @Description 银行卡
 */
public class BankCardServiceImpl extends NonTimeSeqTaxFileInfoService {

	/**
	 * 子实体字段
	 */
	private final static Set<String> SUB_ID_FIELDS = Sets.newHashSet("bankcard$id", "bankcard$boid", "bankcard$enable", "bankcard$status", "bankcard$taxfile");
	// 银行卡实体
	private final static Set<String> BANKCARD_FIELDS = Sets.newHashSet("perbankcard", "bankcard$enable",
			// 主键信息
			"bankcard$id", "bankcard$boid",
			// 基础镜像子表字段
			"bankcard$taxfile", "bankcard$status", "bankcard$iscurrentversion", "bankcard$sourcevid",
			// 扩展字段
			"perbankcardvid", "perbankcardvid.bankcardnum", "bankcard$province", "perbankcardvid.bankdeposit.name");

	/**
	 * Built below as a Guava Maps.asMap view keyed by BANKCARD_FIELDS, with each value computed on
	 * lookup: "bankcard$taxfile" gives "taxfile", while "perbankcardvid.bankcardnum" lacks the
	 * prefix and maps to itself.
	 */
	private final static Map<String, String> ITC_RELATED_ENTITY_FIELDS_PROP_MAPPING;

	static {
		// 去掉子实体前缀得到属性名
		ITC_RELATED_ENTITY_FIELDS_PROP_MAPPING = Maps.asMap(BANKCARD_FIELDS,
				prop -> prop != null && prop.startsWith("bankcard$")
						? prop.substring("bankcard$".length())
						: prop);
	}

	public BankCardServiceImpl() {
		super(SUB_ID_FIELDS, ITC_RELATED_ENTITY_FIELDS_PROP_MAPPING);
	}

	@Override
	public String generaName() {
		return "bankcard";
	}

	@Override
	public String entityNumber() {
		return "itc_bankcard";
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
