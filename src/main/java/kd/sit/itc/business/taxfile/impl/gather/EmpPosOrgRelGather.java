/*
 * Fills a tax file's employment from the person's primary position-organization relation. It runs
 * at priority 10 and never loads or creates local records, updating only those already cached in
 * the context under its entity. extraInfos finds each person's current latest employee and loads
 * their primary relations, newest start date first. It keeps one per person, chosen by
 * TaxFileServiceHelper.getLastEmpPosorgrel, and setValue sets employment and a stub empposorgrel
 * for files with tax status "1".
 */
package kd.sit.itc.business.taxfile.impl.gather;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 任务名称：任职经历信息补齐
 *
 **/
public class EmpPosOrgRelGather extends AbstractInfoGather<Object, DynamicObject> {
    @Override
    public int priority() {
        return 10;
    }

    @Override
    public String extraInfoEntity() {
        return "itc_taxfile";
    }

    @Override
    public Set<String> extraInfoProps() {
        return Sets.newHashSet("employment");
    }

    @Override
    protected Map<Long, DynamicObject> findOrCreateLocalInfo(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext, Map<String, Object> outerInfos) {
        if (CollectionUtils.isEmpty(taxFiles)) {
            return null;
        }
        String extraKey = extraInfoEntity();

        Map<Long, DynamicObject> info = taxFileOpContext.getInfo(extraKey);
        if (info == null) {
            info = new HashMap<>(0);
        }
        return info;
    }

    @Override
    protected Map<Object, DynamicObject> extraInfos(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext, Map<String, Object> outerInfos) {
        Map<Object, DynamicObject> extraInfoMap = Maps.newHashMapWithExpectedSize(taxFiles.size());

        // Keys are person ids; the cast needs each person id to be a Long, and a file with no
        // person adds null.
        List<Long> personIds = taxFiles.stream().map(obj -> (Long) extraKeyFromTaxFile(obj, null)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(personIds)) {
            return extraInfoMap;
        }

        // Only current-version, valid, latest employee records count; if the persons have none, no
        // employment is set.
        QFilter empFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        empFilter.and(new QFilter("datastatus", "=", "1"));
        empFilter.and(new QFilter("islatestrecord", "=", "1"));
        empFilter.and(new QFilter("person.id", "in", personIds));
        HRBaseServiceHelper empHelper = new HRBaseServiceHelper("hrpi_employee");
        DynamicObject[] dys = empHelper.query("id",new QFilter[]{empFilter});
        if (ArrayUtils.isEmpty(dys)) {
            return extraInfoMap;
        }
        Set<Long> employeeIds = Arrays.stream(dys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        String entityName = "hrpi_empposorgrel";
        String selectFields = "id,person,startdate,createtime,businessstatus,islatestrecord,sourcevid";
        QFilter defaultFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        defaultFilter.and(new QFilter("datastatus", "=", "1"));
        // Relations must be primary and belong to one of those employees, besides being current
        // and valid.
        QFilter personFilter = new QFilter("person", "in", personIds);
        personFilter.and(new QFilter("isprimary", "=", "1"));
        // 只取当前人员本人任职关系下的任职经历
        personFilter.and(new QFilter("employee.id", "in", employeeIds));
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // Sorted by start date descending, and grouping keeps that order, so each person's list
        // reaches getLastEmpPosorgrel newest first.
        DynamicObject[] query = serviceHelper.query(selectFields, new QFilter[]{defaultFilter, personFilter}, "startdate desc");

        if (query != null && query.length > 0) {
            // Grouped by person id as a Long, matching the Long id that extraKeyFromTaxFile
            // returns for a person loaded as a reference.
            Map<Long, List<DynamicObject>> personExperiencesMap = Arrays.stream(query).collect(Collectors.groupingBy(personExperience -> personExperience.getLong("person.id")));

            for (Map.Entry<Long, List<DynamicObject>> entry : personExperiencesMap.entrySet()) {
                DynamicObject empposorgrelDy = TaxFileServiceHelper.getLastEmpPosorgrel(entry.getValue());
                extraInfoMap.put(entry.getKey(), empposorgrelDy);
            }
        }
        return extraInfoMap;
    }

    /**
     * A person loaded as a reference gives its id; a raw value is returned as it is.
     */
    @Override
    protected Object extraKeyFromTaxFile(DynamicObject taxFile, Map<String, Object> outerInfo) {
        Object person = taxFile.get("person");
        if (person instanceof DynamicObject) {
            return ((DynamicObject) person).get("id");
        }

        return person;
    }

    @Override
    protected BaseResult<DynamicObject> setValue(DynamicObject taxFile, DynamicObject localValue, DynamicObject extraValue, Map<String, Object> outerInfo) {
        // Both values must exist and the tax status must be "1"; otherwise the file passes
        // unchanged but still succeeds.
        if (!(localValue == null || extraValue == null) && StringUtils.equals(taxFile.getString("taxstatus"), "1")) {
            localValue.set("employment", extraValue);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
            // A stub relation whose id is the chosen row's sourcevid.
            DynamicObject empPosorgRel = serviceHelper.generateEmptyDynamicObject();
            empPosorgRel.set("id", extraValue.getLong("sourcevid"));
            localValue.set("empposorgrel", empPosorgRel);
        }
        return BaseResult.success(taxFile);
    }
}
