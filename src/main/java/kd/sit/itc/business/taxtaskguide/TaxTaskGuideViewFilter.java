/*
 * Rewrites the filters of the tax task guide's lists before they query data: person-id conditions
 * become name or number conditions, tax file business ids become the version ids recorded for the
 * tax task, scheme-panel name or number values become person ids, and an org condition is added
 * when the user lacks permission on every org. The three rewrites change the passed list or map in
 * place and return nothing. Each one looks up rows by the given tax task id and returns early,
 * leaving its input untouched, when there is nothing to rewrite.
 */
package kd.sit.itc.business.taxtaskguide;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * description: 方案向导过滤器处理帮助类
 *
 */
public class TaxTaskGuideViewFilter {

    /**
     * 处理人员过滤器
     *
     * @param qFilters   过滤器集合
     * @param taxTaskId  税款所属期id
     */
    public static void setPersonFilter(List<QFilter> qFilters, Long taxTaskId) {
        // 相等id集合
        List<Long> equalsPersonIds = new ArrayList<>(1);
        // 不相等id集合
        List<Long> notEqualsInPersonIds = new ArrayList<>(1);
        // The union of both id lists drives the lookup, while the two lists remember which
        // comparison each id came from.
        Set<Long> personId = Sets.newHashSetWithExpectedSize(1);
        for (QFilter qFilter : qFilters) {
            if (null != qFilter
                    && qFilter.getProperty().equals("taxfile.person.id")) {
                String cp = qFilter.getCP();
                // Only Long values are collected, so a person-id filter with another value type or
                // operator, such as "in", adds no id here.
                if ("=".equals(cp)
                        && qFilter.getValue() instanceof Long) {
                    equalsPersonIds.add(BaseDataConverter.convert(qFilter.getValue(), Long.class));
                    personId.add(BaseDataConverter.convert(qFilter.getValue(), Long.class));
                }
                if (("!=".equals(cp)
                        || "<>".equals(cp))
                        && qFilter.getValue() instanceof Long) {
                    notEqualsInPersonIds.add(BaseDataConverter.convert(qFilter.getValue(), Long.class));
                    personId.add(BaseDataConverter.convert(qFilter.getValue(), Long.class));
                }
            }
        }
        // No person-id comparison was found, so the filters stay as they are.
        if (CollectionUtils.isEmpty(personId)) {
            return;
        }
        // The first lookup reads the names and numbers of the chosen persons, limited to rows of
        // this tax task.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        QFilter personIdFilter
                = new QFilter("taxfile.person.id", "in", personId);
        QFilter taxTaskFilter = new QFilter("taxtask.id", "=", taxTaskId);
        DynamicObject[] basicDatas = serviceHelper.query("taxfile.person.id,taxfile.person.name,taxfile.person.number"
                , new QFilter[] {personIdFilter, taxTaskFilter});
        if (ArrayUtils.isEmpty(basicDatas)) {
            return;
        }
        Set<String> names = Arrays.stream(basicDatas).map(obj -> BaseDataConverter
                .convert(obj.getString("taxfile.person.name"), String.class)).collect(Collectors.toSet());
        Set<String> numbers = Arrays.stream(basicDatas).map(obj -> BaseDataConverter
                .convert(obj.getString("taxfile.person.number"), String.class)).collect(Collectors.toSet());
        // The second lookup has no tax task condition and matches on name or number, so it returns
        // every row, for any person, that shares a name or a number with a chosen person.
        QFilter namesFilter
                = new QFilter("taxfile.person.name", "in", names);
        namesFilter.or("taxfile.person.number", "in", numbers);
        basicDatas = serviceHelper.query("taxfile.person.id,taxfile.person.name,taxfile.person.number"
                , new QFilter[] {namesFilter});
        if (ArrayUtils.isEmpty(basicDatas)) {
            return;
        }
        // 根据personid分组
        Map<Long, List<DynamicObject>> map = Arrays.stream(basicDatas)
                .collect(Collectors.groupingBy(dy -> dy.getLong("taxfile.person.id")));
        HashSet<String> equalsPersonName = Sets.newHashSetWithExpectedSize(basicDatas.length);
        HashSet<String> equalsPersonNumber = Sets.newHashSetWithExpectedSize(basicDatas.length);
        HashSet<String> notEqualsPersonName = Sets.newHashSetWithExpectedSize(basicDatas.length);
        HashSet<String> notEqualsPersonNumber = Sets.newHashSetWithExpectedSize(basicDatas.length);
        // Only groups whose person id was itself in a filter are copied, so the collected names
        // and numbers are those of the chosen persons across all their rows. For example, if
        // person 7 is chosen with "=" and person 9 shares 7's name, rows for 9 come back but are
        // skipped.
        for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
            Long key = entry.getKey();
            List<DynamicObject> value = entry.getValue();
            for (DynamicObject dy : value) {
                if (equalsPersonIds.contains(key)) {
                    equalsPersonName.add(dy.getString("taxfile.person.name"));
                    equalsPersonNumber.add(dy.getString("taxfile.person.number"));
                }
                if (notEqualsInPersonIds.contains(key)) {
                    notEqualsPersonName.add(dy.getString("taxfile.person.name"));
                    notEqualsPersonNumber.add(dy.getString("taxfile.person.number"));
                }
            }
        }
        // 先移除person过滤器
        Iterator<QFilter> iterator = qFilters.iterator();
        // Every "=", "!=" and "<>" filter on the person id is removed, including any whose value
        // was not a Long and so was never collected.
        while (iterator.hasNext()) {
            QFilter filter1 = iterator.next();
            if (null != filter1
                    && filter1.getProperty().equals("taxfile.person.id")) {
                if ("=".equals(filter1.getCP())
                        || "!=".equals(filter1.getCP())
                        || "<>".equals(filter1.getCP())) {
                    iterator.remove();
                }
            }
        }
        // 添加过滤器
        if (!CollectionUtils.isEmpty(equalsPersonName)) {
            QFilter filter1 = new QFilter("taxfile.person.name", "in", equalsPersonName);
            filter1.or("taxfile.person.number", "in", equalsPersonNumber);
            qFilters.add(filter1);
        }
        // An inequality becomes name not in AND number not in, excluding any record that shares
        // either value with an excluded person.
        if (!CollectionUtils.isEmpty(notEqualsPersonName)) {
            QFilter filter1 = new QFilter("taxfile.person.name", "not in", notEqualsPersonName);
            filter1.and("taxfile.person.number", "not in", notEqualsPersonNumber);
            qFilters.add(filter1);
        }
    }

    /**
     * 处理方案过滤条件
     * @param args 过滤中间参数
     * @param taxTaskId           税款所属期id
     */
    public static void setSchemeFilter(FilterContainerSearchClickArgs args, Long taxTaskId) {
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getFilterValues();
        // Each scheme filter entry read here is a map whose "FieldName", "Value" and "Id" keys
        // each hold a list.
        List<Map<String, List<Object>>> schemeFilters = filterValues.get("schemefilter");
        if (schemeFilters == null) {
            return;
        }
        if (!CollectionUtils.isEmpty(schemeFilters)) {
            for (int i = schemeFilters.size() - 1; i >= 0; i--) {
                Map<String, List<Object>> schemeFilter = schemeFilters.get(i);
                // Only entries that already carry an "Id" key and filter on person name or number
                // are rewritten. Their "Id" list is replaced by the matching person ids and stays
                // as it was when no person matches.
                if (schemeFilter.containsKey("Id")
                        && ("taxfile.person.name".equals(schemeFilter.get("FieldName").get(0))
                        || "taxfile.person.number".equals(schemeFilter.get("FieldName").get(0)))) {
                    // 使用人员id代替姓名/编号过滤
                    Set<Object> ids = addPersonFilter(schemeFilter, taxTaskId);
                    if (!CollectionUtils.isEmpty(ids)) {
                        schemeFilter.put("Id", Lists.newArrayList(ids));
                    }
                }
            }
        }
    }

    /**
     * Finds person ids in this tax task whose name or number, per the entry's first field name, is
     * among the entry's values. Returns null when there are no values or no rows; otherwise it
     * returns a set of ids converted to String.
     */
    private static Set<Object> addPersonFilter(Map<String, List<Object>> schemeFilter, Long taxTaskId) {
        List<Object> fieldNames = schemeFilter.get("FieldName");
        List<Object> values = schemeFilter.get("Value");
        if (CollectionUtils.isEmpty(values)) {
            return null;
        }
        String fieldName = (String) fieldNames.get(0);
        QFilter filter = new QFilter(fieldName, "in", values.toArray());
        QFilter taxTaskFilter = new QFilter("taxtask.id", "=", taxTaskId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        DynamicObject[] basicDatas = serviceHelper.query("taxfile.person.id", new QFilter[]{filter, taxTaskFilter});
        if (ArrayUtils.isEmpty(basicDatas)) {
            return null;
        }
        return Arrays.stream(basicDatas).map(obj -> BaseDataConverter.convert(obj.getLong("taxfile.person.id"), String.class)).collect(Collectors.toSet());
    }

    /**
     * 将纳税档案boid过滤转换为纳税档案版本id过滤
     * @param qFilters qFilters
     * @param entityName entityName
     * @param taxTaskId taxTaskId
     */
    public static void setTaxFileFilter(List<QFilter> qFilters, String entityName, long taxTaskId) {
        // 收集过滤器中的纳税档案id
        Set<Long> taxFileIds = Sets.newHashSetWithExpectedSize(4);
        // Business ids come from single comparisons with a Long value and from "IN", "in" or "not
        // in" filters with a List value, whose elements are added as Longs without a check.
        for (QFilter filter : qFilters) {
            if (null != filter
                    && filter.getProperty().equals("taxfile.id")) {
                String cp = filter.getCP();
                if (("=".equals(cp)
                        || "!=".equals(cp)
                        || "<>".equals(cp))
                        && filter.getValue() instanceof Long) {
                    taxFileIds.add(BaseDataConverter.convert(filter.getValue(), Long.class));
                }
                if (("IN".equals(cp)
                        || "in".equals(cp)
                        || "not in".equals(cp))
                        && filter.getValue() instanceof List) {
                    taxFileIds.addAll((Collection<? extends Long>) BaseDataConverter.convert(filter.getValue(), List.class));
                }
            }
        }
        if (CollectionUtils.isEmpty(taxFileIds)) {
            return;
        }
        // Reads rows of the caller-named entity for this tax task with status "C" whose tax file
        // boid is in the collected set.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        QFilter personIdFilter
                = new QFilter("taxfile.boid", "in", taxFileIds);
        QFilter taxTaskFilter = new QFilter("taxtask.id", "=", taxTaskId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        DynamicObject[] taxDataBasicDys = serviceHelper
                .query("id,taxfile.id,taxfile.boid", new QFilter[]{personIdFilter, taxTaskFilter, statusFilter});
        if (ArrayUtils.isEmpty(taxDataBasicDys)) {
            return;
        }
        // 根据taxfile.boid分组
        Map<Long, List<DynamicObject>> taxDataBasicMap = Arrays.stream(taxDataBasicDys)
                .collect(Collectors.groupingBy(taxDataBasicDy -> taxDataBasicDy.getLong("taxfile.boid")));
        // 将过滤值替换为纳税档案版本id
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            if (null != filter
                    && filter.getProperty().equals("taxfile.id")) {
                String cp = filter.getCP();
                // A single comparison is rewritten only when its boid has exactly one row; with
                // none or several, the original value stays. For example, boid 100 with one row
                // holding version 105 turns taxfile.id = 100 into taxfile.id = 105.
                if ("=".equals(cp)
                        || "!=".equals(cp)
                        || "<>".equals(cp)) {
                    Long taxFileBoId = BaseDataConverter.convert(filter.getValue(), Long.class);
                    List<DynamicObject> list = taxDataBasicMap.get(taxFileBoId);
                    if (CollectionUtils.isEmpty(list)) {
                        continue;
                    }
                    List<Long> tempVIds = list.stream().map(dy -> dy.getLong("taxfile.id"))
                            .collect(Collectors.toList());
                    if (tempVIds.size() == 1) {
                        filter.__setValue(tempVIds.get(0));
                    }
                }
                // A list filter receives the version ids of every boid found, and boids without
                // rows are dropped. For example, [100, 200] where only 100 has rows [105, 106]
                // becomes [105, 106]; a list with no boid found becomes empty.
                if (("IN".equals(cp)
                        || "in".equals(cp)
                        || "not in".equals(cp))
                        && filter.getValue() instanceof List) {
                    List<Long> taxFileBoIds = (List<Long>) BaseDataConverter.convert(filter.getValue(), List.class);
                    List<Long> taxFileVIds = Lists.newArrayListWithExpectedSize(4);
                    for (Object taxFileBoId : taxFileBoIds) {
                        List<DynamicObject> list = taxDataBasicMap.get(taxFileBoId);
                        if (CollectionUtils.isEmpty(list)) {
                            continue;
                        }
                        List<Long> tempVIds = list.stream().map(dy -> dy.getLong("taxfile.id"))
                                .collect(Collectors.toList());
                        taxFileVIds.addAll(tempVIds);
                    }
                    filter.__setValue(taxFileVIds);
                }
            }
        }
    }

    /**
     * 添加权限控制过滤
     */
    public static void addOrgFilterForTaxFile(List<QFilter> originalFilters) {
        // Reads the user's permitted orgs for the "itc_taxfile" entity. With permission on all
        // orgs nothing is added; otherwise records are limited to those whose org is among the
        // permitted ones.
        HasPermOrgResult permOrgResult = SITPermissionServiceHelper.getPermOrgs("17/+CT1QBPNP", "itc_taxfile");
        if (!permOrgResult.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();
            QFilter orgFilter = new QFilter("org", "in", hasPermOrgs);
            originalFilters.add(orgFilter);
        }
    }
}
