/*
 * Groups static helpers for tax files ("itc_taxfile"). It covers queries of files, persons and
 * employment records through HRBaseServiceHelper, form-side checks and F7 list filters for the
 * three cascading address fields, clearing of file sub-info, and certificate apply, release and
 * verify calls made through SITCertCommonHelper. The certificate path runs from
 * calEffectingTaxFileCertByTaxFileId, which splits file ids by taxstatus, into releasePersonCert
 * and applyPersonCert inside one transaction. Both resolve person index ids through findPersonInfo
 * and send them with the app id looked up for the fixed country id 1000001. No state is kept
 * between calls; the lookup-cache methods fill a map that the caller owns.
 */
package kd.sit.itc.business.taxfile;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.taxfile.impl.gather.AbstractInfoGather;
import kd.sit.itc.common.enums.SrcRefNumEnums;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 自然人档案相关serviceHelper
 */
public class TaxFileServiceHelper {
    /**
     * Class-wide logger that records the file ids, person ids and page ids these helpers handle.
     */
    private static final Log LOGGER = LogFactory.getLog(TaxFileServiceHelper.class);

    /**
     * 查询自然人的有效的旧档
     *
     * @param personId          自然人id
     * @param excludeTaxFileId  需排除的档案id
     * @return DynamicObject
     */
    public static DynamicObject findLatestOldFileOfPerson(long personId, long excludeTaxFileId) {

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");

        List<QFilter> qFilters = new ArrayList<>(10);
        // 过滤掉当前档案
        qFilters.add(new QFilter("id", "!=", excludeTaxFileId));
        // 相同自然人
        qFilters.add(new QFilter("person.id", "=", personId));
        // 旧档案
        qFilters.add(new QFilter("status", "=", "C"));
        // Only the current version with datastatus "1" is taken, so older versions of the same
        // file never compete for first place.
        qFilters.add(new QFilter("iscurrentversion", "=", YesOrNoEnum.YES.getCode()));
        qFilters.add(new QFilter("datastatus", "=", "1"));

        PropertiesQueryInfo propertiesQueryInfo = new PropertiesQueryInfo("itc_taxfile");

        // The selected properties are built from the entity's metadata with the default filter,
        // not from a hand-written field list.
        String props = SitDataServiceHelper.toQueryProperties(propertiesQueryInfo, SitDataServiceHelper.DEFAULT_FILTER);

        // Sorting by bsed descending makes element 0 the matching file with the latest bsed. An
        // empty result yields null rather than an exception, so callers must null-check.
        DynamicObject[] taxfiles = serviceHelper.query(props, qFilters.toArray(new QFilter[0]), "bsed desc");
        return ArrayUtils.isEmpty(taxfiles) ? null : taxfiles[0];
    }

