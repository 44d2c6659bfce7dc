/*
 * Configures the tax contact info of a tax file for NonTimeSeqTaxFileInfoService. The constructor
 * passes sub-entity ID fields and a field-to-property map to the superclass, and the overrides
 * return "taxcontact", "itc_taxcontact", app ID "itc" and an empty related-entity map.
 */
package kd.sit.itc.business.taxfile.impl.info;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.sit.sitbp.business.service.NonTimeSeqTaxFileInfoService;

/**
 * @Description 涉税联系人
 */
public class TaxContactServiceImpl extends NonTimeSeqTaxFileInfoService {

	private final static Set<String> SUB_ID_FIELDS = Sets.newHashSet("taxcontact$id", "taxcontact$boid",
			"taxcontact$enable", "taxcontact$status", "taxcontact$taxfile");

	private final static Set<String> TAXCONTACT_FIELDS = Sets.newHashSet(
			// 基础字段
			"taxpayernum", "phone", "email", "regpermres", "regpermrescity", "regpermrescounty",
			"regpermresinfo", "habitres", "habitrescity", "habitrescounty", "habitresinfo",
			// ID字段
			"taxcontact$id", "taxcontact$boid", "taxcontact$taxfile", "taxcontact$enable", "taxcontact$status",
			"taxcontact$iscurrentversion", "taxcontact$datastatus", "taxcontact$sourcevid");

	/**
	 * Guava view over TAXCONTACT_FIELDS: "taxcontact$iscurrentversion" maps to "iscurrentversion",
	 * while plain fields such as "habitrescity" keep their names.
	 */
	private final static Map<String, String> ITC_RELATED_ENTITY_FIELDS_PROP_MAPPING;

	static {
		// 去掉子实体前缀得到属性名
		ITC_RELATED_ENTITY_FIELDS_PROP_MAPPING = Maps.asMap(TAXCONTACT_FIELDS,
				prop -> prop != null && prop.startsWith("taxcontact$") ? prop.substring("taxcontact$".length())
						: prop);
	}

	/**
	 * All five SUB_ID_FIELDS entries are keys of the mapping; for example, "taxcontact$boid"
	 * resolves to "boid".
	 */
	public TaxContactServiceImpl() {
		super(SUB_ID_FIELDS, ITC_RELATED_ENTITY_FIELDS_PROP_MAPPING);
	}

	@Override
	public String generaName() {
		return "taxcontact";
	}

	@Override
	public String entityNumber() {
		return "itc_taxcontact";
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
