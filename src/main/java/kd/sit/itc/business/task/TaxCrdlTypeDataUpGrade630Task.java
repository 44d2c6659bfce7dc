/*
 * Runs as a scheduled upgrade job that fills in tax credential types for one country (id 1000001).
 * It first creates disabled tax credential types for each active HR credential type that has none
 * yet. It then keys all tax credential types by HR credential type id. That map drives two
 * assignment phases: tax files that lack a type, and overseas persons whose other id type is the
 * passport type. Both phases work in pages of 10000 rows and re-query after each update, and the
 * job disables its own schedule only after all three phases finish.
 */
package kd.sit.itc.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.enums.DataStatusEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SitBaseUtil;
import kd.sit.sitbp.common.util.SitDateUtil;

/**
 * 税务证件类型数据升级
 * 1、对税务证件类型数据进行新增（只针对未维护的证件类型，启用状态设置为关闭）
 * 2、对人员维护税务证件类型（维护在申报条目上，或者维护在境外个人上）
 */
public class TaxCrdlTypeDataUpGrade630Task extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(TaxCrdlTypeDataUpGrade630Task.class);

    // 护照
    private static final Long passportId = 1020L;

    /**
     * The three steps share taxCredentialTypesMap, and it must include the newly created types
     * before step 2, because both the tax file filter and the per-row lookup read its keys.
     * Returning early when the country has no tax credential types at all also skips disableTask,
     * so the job stays scheduled.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 1、查询适用国家的税务证件类型，补充新增缺少的证件类型
        QFilter qFilter = new QFilter("apprelatecountry.id", "=", 1000001L);
        HRBaseServiceHelper taxCredentialTypeHelper = new HRBaseServiceHelper("sitbs_taxcrdltype");
        DynamicObject[] taxCredentialTypes = taxCredentialTypeHelper.query(
                "number,credentialstype,credentialstype.id,credentialstype.number,nationality,nationalitytype"
                , new QFilter[]{qFilter});
        // A mutable copy, so newly created types can be appended and the map rebuilt from old and
        // new together.
        List<DynamicObject> list = Lists.newArrayList(taxCredentialTypes);
        // Grouped by HR credential type, because one HR type can back several tax types, for
        // example one for all nationalities and one for a specific nationality.
        Map<Long, List<DynamicObject>> taxCredentialTypesMap = Arrays.stream(taxCredentialTypes).collect(
                Collectors.groupingBy(dy -> dy.getLong("credentialstype.id")));
        if (ArrayUtils.isEmpty(taxCredentialTypes)) {
            return;
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_credentialstype");
        QFilter filter = new QFilter("status", "=", "C");
        // Excluding ids that are already keys means only credential types in status "C" that have
        // no tax credential type are copied, so a rerun does not create duplicates.
        filter.and("id", "not in", taxCredentialTypesMap.keySet());
        DynamicObject[] credentialsTypes = helper.query("id,name,number,status,masterid", new QFilter[]{filter});
        if (credentialsTypes != null && credentialsTypes.length > 0) {
            List<DynamicObject> insertList = createTaxCredentialsTypes(credentialsTypes, taxCredentialTypeHelper);
            if (!CollectionUtils.isEmpty(insertList)) {
                list.addAll(insertList);
                // Rebuilt from old plus new types so the new HR credential type ids become keys
                // for the filters and lookups below.
                taxCredentialTypesMap = list.stream().collect(
                        Collectors.groupingBy(dy -> dy.getLong("credentialstype.id")));
            }
        }

        // 2、为未维护税务证件类型的申报条目维护税务证件类型
        List<QFilter> taxFileFilterList = Lists.newArrayListWithExpectedSize(4);
        HRBaseServiceHelper taxFileHelper = new HRBaseServiceHelper("itc_taxfile");
        // Matches tax files whose taxcrdltype is 0 or null; an updated row stops matching, so each
        // re-query in the loop returns the rows not yet handled.
        QFilter taxFilter = new QFilter("taxcrdltype", "=", 0L);
        taxFilter.or("taxcrdltype", "is null", null);
        taxFileFilterList.add(taxFilter);
        // Only tax files whose personal credential type has at least one tax credential type can
        // be given one.
        QFilter credentialsTypeFilter = new QFilter("percre.credentialstype.id",
                "in", taxCredentialTypesMap.keySet());
        taxFileFilterList.add(credentialsTypeFilter);
        // Pages of at most 10000 rows ordered by id.
        DynamicObject[] taxFiles = taxFileHelper.query(
                "taxcrdltype,percre.credentialstype.id,pernontsprop.nationality.id"
                , taxFileFilterList.toArray(new QFilter[0]), "id", 10000);

        ArrayList<DynamicObject> updateDys = Lists.newArrayListWithExpectedSize(16);
        while (!ArrayUtils.isEmpty(taxFiles)) {
            // The list is reused across batches, so it is cleared before each fill.
            updateDys.clear();
            getTaxFileUpdateInfo(taxFiles, updateDys, taxCredentialTypesMap);
            // Stops when no row of the batch could be resolved to a tax credential type.
            if (CollectionUtils.isEmpty(updateDys)) {
                break;
            }
            taxFileHelper.update(updateDys.toArray(new DynamicObject[0]));
            taxFiles = taxFileHelper.query(
                    "taxcrdltype,percre.credentialstype.id,pernontsprop.nationality.id"
                    , taxFileFilterList.toArray(new QFilter[0]), "id", 10000);
        }

        // 3、为证件类型为护照的境外个人维护税务证件类型
        ArrayList<QFilter> overseasPersonUpdateIdsFilterList = Lists.newArrayListWithExpectedSize(4);
        // Overseas persons whose other id type is the passport and who are linked to a tax file.
        QFilter overseasPersonFilter = new QFilter("otheridtype", "=", passportId);
        overseasPersonFilter.and("taxfile", "!=", 0L);
        overseasPersonUpdateIdsFilterList.add(overseasPersonFilter);
        // The cutoff is taken once, 30 seconds before the run starts, so rows whose modify time
        // moves past it during this run no longer match the re-queries below.
        Date date = SITDateTimeUtils.addSecond(new Date(), -30);
        QFilter modifyTimeFilter = new QFilter("modifytime", "<", date);
        overseasPersonUpdateIdsFilterList.add(modifyTimeFilter);

        HRBaseServiceHelper overseasPersonHelper = new HRBaseServiceHelper("itc_overseasperson");
        DynamicObject[] overseasPersons = overseasPersonHelper
                .query("otheridtype,otheridtype.id,taxfile.id,bsed,modifier,modifytime"
                        , overseasPersonUpdateIdsFilterList.toArray(new QFilter[0]), "id", 10000);
        while (!ArrayUtils.isEmpty(overseasPersons)) {
            // Only the passport entries of the map are offered as candidates, and every returned
            // person is passed to update, even when no new type was found for it.
            List<DynamicObject> overseasPersonsUpdateInfo =
                    getOverseasPersonsUpdateInfo(overseasPersons, taxCredentialTypesMap.get(passportId));
            if (CollectionUtils.isEmpty(overseasPersonsUpdateInfo)) {
                // An empty result means no usable tax file record was found for the whole batch,
                // which ends this phase.
                break;
            }
            overseasPersonHelper.update(overseasPersonsUpdateInfo.toArray(new DynamicObject[0]));
            overseasPersons = overseasPersonHelper
                    .query("otheridtype,otheridtype.id,taxfile.id,bsed,modifier,modifytime"
                            , overseasPersonUpdateIdsFilterList.toArray(new QFilter[0]), "id", 10000);
        }

        // Reached only after all phases complete, so a run that throws leaves the job and schedule
        // enabled.
        disableTask();
    }

    /**
     * 创建税务证件类型
     */
    private List<DynamicObject> createTaxCredentialsTypes(DynamicObject[] credentialstypes,
                                                          HRBaseServiceHelper taxCredentialTypeHelper) {
        // Each new tax credential type reuses the HR credential type's id, name, number, status
        // and masterid, and its credentialstype points back at that same id.
        List<DynamicObject> insertDys = new ArrayList<>(credentialstypes.length);
        for (DynamicObject credentialstype : credentialstypes) {
            DynamicObject dynamicObject = taxCredentialTypeHelper.generateEmptyDynamicObject();
            dynamicObject.set("id", credentialstype.getLong("id"));
            dynamicObject.set("name", credentialstype.getString("name"));
            dynamicObject.set("number", credentialstype.getString("number"));
            dynamicObject.set("credentialstype", credentialstype.getLong("id"));
            // Nationality type "0" is the all-countries value read by the lookups below, so these
            // types can be picked for any nationality.
            dynamicObject.set("nationalitytype", "0");
            dynamicObject.set("enable", "0");
            dynamicObject.set("status", credentialstype.getString("status"));
            dynamicObject.set("masterid", credentialstype.getLong("masterid"));
            dynamicObject.set("apprelatecountry", 1000001L);
            SitBaseUtil.initSystemProp(dynamicObject);
            insertDys.add(dynamicObject);
        }
        // Saved in one call and returned so the caller can merge the new types into its map
        // without querying again.
        taxCredentialTypeHelper.save(insertDys.toArray(new DynamicObject[0]));
        return insertDys;
    }

    /**
     * 获取申报条目更新信息
     *
     * @param taxFiles              申报条目
     * @param updateDys             需要更新的申报条目
     * @param taxCredentialTypesMap 税务证件类型
     */
    private void getTaxFileUpdateInfo(DynamicObject[] taxFiles,
                                      ArrayList<DynamicObject> updateDys,
                                      Map<Long, List<DynamicObject>> taxCredentialTypesMap) {
        // Fills updateDys in place with the tax files whose type could be resolved; rows left out
        // keep their empty taxcrdltype.
        for (DynamicObject taxFile : taxFiles) {
            long hrCredentialsTypeId = taxFile.getLong("percre.credentialstype.id");
            List<DynamicObject> list = taxCredentialTypesMap.get(hrCredentialsTypeId);
            if (!CollectionUtils.isEmpty(list)) {
                // With several candidates, a nationality-specific type matching the person's
                // nationality wins at once; otherwise the last all-countries type seen is kept.
                // Example: with candidates A (type "0") and B (type "1", nationality 5), a person
                // of nationality 5 gets B and one of nationality 7 gets A; without A, the person
                // of nationality 7 gets none.
                if (list.size() != 1) {
                    long taxCredentialTypeId = 0L;
                    for (DynamicObject taxCredentialType : list) {
                        if ("1".equals(taxCredentialType.getString("nationalitytype")) && taxCredentialType
                                .getLong("nationality.id") == taxFile.getLong("pernontsprop.nationality.id")) {
                            taxCredentialTypeId = taxCredentialType.getLong("id");
                            break;
                        }
                        if ("0".equals(taxCredentialType.getString("nationalitytype"))) {
                            taxCredentialTypeId = taxCredentialType.getLong("id");
                        }
                    }
                    if (taxCredentialTypeId > 0L) {
                        taxFile.set("taxcrdltype", taxCredentialTypeId);
                        updateDys.add(taxFile);
                    }
                } else {
                    // A single candidate is used whatever its nationality type.
                    taxFile.set("taxcrdltype", list.get(0).getLong("id"));
                    updateDys.add(taxFile);
                }
            }
        }
    }

    /**
     * 获取更新的境外个人维护的税务证件类型信息
     *
     * @param overseasPersons 境外个人
     * @param passports       护照
     * @return 境外个人维护的税务证件类型
     */
    public List<DynamicObject> getOverseasPersonsUpdateInfo(DynamicObject[] overseasPersons
            , List<DynamicObject> passports) {
        // The tax file ids stored on overseas persons are matched against the boid of tax file
        // records.
        Set<Long> taxFileBoIds = Arrays.asList(overseasPersons).stream().map(dy -> dy.getLong("taxfile.id"))
                .collect(Collectors.toSet());
        // 筛选历史记录
        QFilter statusFilter = new QFilter("status", "!=", "E");
        // Drops status "E" and keeps only the four listed data states.
        QFilter dataStatusFilter = new QFilter("datastatus", "in",
                new String[]{
                        DataStatusEnum.EFFECTING.getCode(),
                        DataStatusEnum.EXPIRED.getCode(),
                        DataStatusEnum.TO_EFFECT.getCode(),
                        DataStatusEnum.DRAFT.getCode()});
        QFilter boIdFilter = new QFilter("boid", "in", taxFileBoIds);
        QFilter[] qFilters = new QFilter[]{statusFilter, dataStatusFilter, boIdFilter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        DynamicObject[] dys = serviceHelper.query("bsed,bsled,status,pernontsprop.nationality.id,boid"
                , qFilters);
        if (null != dys && dys.length != 0) {
            ArrayList<DynamicObject> infos = Lists.newArrayListWithExpectedSize(dys.length);
            for (DynamicObject dy : dys) {
                // A record is kept if its id differs from its boid or its status is "A" or "B"; if
                // none is kept, the whole batch gets an empty result.
                if (dy.getLong("id") != dy.getLong("boid")
                        || "A".equals(dy.getString("status")) || "B".equals(dy.getString("status"))) {
                    infos.add(dy);
                }
            }
            if (CollectionUtils.isEmpty(infos)) {
                return Lists.newArrayListWithCapacity(0);
            }
            // 根据申报条目boid分组
            Map<Long, List<DynamicObject>> map = infos.stream().collect(Collectors.groupingBy(e -> e.getLong("boid")));
            List<DynamicObject> result = Lists.newArrayListWithExpectedSize(overseasPersons.length);
            // Every person of the batch is returned, with or without a match, so the caller
            // updates all of them.
            for (DynamicObject overseasPerson : overseasPersons) {
                long taxFileBoId = overseasPerson.getLong("taxfile.id");
                List<DynamicObject> list = map.get(taxFileBoId);
                if (!CollectionUtils.isEmpty(list)) {
                    Date minDate = null;
                    long minDateNationalityId = 0L;
                    long taxCredentialTypeId = 0L;
                    // Among records with all three dates set, the one whose start is nearest the
                    // person's start is remembered as a fallback. The first record whose range
                    // covers the person's start and yields a passport type decides. Example:
                    // person start day 10, records spanning days 1–5 and 12–20; neither covers day
                    // 10, so the nearest, day 12, supplies the nationality.
                    for (DynamicObject taxFile : list) {
                        Date bsed = taxFile.getDate("bsed");
                        Date bsled = taxFile.getDate("bsled");
                        Date initDate = overseasPerson.getDate("bsed");
                        if (null == bsed || null == bsled || null == initDate) {
                            continue;
                        }
                        if (null == minDate) {
                            minDate = bsed;
                            minDateNationalityId = taxFile.getLong("pernontsprop.nationality.id");
                        } else if (Math.abs(SITDateTimeUtils.dateDiff(bsed, initDate)) < Math.abs(SITDateTimeUtils.dateDiff(minDate,
                                initDate))) {
                            minDate = bsed;
                            minDateNationalityId = taxFile.getLong("pernontsprop.nationality.id");
                        }
                        if (!SitDateUtil.isCover(initDate, bsed, bsled)) {
                            continue;
                        }
                        taxCredentialTypeId =
                                getTaxCredentialId(taxFile.getLong("pernontsprop.nationality.id"), passports);
                        if (taxCredentialTypeId > 0L) {
                            break;
                        }
                    }
                    // Fallback to the nearest record's nationality, or 0 when no record had all
                    // three dates set.
                    if (taxCredentialTypeId == 0L) {
                        taxCredentialTypeId = getTaxCredentialId(minDateNationalityId, passports);
                    }
                    // When nothing resolves, otheridtype is left unchanged but the person is still
                    // returned.
                    if (taxCredentialTypeId > 0L) {
                        overseasPerson.set("otheridtype", taxCredentialTypeId);
                    }
                    // 初始化系统字段
                    SitBaseUtil.initSystemProp4Update(overseasPerson);
                    result.add(overseasPerson);
                } else {
                    // 如果不存在申报条目，不设置，初始化一下系统字段
                    SitBaseUtil.initSystemProp4Update(overseasPerson);
                    result.add(overseasPerson);
                }
            }
            return result;
        }
        // Also reached when no tax file record matches at all, which ends the caller's loop.
        return Lists.newArrayListWithCapacity(0);
    }

    /**
     * 根据国籍查询护照类型
     *
     * @param nationalityId 国籍id
     * @param passports     护照类型
     * @return 护照类型id
     */
    private long getTaxCredentialId(long nationalityId, List<DynamicObject> passports) {
        // Same rule as the tax file lookup: the first entry specific to this nationality wins,
        // otherwise the last all-countries entry, otherwise 0.
        long taxCredentialTypeId = 0L;
        for (DynamicObject passport : passports) {
            // 适用国家或地区-指定国家或地区
            if ("1".equals(passport.getString("nationalitytype")) && passport
                    .getLong("nationality.id") == nationalityId) {
                taxCredentialTypeId = passport.getLong("id");
                break;
            }
            // 适用国家或地区-所有国家
            if ("0".equals(passport.getString("nationalitytype"))) {
                taxCredentialTypeId = passport.getLong("id");
            }
        }
        return taxCredentialTypeId;
    }


    /**
     * 禁用当前任务
     */
    private void disableTask() {
        // Disables both the job and the schedule recorded for this task, so the upgrade is not
        // triggered again.
        ScheduleManager serviceManager = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.taskId);
        serviceManager.disableJob(taskInfo.getJobId());
        serviceManager.disableSchedule(taskInfo.getScheduleId());
    }
}