    /**
     * 批量更新指定数据的字段值
     *
     * @param entityId  表单ID
     * @param ids       主键编号
     * @param fieldKey  字段标识
     * @param value     字段值
     */
    private static void updateAfterModifyDyobjs(String entityId, List<Long> ids, String fieldKey, String value) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityId);
        QFilter qFilter = new QFilter("id", "in", ids);
        // Only fieldKey is selected, since it is the one value this method sets on each row found
        // for the ids.
        DynamicObject[] dyobjs = serviceHelper.query(fieldKey, new QFilter[]{qFilter});
        for (DynamicObject dyobj : dyobjs) {
            dyobj.set(fieldKey, value);
        }
        // All changed rows are written back in a single update call after the loop.
        serviceHelper.update(dyobjs);
    }

    /**
     * 将涉税信息数据中的附加信息更新
     *
     * @param taxFiles      需要更新的档案列表
     * @param taxFileOpContext 更新上下文信息
     * @return BatchResult
     */
    public static BatchResult<DynamicObject> gatherExtraInfo(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext) {
        // A null or empty list returns a successful result with no data, and the context is left
        // untouched.
        if (CollectionUtils.isEmpty(taxFiles)) {
            return new BatchResult<>(true, null);
        }
        // The files are registered in the context, keyed by each file's id, before
        // AbstractInfoGather runs with that same context.
        taxFileOpContext.addExtraInfo(taxFiles.toArray(new DynamicObject[0]),
                e -> e.getLong("id"));

        return AbstractInfoGather.gatherExtraInfo(taxFiles, taxFileOpContext);
    }

    /**
     * Maps an address field key to its division level: province keys give 1, city keys 2, county
     * keys 3, and any other key 0. For example "habitrescity" returns 2, which openAdmindivision
     * then passes on as the level filter. A null flag throws NullPointerException from the string
     * switch.
     */
    public static int getLevelByField(String flag){
        int level  = 0 ;
            switch (flag) {
                case "regpermres":
                case "habitres":
                case "address":
                case "province":
                    level = 1;
                    break;
                case "regpermrescity":
                case "habitrescity":
                case "addresscity":
                    level = 2;
                    break;
                case "habitrescounty":
                case "regpermrescounty":
                case "addresscounty":
                    level = 3;
                    break;
                default:
                    break;
            }
        return level;
    }


    /**
     * Returns true only when flag is one of the three province-level keys and countryId equals the
     * fixed id 1000001. Any other key, including the city and county keys, gives false whatever
     * the country.
     */
    public static boolean validateIsBelongToChina(String flag, long countryId) {
        boolean isChina = false ;
        switch (flag){
            case "regpermres":
            case "habitres":
            case "address":
                if(1000001L == countryId){
                    isChina = true;
                }
                break;
            default:break;
        }
        return isChina;
    }
    /**
     * Checks that the parent of a city or county field is filled before that field can be picked:
     * a city key needs its province field and a county key needs its city field. On a missing
     * parent it shows an error notification on the view and returns false. Province keys and
     * unknown keys return true, so true means the required parent is present.
     */
    public static boolean validateAdmindivisionIsEmpty(String field, IFormView formView ) {

        DynamicObject dataEntity = formView.getModel().getDataEntity();
        boolean flag = true;
        switch (field){
            case "regpermrescity":
                if (null == dataEntity.get("regpermres")) {
                    flag = false;
                    formView.showErrorNotification(ResManager.loadKDString("请先选择户籍所在地（省）。", "TaxFileServiceHelper_3", "sit-itc-business", new Object[0]));
                }
                break;
            case "regpermrescounty":
                if (null == dataEntity.get("regpermrescity")) {
                    flag = false;
                    formView.showErrorNotification(ResManager.loadKDString("请先选择户籍所在地（市）。", "TaxFileServiceHelper_4", "sit-itc-business", new Object[0]));
                }
                break;
            case "habitrescity":
                if(null == dataEntity.get("habitres")){
                    flag = false;
                    formView.showErrorNotification(ResManager.loadKDString("请先选择经常居住地（省）。", "TaxFileServiceHelper_5", "sit-itc-business", new Object[0]));
                }
                break;
            case "habitrescounty":
                if(null == dataEntity.get("habitrescity")){
                    flag = false;
                    formView.showErrorNotification(ResManager.loadKDString("请先选择经常居住地（市）。", "TaxFileServiceHelper_6", "sit-itc-business", new Object[0]));
                }
                break;
            case "addresscity":
                if(null == dataEntity.get("address")){
                    flag = false;
                    formView.showErrorNotification(ResManager.loadKDString("请先选择联系地址（省）。", "TaxFileServiceHelper_7", "sit-itc-business", new Object[0]));
                }
                break;
            case "addresscounty":
                if(null == dataEntity.get("addresscity")){
                    flag = false;
                    formView.showErrorNotification(ResManager.loadKDString("请先选择联系地址（市）。", "TaxFileServiceHelper_8", "sit-itc-business", new Object[0]));
                }
                break;
            default:break;
        }
        return flag;
    }

    /**
     * Builds the division list filter: enabled rows at the given level and, for a city or county
     * key, also children of the division chosen in the parent field. For "addresscounty" at level
     * 3 this becomes level = 3 and enable = 1 and parent.id = the id held in addresscity. Province
     * keys get no parent restriction.
     */
    public static QFilter getQFilterByFlag(String flag, int level, IFormView formView) {
        QFilter qFilter = new QFilter("level","=",level);
        qFilter.and(new QFilter("enable","=","1"));
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        switch (flag) {
            case "regpermrescity":
            case "regpermrescounty":
            case "habitrescity":
            case "habitrescounty":
            case "addresscity":
            case "addresscounty":
                // The overload reads the parent id from the form's current data entity, so the
                // result depends on the parent field already holding a value.
                qFilter.and(getQFilterByFlag(flag, dataEntity));
                break;
            default:break;
        }
        return qFilter;
    }

    /**
     * Looks up the parent field for a city or county key and filters on parent.id equal to that
     * field's id in dataEntity; for example "habitrescounty" reads habitrescity.id. Only the six
     * city and county keys have an entry in the map.
     */
    public static QFilter getQFilterByFlag(String flag, DynamicObject dataEntity) {

        Map<String, String> filterMap = new HashMap<>(16);
        filterMap.put("regpermrescity", "regpermres.id");
        filterMap.put("regpermrescounty", "regpermrescity.id");
        filterMap.put("habitrescity", "habitres.id");
        filterMap.put("habitrescounty", "habitrescity.id");
        filterMap.put("addresscity", "address.id");
        filterMap.put("addresscounty", "addresscity.id");

        return new QFilter("parent.id", "=", dataEntity.getLong(filterMap.get(flag)));
    }

    /**
     * Returns true when any tax task referenced by this file's tax data rows, optionally narrowed
     * by qFilter, has taskstatus "0". It returns false when there are no rows, no task ids, or no
     * task in that status. It runs two queries: tax data rows for their task ids, then the tasks
     * themselves.
     */
    public static boolean validateTaxDataStatus(long taxFileId, QFilter qFilter) {

        boolean flag = false;

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdata");
        QFilter filter = new QFilter("taxfile", "=", taxFileId);
        if (null != qFilter) {
            filter.and(qFilter);
        }
        DynamicObject[] taxDataDyObj = serviceHelper.query("taxtask.id", new QFilter[]{filter});
        // The set drops duplicate task ids when several tax data rows point to the same task.
        Set<Long> taxTaskIdsSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : taxDataDyObj) {
            long taxTaskId = dynamicObject.getLong("taxtask.id");
            taxTaskIdsSet.add(taxTaskId);
        }
        if (!taxTaskIdsSet.isEmpty()) {
            HRBaseServiceHelper taxTaskHelper = new HRBaseServiceHelper("itc_taxtask");
            QFilter taskFilter = new QFilter("id", "in", taxTaskIdsSet);
            DynamicObject[] taxTaskDyObj = taxTaskHelper.query("id,taskstatus", new QFilter[]{taskFilter});
            for (DynamicObject dynamicObject : taxTaskDyObj) {
                // The first task found in status "0" ends the loop early with true.
                if (HRStringUtils.equals("0", dynamicObject.getString("taskstatus"))) {
                    flag = true;
                    return flag;
                }
            }
            return flag;
        }
        return flag;
    }

    /**
     * Loads one row of the entity named by pageNum whose taxfile field equals the given file id,
     * so that entity must have a taxfile field.
     */
    public static DynamicObject queryRealteDynamicObject(String pageNum, long taxFileId){

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNum);
        QFilter filter = new QFilter("taxfile", "=", taxFileId);
        return serviceHelper.loadDynamicObject(filter);
    }

    /**
     * 获取自然人档案基础信息中的关联页签单据表单
     */
    public static Map<String, IFormView> getChildFormView(IFormView view) {
        // Reads the tab-key-to-page-id map saved in the page cache under "pageids" and resolves
        // each page id to a view without plugins. Tabs whose view cannot be found are left out.
        // The result uses the same tab keys as the cached map.
        HRPageCache pageCache = new HRPageCache(view);
        Map<String, String> pageIds = (Map<String, String>) pageCache.get("pageids", java.util.Map.class);
        Map<String, IFormView> childViewMap = new HashMap<>(16);
        // The cache entry must be present, because this log call dereferences it before the loop.
        LOGGER.info("pageIds is {}", pageIds.toString());
        for (Map.Entry<String, String> pageNumber : pageIds.entrySet()) {
            IFormView baseView = view.getViewNoPlugin(pageIds.get(pageNumber.getKey()));
            if (baseView == null) {
                continue;
            }
            childViewMap.put(pageNumber.getKey(), baseView);
        }
        return childViewMap;
    }

    /**
     * Points the F7 list at the administrative division entity and passes the fixed id 1000001 as
     * both the id and countryId custom parameters. The list filter comes from the field's level
     * and parent selection. For "regpermrescity" the list shows enabled level-2 divisions under
     * the province chosen in regpermres.
     */
    public static void openAdmindivision(BeforeF7SelectEvent event, IFormView view, String fieldKey) {
        ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
        param.setBillFormId("bd_admindivision");
        param.setCustomParam("id", 1000001L);
        param.setCustomParam("countryId", 1000001L);
        ListFilterParameter listFilterParameter = param.getListFilterParameter();

        int level = getLevelByField(fieldKey);
        QFilter qFilter = TaxFileServiceHelper.getQFilterByFlag(fieldKey,level,view);
        // The country restriction is added on top of the level, enable and parent conditions, so
        // only divisions of country 1000001 are listed.
        qFilter.and(new QFilter("country.id","=",1000001L));
        listFilterParameter.setFilter(qFilter);
        view.showForm(param);
    }

    /**
     * 基于字段名称，查询自然人ID,或者自然人主身份ID
     */
    public static Map<Long,Long> getPersonIdOrPIDs (String property, List<Long> params) {
        // Queries current-version persons whose property is in params and maps each person id to
        // its personindexid. When several rows share an id, the first one kept wins. It returns
        // null rather than an empty map when nothing matches, so callers check for null, as
        // getReleasePids does.
        Map<Long,Long> map = null;
        HRBaseServiceHelper service = new HRBaseServiceHelper("hrpi_person");
        QFilter qFilter = new QFilter(property, "in", params);
        qFilter.and("iscurrentversion", "=", "1");
        DynamicObject[] dys = service.query("id,personindexid", new QFilter[]{qFilter});
        if (ArrayUtils.isNotEmpty(dys)) {
            map = Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("personindexid"), (k1, k2) -> k1));
        }
        return map;
    }

    /**
     * Loads id, number and person fields for the given files, limited to files whose taxregion is
     * the fixed id 1000001. Files of other regions drop out without notice.
     */
    public static DynamicObject[] findPersonInfo (List<Long> taxFileIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter qFilter = new QFilter("id", "in", taxFileIds);
        qFilter.and("taxregion.id", "=", 1000001L);
        return serviceHelper.query("id,number,person,person.id,person.personindexid", new QFilter[]{qFilter});
    }

    /**
     * Collects the distinct person index ids of the given files through findPersonInfo. It returns
     * null when no file matches, which applyPersonCert treats like an empty list.
     */
    public static List<Long> getApplyPids (List<Long> taxFileIds) {
        DynamicObject[] dys = findPersonInfo(taxFileIds);
        if (ArrayUtils.isEmpty(dys)) {
            return null;
        }
        // Collecting into a set means two files of the same person index yield one id.
        Set<Long> pids = Arrays.stream(dys).map(dy -> dy.getLong("person.personindexid")).collect(Collectors.toSet());
        return new ArrayList<>(pids);
    }

    /**
     * 获取当前入参档案中的自然人释放证书信息。
     */
    public static List<Long> getReleasePids (List<Long> taxFileIds, Long countryId) {
        // Starts from the person index ids of the given files and removes those whose person still
        // has another effective file. Example: files 1 and 2 map to index ids 10 and 20, and
        // person 7 (index 20) has another effective file. getCurFileEffectPersonIds returns [7],
        // map.get(7) is 20, and only [10] is returned for release.
        DynamicObject[] dys = findPersonInfo(taxFileIds);
        if (ArrayUtils.isEmpty(dys)) {
            return Collections.emptyList();
        }
        // 获取personIndexId集合
        Set<Long> pids = Arrays.stream(dys).map(dy -> dy.getLong("person.personindexid")).collect(Collectors.toSet());
        // 获取档案编号集合
        List<String> numbers = Arrays.stream(dys).map(dy -> dy.getString("number")).collect(Collectors.toList());
        // 基于personIndexId获取personId
        Map<Long, Long> map = getPersonIdOrPIDs("personindexid", new ArrayList<>(pids));
        // When no current person matches the index ids, nothing is removed and every index id from
        // the files is returned.
        if (null != map) {
            List<Long> allPersonids = new ArrayList<>(map.keySet());
            LOGGER.info("TaxFileServiceHelper.getPersonIdOrPIDs allPersonids is {}", allPersonids);
            // 获取当前档案生效的人员id列表
            List<Long> dellist =  getCurFileEffectPersonIds(taxFileIds, allPersonids, numbers, countryId);
            if (null != dellist && !dellist.isEmpty()) {
                LOGGER.info("query other personid dellist is {}",dellist);
                dellist.forEach(id -> {
                    // map links each person id to its index id, so a hit on any person id removes
                    // that person's whole index id from the release list.
                    if (pids.contains(map.get(id))) {
                        pids.remove(map.get(id));
                    }
                });
            }
        }
        // 仍存在其他生效档案的自然人不释放证书
        return new ArrayList<>(pids);
    }

    /**
     * 获取当前档案生效的人员id列表
     * @param taxFileIds 当前档案id列表
     * @param personIds 人员id列表
     * @param numbers 档案编号列表
     * @param countryId 入参国家id
     */
    public static List<Long> getCurFileEffectPersonIds(List<Long> taxFileIds, List<Long> personIds, List<String> numbers, Long countryId) {
        // Finds tax files in region countryId with taxstatus "1" and status "C" that match one of
        // two branches. The first branch covers files belonging to these persons under a file
        // number not in numbers. The second covers files sharing one of these numbers under an id
        // not in taxFileIds.
        List<Long> resultList = null;
        // 查询自然人的有效的档案
        Date today = SITDateTimeUtils.getTodayDateWithoutTime();
        HRBaseServiceHelper fileService = new HRBaseServiceHelper("itc_taxfile");
        QFilter filter = new QFilter("person.id", "in", personIds);
        filter.and(new QFilter("number", "not in", numbers));
        filter.and(new QFilter("taxregion.id", "=", countryId));
        filter.and(new QFilter("taxstatus", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        QFilter qfilter = new QFilter("id", "not in", taxFileIds);
        qfilter.and(new QFilter("number", "in", numbers));
        qfilter.and(new QFilter("taxregion.id", "=", countryId));
        qfilter.and(new QFilter("taxstatus", "=", "1"));
        qfilter.and(new QFilter("status", "=", "C"));
        // filter.or(qfilter) merges both branches into one query: (person in ... and number not in
        // ...) or (id not in ... and number in ...).
        DynamicObject[] fileDys = fileService.query("id,person,person.id,iscurrentversion,bsed,datastatus", new QFilter[]{filter.or(qfilter)});
        if (ArrayUtils.isNotEmpty(fileDys)) {
            // A row counts as effective when it is the current version, or when it is not current
            // but has bsed after today and datastatus "0". For example, a non-current row with
            // bsed tomorrow and datastatus "0" keeps its person. The list may repeat a person id,
            // and it is null when the query finds nothing.
            resultList = Arrays.stream(fileDys).filter(dy -> {
                Boolean iscurrentversion = dy.getBoolean("iscurrentversion");
                Date bsed = dy.getDate("bsed");
                String datastatus = dy.getString("datastatus");
                return iscurrentversion || (!iscurrentversion && bsed.after(today) && datastatus.equals("0"));
            }).map(dy -> dy.getLong("person.id")).collect(Collectors.toList());
        }
        return resultList;
    }

    /**
     * Returns the same result as getApplyPids for these file ids.
     */
    public static List<Long> getApplyOrReleasePids (List<Long> taxFileIds, Long countryId) {
        return getApplyPids(taxFileIds);
    }


    /**
     * 申请证书
     *
     * @param taxFileIds 符合申请证书的档案id
     */
    public static void applyPersonCert(List<Long> taxFileIds) {

        LOGGER.info("TaxFileServiceHelper.applyPersonCert taxFileIds is {}", taxFileIds);
        // 获取申请证书自然人的id列表
        List<Long> pids = getApplyPids(taxFileIds);
        // Nothing is sent when no file of the fixed region maps to a person index id.
        if (CollectionUtils.isEmpty(pids)) {
            return;
        }
        LOGGER.info("TaxFileServiceHelper.applyPersonCert pids is {}", pids);
        // The app id comes from the app info stored for the fixed country id 1000001. updateCert
        // then receives the entity key "itc_taxfile" and the distinct index ids.
        Long countryId = 1000001L;
        DynamicObject appInfo = SITCertCommonHelper.queryAppInfoByCountryId(countryId);
        SITCertCommonHelper.updateCert(appInfo.getString("app.id"), "itc_taxfile", pids);
    }

    /**
     * 释放证书
     *
     * @param taxFileIds 释放证书的档案ID列表
     */
    public static void releasePersonCert(List<Long> taxFileIds) {

        LOGGER.info("TaxFileServiceHelper.releasePersonCert taxFileIds {}", taxFileIds);
        Long countryId = 1000001L;
        // Release goes through getReleasePids, so persons with another effective file in the same
        // region keep their certificate.
        List<Long> pids = getReleasePids(taxFileIds, countryId);
        if (CollectionUtils.isEmpty(pids)) {
            return;
        }
        LOGGER.info("TaxFileServiceHelper.releasePersonCert pids {}", pids);
        // 释放证书，获取当前中国国家信息。
        DynamicObject appInfo = SITCertCommonHelper.queryAppInfoByCountryId(countryId);
        SITCertCommonHelper.releaseCert(appInfo.getString("app.id"), "itc_taxfile", pids);
    }

    /**
     * 基于档案ID计算当前档案是否申请证书或者释放证书
     * @param taxFileIdList 档案ID列表
     */
    public static void calEffectingTaxFileCertByTaxFileId(List<Long> taxFileIdList) {
        // A null or empty list returns before any query.
        if (CollectionUtils.isEmpty(taxFileIdList)) {
            return;
        }

        // 停用的档案释放证书，其余档案申请证书
        HRBaseServiceHelper taxFileHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter filter = new QFilter("id", "in", taxFileIdList);
        DynamicObject[] dynamicObjects = taxFileHelper
            .query("id,taxstatus,number,employment,employment.boid,employment.sourcevid", new QFilter[]{filter});
        // If the ids match no file, the method ends without any certificate call.
        if (dynamicObjects == null || dynamicObjects.length <= 0) {
            return;
        }

        // 需要释放证书的档案
        List<Long> stopTaxIds = Lists.newArrayListWithCapacity(dynamicObjects.length);
        // 需要申请证书的档案
        List<Long> normalTaxIds = Lists.newArrayListWithCapacity(dynamicObjects.length);
        // Files with taxstatus "0" go to the release list; every other value goes to the apply
        // list.
        Arrays.stream(dynamicObjects).forEach(obj -> {
            if ("0".equals(obj.getString("taxstatus"))) {
                stopTaxIds.add(obj.getLong("id"));
            } else {
                normalTaxIds.add(obj.getLong("id"));
            }
        });
        // TX.required joins a surrounding transaction or opens one, so release and apply commit or
        // roll back together. After marking rollback, the exception is rethrown so callers still
        // see the failure.
        TXHandle tx = TX.required();
        try {

            LOGGER.info("TaxFileCertUpdateTask update cert,release cert fileids:{0} -  apply person cert fileids:{1} ",
                stopTaxIds, normalTaxIds);
            // Release runs before apply, and each call returns early on its own when its ids
            // resolve to no persons.
            releasePersonCert(stopTaxIds);
            applyPersonCert(normalTaxIds);
        } catch (Exception e) {
            LOGGER.error("TaxFileCertUpdateTask releaseOrApplyCert data fail", e);
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    /**
     * 基于涉税数据校验所引用自然人档案的证书
     * @param billList     列表
     * @param isExportAll  是否全量校验
     * @param selectIds    选中的数据id
     */
    public static Map<String, Object> verifyCertForTaxFileFromBasic(BillList billList, boolean isExportAll, List<Long> selectIds) {
        List<QFilter> basicFilters;
        // 是否全量导出校验证书参数封装
        if (isExportAll) {
            // For a full check, the list's current general filter is reused to select the tax data
            // basic rows, instead of the selected ids.
            FilterParameter para = billList.generalFilterParameter();
            basicFilters = para.getQFilters();
        } else {
            basicFilters = Lists.newArrayList(new QFilter("id", "in", selectIds));
        }
        // 查询被引用且未停用的自然人档案
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        DynamicObject[] basicQuery = serviceHelper.query("id,taxfile.id,taxfile.taxstatus", basicFilters.toArray(new QFilter[0]));
        // Only rows whose referenced file has a true taxstatus are kept. A file referenced by
        // several rows appears once per row, because the ids are collected into a list.
        List<Long> fileIds = Arrays.stream(basicQuery).filter(obj -> obj.getBoolean("taxfile.taxstatus"))
                .map(obj -> obj.getLong("taxfile.id")).collect(Collectors.toList());
        // null, not an empty map, signals that there was nothing to verify.
        if (CollectionUtils.isEmpty(fileIds)) {
            return null;
        }
        // 校验证书获取查询参数
        return verifyCertForTaxFile(fileIds);
    }

    /**
     * 校验已审核自然人档案的证书
     * @param selectIds 档案id
     */
    public static Map<String, Object> verifyCertForTaxFile(List<Long> selectIds) {
        QFilter fileFilter = new QFilter("id", "in", selectIds);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        DynamicObject[] dys = serviceHelper.query("id,person.personindexid,status", new QFilter[]{fileFilter});
        List<Long> releasePersonIndexIds = new ArrayList<>(dys.length);
        for (DynamicObject dy : dys) {
            // Only files in status "C" are verified; files in any other status are skipped.
            if ("C".equals(dy.getString("status"))) {
                releasePersonIndexIds.add(dy.getLong("person.personindexid"));
            }
        }
        if (CollectionUtils.isEmpty(releasePersonIndexIds)) {
            return null;
        }

        // 获取当前中国国家信息。
        DynamicObject appInfo = SITCertCommonHelper.queryAppInfoByCountryId(1000001L);
        // Without app info for the fixed country id, the method returns null instead of calling
        // verifyCert.
        if (appInfo == null){
            return null;
        }

        // 调用校验证书接口
        return SITCertCommonHelper.verifyCert(appInfo.getString("app.id"), "itc_taxfile", releasePersonIndexIds);

    }

    /**
     * 自然人基础信息必填校验功能
     * @param iitPerson 自然人信息
     * @param dataSource    补录来源
     * @return 未维护必填信息的提示，全部已维护时为空串
     */
    public static String validatePersonMustInput(DynamicObject iitPerson, String dataSource) {
        // Walks every property of the person's entity type, skipping taxcrdltype. It collects the
        // display name of each mandatory property whose value is null or an empty string, each
        // followed by the localized separator.
        StringBuilder fieldsName = new StringBuilder();
        String split = ResManager.loadKDString("、", "TaxFilePlugin_17", "sit-itc-formplugin");
        for (IDataEntityProperty property : iitPerson.getDataEntityType().getProperties()) {
            if ("taxcrdltype".equals(property.getName())) {
                continue;
            }
            if (isMustInput(property) && (iitPerson.get(property) == null || "".equals(iitPerson.get(property)))) {
                fieldsName.append(property.getDisplayName()).append(split);
            }
        }
        String failMsg = "";
        if (!Strings.isNullOrEmpty(fieldsName.toString())){
            int length = fieldsName.length();
            // Removes the separator left after the last name; for example "A、B、" becomes "A、B".
            fieldsName.delete(length - split.length(), length);
            // dataSource "0" gives the message saying the person cannot be selected, and "-1"
            // gives the plain missing-info message. Any other source returns an empty string even
            // when fields are missing.
            if (StringUtils.equals(dataSource, "0")) {
                failMsg = MessageFormat.format(ResManager.loadKDString("{0}（工号{1}）的人员信息“{2}”未维护，无法选中。", "TaxFileServiceHelper_9", "sit-itc-business", new Object[0]), iitPerson.getString("name"), iitPerson.getString("number"), fieldsName);
            } else if (StringUtils.equals(dataSource, "-1")) {
                failMsg = MessageFormat.format(ResManager.loadKDString("{0}（工号{1}）的人员信息“{2}”未维护。", "TaxFileServiceHelper_10", "sit-itc-business", new Object[0]), iitPerson.getString("name"), iitPerson.getString("number"), fieldsName);
            }
        }
        return failMsg;
    }

    /**
     * Only plain field and base-data properties can be mandatory here; every other property kind
     * counts as optional.
     */
    private static boolean isMustInput(IDataEntityProperty property) {
        if (property instanceof FieldProp) {
            return ((FieldProp) property).isMustInput();
        } else {
            return property instanceof BasedataProp && ((BasedataProp) property).isMustInput();
        }
    }

    /**
     * 清空附加信息方法
     * @param taxFileId 档案boid
     * @param entityName 附加信息表单
     * @param displayName 附加信息名称
     */
    public static BaseResult<?> deleteTaxFileSubInfo(Long taxFileId, String entityName, String displayName) {

        // For overseas-person info, clearing first loads the file by boid and checks its
        // nationality.
        if ("itc_overseasperson".equals(entityName)) {
            // 境外人员清空，国籍不符合时境外人员信息不可删除。
            HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxfile");
            QFilter taxFileFilter = new QFilter("boid", "=", taxFileId);
            DynamicObject taxFile = helper.queryOne("status,pernontsprop.nationality.id,pernontsprop.nationality.name"
                    , new QFilter[]{taxFileFilter});
            // A found file whose nationality id is not 1010 blocks the clear with a message naming
            // the nationality. If no file is found, the check is passed.
            if (null != taxFile && 1010L != taxFile.getLong("pernontsprop.nationality.id")) {
                return BaseResult.fail(ResManager.loadKDString("国籍（地区）是{0}，不能清空境外人员信息。"
                        , "TaxFileServiceHelper_21"
                        , "sit-itc-business"
                        ,taxFile.getString("pernontsprop.nationality.name")));
            }
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        QFilter filter = new QFilter("taxfile.boid", "=", taxFileId);
        // Rows already in status "E" are excluded, so a second clear finds nothing and reports
        // that the file may have been deleted.
        QFilter statusFilter = new QFilter("status", "!=", "E");
        DynamicObject[] dys = helper.query("boid,id,status,taxfile.pernontsprop.nationality", new QFilter[]{filter
                , statusFilter});
        if (null == dys || 0 == dys.length) {
            return BaseResult.fail(ResManager.loadKDString("当前档案信息可能被删除，请检查。"
                    , "TaxFileServiceHelper_22"
                    , "sit-itc-business"));
        }
        Set<Long> pIds = Arrays.stream(dys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // The status of the first row decides the path for all rows. "B" is refused, "C" first
        // checks task references, "A" rows are deleted physically, and anything else is marked
        // "E".
        String status = dys[0].getString("status");

        if ("B".equals(status)) {
            return BaseResult.fail(ResManager.loadKDString("已提交的数据不可删除。"
                    , "TaxFileServiceHelper_13"
                    , "sit-itc-business"));
        }
        DynamicObject[] taxDataBasics = new DynamicObject[]{};
        //如果在已审批状态下，判断引用申个税任务情况
        if ("C".equals(status)) {
            BaseResult<DynamicObject[]> result = getSubInfoUsedByTask(pIds, taxFileId, entityName, displayName);
            if (!result.isSuccess()) {
                return BaseResult.fail(result.getMessage());
            }
            taxDataBasics = result.getData();
        }
        // requiresNew runs the delete and the reference saves in their own transaction, committed
        // or rolled back independently of any outer one.
        TXHandle txHandle = TX.requiresNew();
        try {
            //暂存状态直接删除，其余状态逻辑删除并将引用标志置空
            if ("A".equals(status)) {
                // Draft rows are removed by id, so no tax data references are touched on this
                // path.
                helper.deleteByFilter(new QFilter[]{new QFilter("id", "in", pIds)});
            } else {
                //逻辑删除
                for (DynamicObject entry : dys) {
                    entry.set("status", "E");
                }
                // For the logical delete, rows are saved with status "E". In the same transaction,
                // the tax data rows whose reference getSubInfoUsedByTask zeroed are then saved.
                helper.save(dys);
                //如果需要判断引用情况
                if (null != taxDataBasics && taxDataBasics.length > 0) {
                    helper = new HRBaseServiceHelper("itc_taxdatabasic");
                    helper.save(taxDataBasics);
                }
            }
            return BaseResult.success(null);
        } catch (Exception e) {
            txHandle.markRollback();
            // Any failure rolls back this transaction and is rethrown as a business exception with
            // a localized delete-failed message.
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("删除失败，发生异常。", "TaxFileSubInfoList_0", "sit-itc-formplugin")));
        } finally {
            txHandle.close();
        }
    }

    private static BaseResult<DynamicObject[]> getSubInfoUsedByTask(Set<Long> pIds, Long taxFileId, String entityName, String displayName) {
        /*
         * 在已审批状态下，判断引用申个税任务情况.
         * 如果有引用，提示“（附加信息名称）已被个税任务引用，不能清空。”；
         * 如果没有引用，将引用标志置空。
         */
        QFilter filter = null;
        String propertyName = null;
        // Only four sub-info entities map to a reference field on the tax data basic entity. Any
        // other entity name fails with the may-have-been-deleted message.
        switch (entityName) {
            case "itc_investor":
                filter = new QFilter("investor", "in", pIds);
                propertyName = "investor";
                break;
            case "itc_overseasperson":
                filter = new QFilter("overseasperson", "in", pIds);
                propertyName = "overseasperson";
                break;
            case "itc_bankcard":
                filter = new QFilter("bankcard", "in", pIds);
                propertyName = "bankcard";
                break;
            case "itc_specialinfo":
                filter = new QFilter("specialinfo", "in", pIds);
                propertyName = "specialinfo";
                break;
            default:
                break;
        }

        if (null == filter) {
            return BaseResult.fail(ResManager.loadKDString("当前档案信息可能被删除，请检查。"
                    , "TaxFileServiceHelper_11"
                    , "sit-itc-business"));
        }

        // Only approved ("C") tax data rows are checked and changed.
        QFilter statusFilter = new QFilter("status", "=", "C");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdatabasic");
        DynamicObject[] taxDataBasics = helper.query("id,srcrefnum,declarestatus," + propertyName
                , new QFilter[]{filter, statusFilter});
        if (null == taxDataBasics || 0 == taxDataBasics.length) {
            return BaseResult.success(new DynamicObject[0]);
        }

        // Clearing is refused if any row has a source reference other than NO_REF or has already
        // been declared.
        if (checkCalStatus(taxDataBasics) || checkPersonDeclare(taxDataBasics)) {
            return BaseResult.fail(ResManager.loadKDString("{0}已被个税任务引用，不能清空。"
                    , "TaxFileServiceHelper_15"
                    , "sit-itc-business", new Object[]{displayName}));
        }
        for (DynamicObject taxDataBasic : taxDataBasics) {
            // The reference is set to 0 in memory only; the caller saves these rows inside its own
            // transaction.
            taxDataBasic.set(propertyName, 0L);
        }

        return BaseResult.success(taxDataBasics);
    }

    private static boolean checkCalStatus(DynamicObject[] taxDataBasics) {

        // Returns true as soon as one row's srcrefnum differs from the NO_REF code; a null
        // srcrefnum also counts as referenced.
        boolean result = false;
        for (DynamicObject dynamicObject : taxDataBasics) {
            // 只要存在引用，则跳出循环
            if (!SrcRefNumEnums.NO_REF.getCode().equals(dynamicObject.getString("srcrefnum"))) {
                result = true;
                break;
            }
        }

        return result;
    }

    private static boolean checkPersonDeclare(DynamicObject[] taxDataBasics) {
        // Returns true as soon as one row's declarestatus equals the YES code.
        boolean result = false;
        for (DynamicObject dynamicObject : taxDataBasics) {
            // 只要存在已申报，则跳出循环
            if (YesOrNoEnum.YES.getCode().equals(dynamicObject.getString("declarestatus"))) {
                result = true;
                break;
            }
        }

        return result;
    }

    public static Map<String, Map<String, DynamicObject>> getBaseDataMap(List<String> entities) {


        // For each entity name, loads all approved, enabled rows with one query and indexes them
        // by number. When rows share a number, the last one read is kept.
        Map<String, Map<String, DynamicObject>> baseDataMap = Maps.newHashMapWithExpectedSize(entities.size());
        for (String entity : entities) {

            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            QFilter filter = new QFilter("status", "=", "C");
            filter.and("enable", "=", "1");
            DynamicObject[] query = helper.query("id,number", new QFilter[]{filter});
            // computeIfAbsent reuses the inner map when an entity name repeats in the list, so the
            // rows of both passes are merged.
            Map<String, DynamicObject> objectMap = baseDataMap.computeIfAbsent(entity, k -> Maps.newHashMapWithExpectedSize(query.length));
            for (DynamicObject object : query) {

                objectMap.put(object.getString("number"), object);
            }
        }

        return baseDataMap;
    }

    /**
     * Runs the given selection and filters on the given helper and returns the rows as they come.
     */
    public static DynamicObject[] getDynamicObject(HRBaseServiceHelper serviceHelper, String selectProperties, QFilter[] filters) {
        return serviceHelper.query(selectProperties, filters);
    }

    public static DynamicObject getBaseDataById(String entity, Long pk, Map<String, Map<Long, DynamicObject>> baseDataMap) {

        // Lazy cache keyed by entity name: on a miss it loads approved, enabled rows by id into
        // baseDataMap, then returns the row for pk, or null. The caller's map is filled in place,
        // so it must be mutable.
        Map<Long, DynamicObject> entityMap = baseDataMap.get(entity);
        // An entity whose load returned no rows stays empty, so every later call for it queries
        // again.
        if (CollectionUtils.isEmpty(entityMap)) {

            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            QFilter filter = new QFilter("status", "=", "C");
            filter.and("enable", "=", "1");
            // 员工组只获取指定业务领域下的数据
            if (StringUtils.equals("hbss_empgroup", entity)) {
                    // For hbss_empgroup, rows are further limited to business field id 107030.
                    filter.and("bussinessfield.id", "=", 107030L);
            }
            // 银行卡表，只获取未删除的数据
            if (StringUtils.equals("hrpi_perbankcard", entity)) {
                // For hrpi_perbankcard, only rows with isdelete "0" are cached.
                filter.and("isdelete", "=", "0");
            }
            DynamicObject[] query = helper.query("id,number", new QFilter[]{filter});
            entityMap = baseDataMap.computeIfAbsent(entity, k -> Maps.newHashMapWithExpectedSize(query.length));
            for (DynamicObject object : query) {

                entityMap.put(object.getLong("id"), object);
            }
        }

        return entityMap.get(pk);
    }

    /**
     * 地区对应的信息
     */
    public static DynamicObject getAreaInfo(String entity, Long pk, Map<String, Map<Long, DynamicObject>> baseDataMap) {

        // Works as the same lazy by-id cache as getBaseDataById, without entity-specific filters.
        // It selects the division columns (country, level, parent, long number and names) so
        // callers can read hierarchy data from the cached row.
        Map<Long, DynamicObject> entityMap = baseDataMap.get(entity);
        if (CollectionUtils.isEmpty(entityMap)) {

            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            QFilter filter = new QFilter("status", "=", "C");
            filter.and("enable", "=", "1");
            DynamicObject[] query = helper.query("id,country.id,fullname,level,longnumber,masterid,name,number,parent.id", new QFilter[]{filter});
            entityMap = baseDataMap.computeIfAbsent(entity, k -> Maps.newHashMapWithExpectedSize(query.length));
            for (DynamicObject object : query) {

                entityMap.put(object.getLong("id"), object);
            }
        }

        return entityMap.get(pk);
    }
    /**
     * 将对象转换为日期并按 yyyy-MM-dd 格式化，转换失败时返回 null。
     * @param obj 日期对象
     * @return Date
     */
    public static Date convert(Object obj){


        // Converts obj with BaseDataConverter and normalizes the result to the yyyy-MM-dd pattern.
        // Any failure, a parse error or any other exception, yields null instead of propagating.
        Date empDate = null;

        try {
            empDate = SITDateTimeUtils.formatDateToDate(BaseDataConverter.convert(obj, Date.class),"yyyy-MM-dd");
        } catch (ParseException e) {
            empDate = null;
        } catch (Exception e1) {
            empDate = null;
        }

        return empDate;

    }

    /**
     * 根据工号查询任职经历，按工号分组。
     */
    public static Map<String,List<DynamicObject>> getEmpposorgrelByPersonNumber(Set<String> personNumbers) {
        // Public entry point that returns the same grouping as getExperiences.
        return getExperiences(personNumbers);
    }

    private static Map<String,List<DynamicObject>> getExperiences(Set<String> personNumber) {
        // 1.获取当前人员的任职经历信息
        DynamicObject[] personExperiencesFromDB;
        // Resolves the employee numbers to a filter through getQFilter, then fetches the
        // employment records through a remote hrpi service call that receives the fields, filter
        // and entity as arguments.
        try {
            String selectFields = "id,number,employee,person,businessstatus,islatestrecord,startdate,enddate,createtime";
            QFilter qFilter = getQFilter(personNumber);
            personExperiencesFromDB = (DynamicObject[]) SITMServiceUtils.invokeHRMPService("hrpi", "IHRPIPersonSyncService", "listFieldsFilterInfo", new Object[]{selectFields, qFilter, "hrpi_empposorgrel"});
        } catch (KDBizException exception) {
            // A business exception from the service is logged and rethrown with its own message.
            LOGGER.error(MessageFormat.format("axFileServiceHelper-getExperiences listFieldsFilterInfo exception:{0}", exception));
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        }

        // An empty result gives an empty map, never null.
        if (ArrayUtils.isEmpty(personExperiencesFromDB)) {
            return new HashMap<>(1);
        }

        // groupingBy builds one list per employee number, keeping the order in which the records
        // arrived.
        Map<String, List<DynamicObject>> personExperiencesMap = Arrays.stream(personExperiencesFromDB).collect(
                Collectors.groupingBy(personExperience -> personExperience.getString("employee.empnumber"))
        );
        return personExperiencesMap;
    }

    private static QFilter getQFilter(Set<String> personNumber) {
        // 非删除数据
        QFilter defaultFilter =  new QFilter("iscurrentversion", "=", Boolean.TRUE);
        defaultFilter.and(new QFilter("datastatus", "=", "1"));
        defaultFilter.and(new QFilter("islatestrecord","=", "1"));
        // An empty set adds an always-false clause, so the employee query returns nothing instead
        // of every employee.
        if (CollectionUtils.isEmpty(personNumber)) {
            defaultFilter.and(QFilter.of("1 != 1"));
        } else {
            defaultFilter.and(new QFilter("empnumber","in", personNumber));
        }
        HRBaseServiceHelper empHelper = new HRBaseServiceHelper("hrpi_employee");
        DynamicObject[] dys = empHelper.query("id,empnumber", new QFilter[]{defaultFilter});
        // With no matching employee, the always-false filter makes the later service call return
        // no records.
        if (ArrayUtils.isEmpty(dys)){
            return QFilter.of("1 != 1");
        }
        Set<Long> employeeIds = Arrays.stream(dys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        QFilter empFilter =  new QFilter("iscurrentversion", "=", Boolean.TRUE);
        empFilter.and(new QFilter("datastatus", "=", "1"));
        empFilter.and(new QFilter("isprimary", "=", "1"));
        empFilter.and(new QFilter("employee.id","in", employeeIds));
        return empFilter;
    }

    /**
     * 从任职经历中取出生效或最新的一条
     */
    public static DynamicObject getLastEmpPosorgrel(List<DynamicObject> empposorgrelDys) {

        // A null or empty list returns null.
        if (CollectionUtils.isEmpty(empposorgrelDys)) {
            return null;
        }

        // Picks one record. The first record with businessstatus "1" wins at once. Otherwise, if
        // any record has islatestrecord true, the one among them with the latest startdate is
        // chosen; failing that, the non-latest record with the latest startdate is chosen.
        // Example: A is not active and is latest with an earlier startdate, B is not active and
        // not latest with a later startdate; the result is A.
        DynamicObject resultDy = null;
        List<DynamicObject> lastDys = Lists.newArrayListWithExpectedSize(2);
        DynamicObject effectDy = null;
        for (DynamicObject empposorgrelDy : empposorgrelDys) {

            if ("1".equals(empposorgrelDy.getString("businessstatus"))) {
                resultDy = empposorgrelDy;
                effectDy = empposorgrelDy;
                break;
            } else {
                LOGGER.info("getLastEmpPosorgrel - islatestrecord: {}", empposorgrelDy.getString("islatestrecord"));
                if (empposorgrelDy.getBoolean("islatestrecord")) {
                    lastDys.add(empposorgrelDy);
                } else {
                    // after() is strict, so on equal startdates the record met first is kept.
                    if (null == resultDy || empposorgrelDy.getDate("startdate").after(resultDy.getDate("startdate"))) {
                        resultDy = empposorgrelDy;
                    }
                }
            }
        }

        // effectDy is set only when an active record broke the loop, so this branch runs only when
        // no record was active.
        if (lastDys.size() > 0 && null == effectDy) {
            LOGGER.info("getLastEmpPosorgrel - lastDys entered");
            DynamicObject lastDy = null;
            for (DynamicObject dy : lastDys) {

                if (null == lastDy || dy.getDate("startdate").after(lastDy.getDate("startdate"))) {

                    lastDy = dy;
                }
            }

            resultDy = lastDy;
        }

        if (resultDy != null) {
            LOGGER.info("getLastEmpPosorgrel - resultDy is {}", resultDy.getLong("id"));
        }
        return resultDy;
    }

    /**
     *  互斥判断
     * @param taxFileId  档案
     * @param entityName 表单名
     * @return MutexLockInfo
     */
    public static BaseResult<MutexLockInfo> muTextLock(Long taxFileId, String entityName) {
        // Finds the current-version sub-info row for the file's boid, excluding status "E", and
        // asks MutexServiceHelper for the lock info of that row's id under the "modify" operation.
        // If no row exists, it fails with "data is null".
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        QFilter filter = new QFilter("taxfile.boid", "=", taxFileId);
        QFilter statusFilter = new QFilter("status", "!=", "E");
        QFilter isCurrentVersionQFilter = new QFilter("iscurrentversion", "=",
                YesOrNoEnum.YES.getCode());
        DynamicObject dy = helper.queryOne("id", new QFilter[]{filter, statusFilter, isCurrentVersionQFilter});
        if (null == dy) {
            return BaseResult.fail("data is null");
        }
        return MutexServiceHelper.getMutexLockInfo(entityName, dy.getString("id"),
                "modify");
    }

    /**
     * Shows a tip only for a lock that has a user id and the "modify" operation key. The holder's
     * name is looked up so the tip can name them; an empty name falls back to a generic message.
     * Nothing is shown for a null lock or when no user info is found.
     */
    public static void showMutexNotification(IFormView view, MutexLockInfo lockInfo) {
        if (null == lockInfo) {
            return;
        }
        String userId = lockInfo.getUserId();
        String operateKey = lockInfo.getOpKey();
        if (SITStringUtils.isEmpty(userId) || !SITStringUtils.equals(operateKey, "modify")) {
            return;
        }
        // userId is parsed as a long, so it must be numeric.
        Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(userId));
        if (null == userInfo) {
            return;
        }
        String userName = (String) userInfo.get("name");
        if (!SITStringUtils.isEmpty(userName)) {
            view.showTipNotification(ResManager.loadKDString("{0}正在编辑该记录，当前无法进行修改。"
                , "TaxFileServiceHelper_18"
                , "sit-itc-business", new Object[]{userName}));
        } else {
            view.showTipNotification(
                ResManager.loadKDString("网络互斥检测出有人正在编辑该记录，当前无法进行修改。"
                    , "TaxFileServiceHelper_19"
                    , "sit-itc-business"));
        }
    }

    /**
     * 基于personId获取员工任职经历
     * @param personId 人员id
     */
    public static DynamicObject[] getExperiencesByPersonId(Long personId) {
        // 查询生效的主任职经历信息
        String entityName = "hrpi_empposorgrel";
        String selectFields = "id,person,startdate,createtime,businessstatus,islatestrecord,sourcevid";
        QFilter defaultFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        QFilter personFilter = new QFilter("person", "=", personId);
        QFilter primaryFilter = new QFilter("isprimary", "=", "1");
        // Returns the person's current, valid, primary employment records sorted by start date
        // descending, so element 0 has the latest startdate.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // 查询生效的任职经历
        return serviceHelper.query(selectFields, new QFilter[]{defaultFilter, personFilter, dataStatusFilter, primaryFilter}, "startdate desc");
    }

    /**
     * 基于自然人编号，查询自然人ID
     */
    public static Map<String,Long> getPersonIdOrPIDsByNumber (Set<String> params) {
        // Maps each current-version person's number to that person's id; the first row wins on
        // duplicates, and null is returned when nothing matches.
        Map<String,Long> map = null;
        HRBaseServiceHelper service = new HRBaseServiceHelper("hrpi_person");
        QFilter qFilter = new QFilter("number", "in", params);
        qFilter.and("iscurrentversion", "=", "1");
        DynamicObject[] dys = service.query("id,personindexid,number", new QFilter[]{qFilter});
        if (ArrayUtils.isNotEmpty(dys)) {
            map = Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getString("number"),
                    dy -> dy.getLong("id"), (k1, k2) -> k1));
        }
        return map;
    }
}
