/*
 * Configures person info for PersonInfoServiceImpl. The constructor passes a default field set and
 * a field-to-property map to the superclass, and the overrides return "person", app ID "itc" and
 * empty maps; entityNumber is not overridden, so the inherited one applies.
 */
package kd.sit.itc.business.taxfile.impl.info;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.business.service.PersonInfoServiceImpl;

/**
 * @program: ITC
 */
public class ItcPersonServiceImpl extends PersonInfoServiceImpl {
	private static final Set<String> DEFAULT_FIELDS = Sets.newHashSet("credentialstype",
			"credentialsnum", "person$id", "taxcrdltype");

	// 查询的字段
	private static final Set<String> BASIC_FIELDS = Sets.newHashSet("person$number", "name", "credentialstype",
			"credentialsnum", "nationality", "birthday", "gender", "education", "marriagestatus", "person$id",
			"taxcrdltype");

	/**
	 * "person$number" maps to "number" and "person$id" to "id", while the other keys map to
	 * themselves; all four DEFAULT_FIELDS are keys.
	 */
	private static final Map<String, String> MAPPING = Maps.asMap(BASIC_FIELDS,
			prop -> prop != null && prop.startsWith("person$")
					? prop.substring("person$".length()) : prop);

	public ItcPersonServiceImpl() {
		super(DEFAULT_FIELDS, MAPPING);
	}

	@Override
	public String generaName() {
		return "person";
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
	 * Returns an empty map for any IDs, dates and props.
	 */
	@Override
	public Map<Long, DynamicObject> getRelatedInfo(Set<Long> taxFileBoIds,
			Map<Long, Date> taxFileBoIdAndBsed, Set<String> props) {
		return Maps.newHashMapWithExpectedSize(0);
	}
}
