/*
 * Creates, synchronizes and reads personal income tax files stored as itc_taxfile. saveTaxFile
 * turns flat input maps into new entities and saves them all in one save operation through
 * validateAndSave. synTaxFileData sorts nested input maps by effective date and splits them into
 * batches, so each person, tax region and tax unit key appears at most once per batch; each batch
 * is then validated, classified against the stored file and saved with save or saveafteraudit per
 * class. The read methods each supply a QFilter list to findTaxFilesBy, which queries the main
 * table, groups versions by boid and lets a TaxFileInfoService per property group add further
 * data. bizKey and bizKeyByInfo build the same person_taxregion_taxunit key, which links input
 * rows, loaded files and result rows.
 */
package kd.sit.itc.business.taxfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.api.ItcTaxFileService;
import kd.sit.itc.business.common.SitCommonServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.Supplier;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.enums.CredentialsTypeEnum;
import kd.sit.sitbp.common.enums.DataStatusEnum;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SitDateUtil;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @desc 个税档案服务实现
 **/
public class ItcTaxFileServiceImpl implements ItcTaxFileService {

    private static final Log LOGGER = LogFactory.getLog(ItcTaxFileServiceImpl.class);

    /**
     * Resource application name for the incomplete-parameter message that saveTaxFile and
     * synTaxFileData return when the data list is missing.
     */
    private static final String SIT_ITC_M_SERVICE = "sit-itc-mservice";

    /**
     * Key under which a caller-supplied temporary id is copied from the input map onto the entity
     * in packageData and back into every result row of validateAndSave, so rows without a saved id
     * can still be matched to their inputs.
     */
    public static final String TMP_ID = "tmpid";

    /**
     * Saves a list of flat tax file maps as new itc_taxfile entities. A missing data list returns
     * an error result; otherwise each map goes through packageData and all entities are saved
     * together by validateAndSave. The top-level success flag stays true and status stays 200
     * whatever the per-row outcome, because each row's outcome is the entry appended to the data
     * list in input order. An empty data list still reaches validateAndSave with no entities.
     */
    @Override
    public Map<String, Object> saveTaxFile(Map<String, Object> params) {
        String actionWay = MapUtils.getString(params, "ITCFILE_ACTIONWAY");
        String action = MapUtils.getString(params, "action");
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) params.get("data");
        if (dataList == null) {
            String msg = ResManager.loadKDString("参数不完整", "HSASService_03", SIT_ITC_M_SERVICE, new Object[0]);
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), msg, null);
        }
        Map<String, Object> result = new HashMap<>(8);
        int size = dataList.size();
        List<Map<String, Object>> resData = new ArrayList<>(size);
        result.put("data", resData);
        result.put("success", Boolean.TRUE);
        result.put("status", 200);
        List<DynamicObject> allData = new ArrayList<>(size);
        // Loads both base data types once before the loop, keyed by entity name and then by the id
        // as a string, so packageData resolves taxpayertype and emptype by map lookup instead of
        // one query per row.
        Map<String, Map<String, DynamicObject>> baseDataMap = TaxFileServiceHelper.getBaseDataMap(Lists.newArrayList("itc_taxpayertype", "itc_emptype"));
        for (Map<String, Object> map : dataList) {
            allData.add(packageData(map, baseDataMap));
        }
        // 业务校验并保存
        validateAndSave(resData, allData, actionWay, action);
        LOGGER.info("by jdoe saveTaxFile result = {}", result);
        return result;
    }

    /**
     * 同步个税档案：按人员、个税管理属地、纳税单位分批，校验后按已有档案状态分组执行保存操作。
     *
     * @param params 业务参数（data 为待同步数据列表）
     * @return 处理结果，data 中每条包含 sourceid、errorcode、errormsg、taxfileid、operationstatus（0 失败/1 成功）
     */
    @Override
    public Map<String, Object> synTaxFileData(Map<String, Object> params) {
        String actionWay = MapUtils.getString(params, "ITCFILE_ACTIONWAY");
        String action = MapUtils.getString(params, "action");
        // Only the exact value "1" makes opTaxFileEntity set its permission-skipping option
        // variables; any other value, or no value, leaves them unset.
        String skipPermCheck = MapUtils.getString(params, "skippermck");
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) params.get("data");
        if (dataList == null) {
            String msg = ResManager.loadKDString("参数不完整", "HSASService_03", SIT_ITC_M_SERVICE, new Object[0]);
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), msg, null);
        }
        Map<String, Object> result = new HashMap<>(8);
        // 批量返回结构
        List<Map<String, Object>> resData = new ArrayList<>(8);
        result.put("data", resData);
        result.put("success", Boolean.TRUE);
        result.put("status", 200);
        // The same map is handed to the base data lookups of every batch, so any entries those
        // lookups place in it persist from one batch to the next.
        Map<String, Map<Long, DynamicObject>> baseDataMap = Maps.newHashMapWithExpectedSize(8);
        // groupByUniqueKey sorts dataList in place and already writes failure rows for entries
        // whose key fields are missing, so those entries never reach businessDeal.
        Map<Integer, List<Map<String, Object>>> batchMap = groupByUniqueKey(dataList, resData); // 按生效日期排序后分批
        // Each batch is queried, validated and saved before the next begins, and businessDeal
        // reloads stored files per batch. A second record for the same key is therefore classified
        // against whatever the previous batch stored.
        for (Map.Entry<Integer, List<Map<String, Object>>> entry : batchMap.entrySet()) {
            businessDeal(baseDataMap, entry.getValue(), resData, action, actionWay, skipPermCheck);
        }
        LOGGER.info("by jdoe synTaxFileData result = {}", result);
        return result;
    }

    /**
     * Sorts dataList in place by bsed ascending and gives each entry a batch number equal to the
     * count of earlier entries with the same key, so no batch holds two entries for one person,
     * tax region and tax unit. For keys K1, K2, K1 in date order, batch 0 is [K1, K2] and batch 1
     * is [K1]. Entries failing validateTaxFileUniqueKey are recorded as failures in resData and
     * left out of every batch.
     */
    private Map<Integer, List<Map<String, Object>>> groupByUniqueKey(List<Map<String, Object>> dataList,
                                                                     List<Map<String, Object>> resData) {
        // 通过生效日期将数据排序
        dataList.sort((o1, o2) -> {
            // The comparator treats a null entry or a missing bsed as equal to anything, so such
            // entries are not placed by date; validateTaxFile later rejects a missing bsed.
            if (o1 == null || o2 == null || o1.get("bsed") == null || o2.get("bsed") == null) {
                return 0;
            }
            return ((Date) o1.get("bsed")).compareTo((Date) o2.get("bsed"));
        });
        // 同一唯一键的数据依次放入不同批次
        Map<Integer, List<Map<String, Object>>> batchDyMap = new HashMap<>(8);
        Map<String, Integer> batchRls = new HashMap<>(8);
        for (Map<String, Object> info : dataList) {
            // A null base data map limits the check to the presence of taxfile, employee,
            // taxregion and taxunit; validateTaxFile checks later whether the tax unit exists.
            String validateMsg = validateTaxFileUniqueKey(info, null);
            if (StringUtils.isNotEmpty(validateMsg)) {
                setResultMapValfail(info, validateMsg, resData);
                continue;
            }
            String uniqueKey = bizKeyByInfo(info);
            // The first occurrence of a key reads null, becomes -1 and is incremented to 0; each
            // further occurrence moves one batch higher.
            Integer batch = batchRls.get(uniqueKey);
            if (batch == null) {
                batch = -1;
            }
            batch++;
            batchRls.put(uniqueKey, batch);
            List<Map<String, Object>> dys = batchDyMap.get(batch);
            if (dys == null) {
                dys = new ArrayList<>(10);
            }
            dys.add(info);
            batchDyMap.put(batch, dys);
        }
        return batchDyMap;
    }

    /**
     * Processes one batch. It loads the batch's persons through the person service and their
     * current non-abandoned tax files keyed by business key, validates each row and classifies it
     * by the stored file's status. It then builds or updates entities per class and runs the
     * operations. Rows failing validation or classification get a failure entry in resData at
     * once; opTaxFileEntity writes the entries for the remaining rows.
     */
    private void businessDeal(Map<String, Map<Long, DynamicObject>> baseDataMap, List<Map<String, Object>> dataList,
                              List<Map<String, Object>> resData, String action, String actionWay, String skipPermCheck) {
        Map<String, List<Map<String, Object>>> groupMap = Maps.newHashMapWithExpectedSize(8);
        // groupByUniqueKey has already checked that taxfile and employee are present, so getMap
        // returns a map here; the cast requires employee to be a Long.
        List<Long> personIdList = dataList.stream().map(dataItem ->
                (Long) MapUtils.getMap(dataItem, "taxfile").get("employee"))
                .collect(Collectors.toList());
        Map<Long, DynamicObject> personMap = queryPersonInfo(personIdList);
        // Keyed by bizKey, so validateTaxFile, GroupByCondition and requireEntityInfo find the
        // stored file with the same person, tax region and tax unit as the input row.
        Map<String, DynamicObject> taxFileMap = queryTaxFileByPlist(personIdList);
        // Maps each accepted row's business key to its input map; because a batch holds each key
        // once, no entry is overwritten. The map is serialized into the operation options and used
        // afterwards to recover each row's sourceid.
        Map<String, Object> outerInfo = Maps.newHashMapWithExpectedSize(8);
        for (Map<String, Object> info : dataList) {
            // Validation must run before entities are built, because several validators replace
            // ids in the input with loaded objects that setInfo2TaxFile later copies.
            String validateMsg = validateData(info, personMap, baseDataMap, taxFileMap);
            if (StringUtils.isNotEmpty(validateMsg)) {
                setResultMapValfail(info, validateMsg, resData);
                continue;
            }
            // Only an existing file in status B yields a message here; in the other cases the row
            // is added to a group and the message is empty.
            String errorMsg = GroupByCondition(groupMap, taxFileMap, info);
            if (StringUtils.isNotEmpty(errorMsg)) {
                setResultMapValfail(info, errorMsg, resData);
                continue;
            }
            outerInfo.put(bizKeyByInfo(info), info);
        }
        // 处理调用操作
        Map<String, List<DynamicObject>> opMap = buildGroupData2Entity(groupMap, taxFileMap); // 根据分组进行批量赋值
        // 将人员编码置为查询到的人员编码
        opMap.forEach((key, value) -> value.forEach(taxFile -> {
            DynamicObject person = taxFile.getDynamicObject("person");
            if (Objects.nonNull(person)) {
                DynamicObject queryPerson = personMap.get(person.getLong("id"));
                if (Objects.nonNull(queryPerson)) {
                    person.set("number", queryPerson.get("number"));
                }
            }
        }));
        opTaxFileEntity(resData, opMap, action, actionWay, skipPermCheck, outerInfo);
    }

    // 记录校验失败结果
    private void setResultMapValfail(Map<String, Object> info, String errorMsg,
                                     List<Map<String, Object>> resData) {
        // Failure row for a row rejected before any operation runs: status "0", error code "1020"
        // and no tax file id, unlike the "1040" rows written when an operation fails.
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(8);
        resultMap.put("operationstatus", "0");
        resultMap.put("sourceid", MapUtils.getLong(info, "sourceid"));
        resultMap.put("errorcode", "1020");
        resultMap.put("errormsg", errorMsg);
        resultMap.put("taxfileid", null);
        resData.add(resultMap);
    }

    // 按操作分组批量执行
    private void opTaxFileEntity(List<Map<String, Object>> resData, Map<String, List<DynamicObject>> opMap,
                                 String action, String actionway, String skipPermCheck, Map<String, Object> outerInfo) {
        // 通过自定义变量传参
        String jsonString = SerializationUtils.toJsonString(outerInfo);
        // Runs one local operation per group in opMap and turns its outcome into one result row
        // per entity. A single option object carries the serialized outerInfo, source "SYNAPI",
        // action way and action for every call; only its status variable is rewritten before each
        // call. Entities are reported in the order of their group list, and errors are matched to
        // entities by data entity index.
        OperateOption option = OperateOption.create();
        option.setVariableValue("src", "SYNAPI");
        option.setVariableValue("outerInfo", jsonString);
        option.setVariableValue("ITCFILE_ACTIONWAY", actionway);
        option.setVariableValue("action", action);
        // The three permission variables are set only when the caller passed "1"; otherwise the
        // operations run without them.
        if ("1".equals(skipPermCheck)) {
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("skipCheckDataPermission", "true");
            option.setVariableValue("skipCheckSpecialDataPermission", "true");
        }
        opMap.forEach((key, val) -> {
            // Only the group of already audited files runs saveafteraudit; saveAndCOp and savaOp
            // both run save.
            String dataOp = StringUtils.equals(key, "saveAfterAuditOp") ? "saveafteraudit" : "save";
            // savaOp runs with an empty status variable, while saveAndCOp and saveAfterAuditOp run
            // with status "C". Because the same option object is reused, this assignment has to
            // happen before each invocation.
            if (StringUtils.equals(key, "savaOp")) { // 不需提交的新增或修改
                option.setVariableValue("status", "");
            } else { // 当是C流程时，
                option.setVariableValue("status", "C");
            }
            LOGGER.info("Trace By Jordan opTaxFileEntity: {} - {}", key, dataOp);
            OperationServiceImpl opImpl = new OperationServiceImpl();
            // The whole group is passed as one array, so the data entity index of each error
            // refers to the position in val.
            OperationResult opRes = opImpl.localInvokeOperation(dataOp, val.toArray(new DynamicObject[0]), option);
            List<IOperateInfo> errorOrValidateInfo = opRes.getAllErrorOrValidateInfo();
            if (CollectionUtils.isEmpty(errorOrValidateInfo)) { // 没有异常，全部记为成功
                for (DynamicObject obj : val) {
                    setResultMapValByResult(obj, outerInfo, resData, "", "1");
                }
            } else { // 有异常
                // Keeps one message per entity index; when an entity has several errors, put keeps
                // the last one read, whereas validateAndSave joins them.
                Map<Integer, String> errorMap = Maps.newHashMapWithExpectedSize(errorOrValidateInfo.size()); // 按数据下标分类
                for (IOperateInfo info : errorOrValidateInfo) {
                    // The cast requires every entry from getAllErrorOrValidateInfo to be an
                    // OperateErrorInfo.
                    OperateErrorInfo errorInfo = (OperateErrorInfo) info;
                    int ri = errorInfo.getDataEntityIndex();
                    errorMap.put(ri, errorInfo.getMessage());
                }
                // With three entities and one error at index 1, entities 0 and 2 get status "1"
                // and entity 1 gets status "0" with that message.
                for (int index = 0; index < val.size(); index++) {
                    DynamicObject taxFileInfo = val.get(index);
                    String message = errorMap.get(index);
                    // 异常处理
                    if (StringUtils.isNotEmpty(message)) {
                        setResultMapValByResult(taxFileInfo, outerInfo, resData, message, "0");
                    } else {
                        setResultMapValByResult(taxFileInfo, outerInfo, resData, "", "1");
                    }

                }
            }
        });
    }

    /**
     * Builds a result row from an operated entity, where resultParams[0] is the message and
     * resultParams[1] the status. The sourceid is found by rebuilding the business key from the
     * entity's person, tax region and tax unit and looking it up in outerInfos. It is therefore
     * present only when those ids stringify exactly as the input values did.
     */
    private void setResultMapValByResult(DynamicObject taxFileInfo, Map<String, Object> outerInfos,
                                         List<Map<String, Object>> resData, String... resultParams) {
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(8);
        Map<String, Object> outerinfo = MapUtils.getMap(outerInfos, bizKey(taxFileInfo));
        resultMap.put("operationstatus", resultParams[1]);
        resultMap.put("sourceid", MapUtils.getLong(outerinfo, "sourceid"));
        // Error code "1040" marks rows that failed inside the operation; successful rows get an
        // empty code.
        resultMap.put("errorcode", StringUtils.equals(resultParams[1], "0") ? "1040" : "");
        resultMap.put("errormsg", resultParams[0]);
        // taxfileid is whatever id the entity holds after the operation.
        resultMap.put("taxfileid", taxFileInfo.get("id"));
        resData.add(resultMap);
    }


    /**
     * For each group, takes the stored entity or a new one, copies the input into it and files it
     * under the operation key for that group. An empty groupMap returns an empty opMap, and
     * opTaxFileEntity then invokes nothing.
     */
    private Map<String, List<DynamicObject>> buildGroupData2Entity(Map<String, List<Map<String, Object>>> groupMap,
                                                                   Map<String, DynamicObject> taxFileMap) {
        Map<String, List<DynamicObject>> opMap = Maps.newHashMapWithExpectedSize(3);
        if (CollectionUtils.isEmpty(groupMap)) { // 没有待处理的分组，直接返回
            return opMap;
        }
        groupMap.forEach((key, value) -> value.forEach(info -> {
            DynamicObject taxFile = requireEntityInfo(key, info, taxFileMap);
            setInfo2TaxFile(info, taxFile);
            setTaxFile2OpMap(taxFile, opMap, key);
        }));
        return opMap;
    }

    /**
     * Copies the taxfile and employment sections of one input row onto the entity.
     * validateEmployment has already guaranteed a non-empty employment section and replaced
     * emptype with its loaded object. That is why emptype is set directly while taxpayertype goes
     * through setDynamicObj.
     */
    private void setInfo2TaxFile(Map<String, Object> info, DynamicObject taxFile) {
        Map<String, Object> taxFileinfo = MapUtils.getMap(info, "taxfile");
        Map<String, Object> employment = MapUtils.getMap(info, "employment");
        // 只有明确传入C时才设置状态
        String status = MapUtils.getString(taxFileinfo, "status");
        // Any status ending in "C" or "c" is written; otherwise the entity keeps its current
        // status, which is the stored one for an update or the default of a new empty object.
        if (StringUtils.endsWithIgnoreCase(status, "C")) {
            taxFile.set("status", status);
        }
        taxFile.set("person", SitCommonServiceHelper.setDynamicObj(taxFile, taxFileinfo, "employee", "hrpi_person"));
        taxFile.set("org", SitCommonServiceHelper.setDynamicObj(taxFile, taxFileinfo, "org", "bos_org"));
        taxFile.set("taxunit", SitCommonServiceHelper.setDynamicObj(taxFile, taxFileinfo, "taxunit", "hbss_taxunit"));
        taxFile.set("taxregion", SitCommonServiceHelper.setDynamicObj(taxFile, taxFileinfo, "taxregion", "bd_country"));
        taxFile.set("empgroup", SitCommonServiceHelper.setDynamicObj(taxFile, taxFileinfo, "empgroup", "hbss_empgroup"));
        taxFile.set("taxstatus", MapUtils.getString(taxFileinfo, "taxstatus"));
        String number = MapUtils.getString(taxFileinfo, "number");
        // The input number is used only when the entity has no number yet, so a stored file's
        // number is never replaced.
        if (StringUtils.isNotEmpty(number) && StringUtils.isEmpty(taxFile.getString("number"))) {
            taxFile.set("number", number);
        }
        taxFile.set("bsed", MapUtils.getObject(taxFileinfo, "bsed"));
        // The end date is cleared on every write, for new and existing entities alike.
        taxFile.set("bsled", null);
        taxFile.set("isescrowstaff", MapUtils.getString(taxFileinfo, "isescrowstaff"));
        taxFile.set("taxpayertypetmp", SitCommonServiceHelper.setDynamicObj(taxFile, employment, "taxpayertype", "itc_taxpayertype"));
        taxFile.set("emptypetmp", employment.get("emptype"));
        taxFile.set("empdatetmp", MapUtils.getObject(employment, "empdate"));
        taxFile.set("empsituationtmp", MapUtils.getString(employment, "empsituation"));
        taxFile.set("isdeductexpstmp", MapUtils.getString(employment, "isdeductexps"));
    }

    /**
     * Maps group names to operation keys. auditedTaxFile goes to saveAfterAuditOp, addAndCTaxFile
     * and updateAndCTaxFile go to saveAndCOp, and every other group, for example addTaxFile or
     * updateTaxFile, goes to savaOp. Lists are created on first use, so opMap holds only keys that
     * have entities.
     */
    private void setTaxFile2OpMap(DynamicObject taxFile, Map<String, List<DynamicObject>> opMap, String groupType) {
        List<DynamicObject> taxFileList = null;
        if (StringUtils.equals(groupType, "auditedTaxFile")) {
            taxFileList = opMap.computeIfAbsent("saveAfterAuditOp", key -> Lists.newArrayListWithCapacity(8));  // 已审核档案，走审核后保存
        } else if (StringUtils.equals(groupType, "addAndCTaxFile") || StringUtils.equals(groupType, "updateAndCTaxFile")) {
            taxFileList = opMap.computeIfAbsent("saveAndCOp", key -> Lists.newArrayListWithCapacity(8));  // 新增或修改并置为C
        } else {
            // 所有明确不需要提交的 业务都应该执行保存操作
            taxFileList = opMap.computeIfAbsent("savaOp", key -> Lists.newArrayListWithCapacity(8));
        }
        taxFileList.add(taxFile);
    }

    /**
     * For the three update groups, returns the stored file loaded by queryTaxFileByPlist, so
     * setInfo2TaxFile changes that loaded instance; addTaxFile and addAndCTaxFile get a new empty
     * itc_taxfile object.
     */
    private DynamicObject requireEntityInfo(String groupType, Map<String, Object> info, Map<String, DynamicObject> taxFileMap) {
        if (StringUtils.equals(groupType, "auditedTaxFile") || StringUtils.equals(groupType, "updateTaxFile") || StringUtils.equals(groupType, "updateAndCTaxFile")) {
            return taxFileMap.get(bizKeyByInfo(info));
        }
        HRBaseServiceHelper taxFileServiceHelper = new HRBaseServiceHelper("itc_taxfile");
        return taxFileServiceHelper.generateEmptyDynamicObject(); // 新增档案的
    }

    /**
     * Loads the current version of every non-abandoned file for the given persons and keys each by
     * bizKey. If two loaded files produce the same key, the one read later replaces the earlier
     * one in the map.
     */
    private Map<String, DynamicObject> queryTaxFileByPlist(List<Long> personIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter personFilter = new QFilter("person.id", "in", personIdList);
        QFilter defaultFilter = new QFilter("iscurrentversion", "=", "1");
        defaultFilter.and(new QFilter("status", "!=", "E"));
        DynamicObject[] existTaxFiles = serviceHelper.loadDynamicObjectArray("itc_taxfile", new QFilter[]{personFilter, defaultFilter});
        Map<String, DynamicObject> existsBizKeyMap = Maps.newHashMapWithExpectedSize(existTaxFiles.length);
        Arrays.stream(existTaxFiles).forEach(obj -> existsBizKeyMap.put(bizKey(obj), obj));
        return existsBizKeyMap;
    }

    /**
     * Formats the person, tax region and tax unit ids as one key; ids 101, 7 and 55 give
     * "101_7_55".
     */
    private String bizKey(DynamicObject obj) {
        return String.format("%s_%s_%s", obj.getString("person.id"), obj.getString("taxregion.id"), obj.getString("taxunit.id"));
    }

    /**
     * Builds the same key format from the input's employee, taxregion and taxunit values, so input
     * 101, 7 and 55 also gives "101_7_55" and matches the stored file's key. A missing value
     * appears as "null" in the key.
     */
    private String bizKeyByInfo(Map<String, Object> info) {
        Map<String, Object> taxfile = MapUtils.getMap(info, "taxfile");
        return String.format("%s_%s_%s", MapUtils.getString(taxfile, "employee"),
                MapUtils.getString(taxfile, "taxregion"), MapUtils.getString(taxfile, "taxunit"));
    }

    /**
     * Fetches persons through the IitPersonService findByIdList call with a null second argument
     * and indexes them by id; Collectors.toMap throws IllegalStateException if the returned list
     * holds one id twice.
     */
    private Map<Long, DynamicObject> queryPersonInfo(List<Long> personIdList) {
        List<DynamicObject> personList = (List<DynamicObject>) SITMServiceUtils
                .invokeSITService("iit", "IitPersonService",
                        "findByIdList", new Object[]{personIdList, null});
        Map<Long, DynamicObject> personMap = personList.stream().collect(Collectors.toMap(person ->
                        person.getLong("id"),
                person -> person));
        return personMap;
    }

    /**
     * Classifies one row by the stored file for its key and the incoming status. With no stored
     * file, "C" goes to addAndCTaxFile and anything else to addTaxFile. A stored A with incoming
     * "C" goes to updateAndCTaxFile, a stored B fails, a stored C goes to auditedTaxFile and any
     * other stored A goes to updateTaxFile. The stored-A-with-incoming-C check must stay ahead of
     * the plain stored-A check, since both match a stored A. Any other stored status returns an
     * empty string without adding the row to a group.
     */
    private String GroupByCondition(Map<String, List<Map<String, Object>>> groupMap,
                                    Map<String, DynamicObject> taxFileMap, Map<String, Object> info) {
        DynamicObject taxFile = taxFileMap.get(bizKeyByInfo(info));
        String status = MapUtils.getString(MapUtils.getMap(info, "taxfile"), "status");
        // 1、没有查到个税档案并且传入状态为C
        if (Objects.isNull(taxFile)
                && StringUtils.isNotEmpty(status) && StringUtils.equals(status, "C")) {
            setInfo2GroupMap(groupMap, info, "addAndCTaxFile");
            return "";
        }
        // 2、没查到 是新增
        if (Objects.isNull(taxFile)) {
            setInfo2GroupMap(groupMap, info, "addTaxFile");
            return "";
        }
        // 3、查到个税档案状态为A并且传入状态为C
        else if (StringUtils.equals(taxFile.getString("status"), "A")
                && StringUtils.isNotEmpty(status) && StringUtils.equals(status, "C")) {
            setInfo2GroupMap(groupMap, info, "updateAndCTaxFile");
            return "";
        }
        // 4、查到个税档案之前状态是B
        else if (StringUtils.equals(taxFile.getString("status"), "B")) {
            return ResManager.loadKDString("个税档案状态为已提交,操作失败。", "ItcTaxFileServiceImpl_30", "sit-itc-business",
                    new Object[0]);
        }
        // 5、查到个税档案之前状态是C
        else if (StringUtils.equals(taxFile.getString("status"), "C")) {
            setInfo2GroupMap(groupMap, info, "auditedTaxFile");
            return "";
        }
        // 6、查到个税档案之前状态是A
        else if (StringUtils.equals(taxFile.getString("status"), "A")) {
            setInfo2GroupMap(groupMap, info, "updateTaxFile");
            return "";
        }
        return "";
    }

    // 设置到列表中
    private void setInfo2GroupMap(Map<String, List<Map<String, Object>>> groupMap,
                                  Map<String, Object> info, String keyStr) {
        List<Map<String, Object>> taxFile = groupMap.get(keyStr);
        if (Objects.isNull(taxFile)) {
            taxFile = new ArrayList<>();
            groupMap.put(keyStr, taxFile);
        }
        taxFile.add(info);
    }

    /**
     * Runs the section validators in a fixed order and returns the first non-empty message.
     * Besides checking, validateTaxcontact, validateEmployment and validateOverseasperson replace
     * ids in the input with loaded objects, and setInfo2TaxFile and the save operation later see
     * those replaced values.
     */
    private String validateData(Map<String, Object> info, Map<Long, DynamicObject> personMap,
                                Map<String, Map<Long, DynamicObject>> baseDataMap, Map<String, DynamicObject> taxFileMap) {
        String validateMsg = validateTaxFile(info, personMap, baseDataMap, taxFileMap);
        if (StringUtils.isNotEmpty(validateMsg)) {
            return validateMsg;
        }
        validateMsg = validateTaxcontact(info, baseDataMap);
        if (StringUtils.isNotEmpty(validateMsg)) {
            return validateMsg;
        }
        validateMsg = validateEmployment(info, personMap, baseDataMap);
        if (StringUtils.isNotEmpty(validateMsg)) {
            return validateMsg;
        }
        validateMsg = validateOverseasperson(info, personMap, baseDataMap);
        if (StringUtils.isNotEmpty(validateMsg)) {
            return validateMsg;
        }
        validateMsg = validateInvestor(info);
        if (StringUtils.isNotEmpty(validateMsg)) {
            return validateMsg;
        }
        validateMsg = validateBankcard(info, baseDataMap);
        if (StringUtils.isNotEmpty(validateMsg)) {
            return validateMsg;
        }
        validateMsg = validateSpecialinfo(info);
        return validateMsg;
    }

    /**
     * The specialinfo section is optional; when disability or martyrsfamily is "1", the matching
     * certificate number must be non-empty.
     */
    private String validateSpecialinfo(Map<String, Object> info) {
        Map<String, Object> specialinfo = MapUtils.getMap(info, "specialinfo");
        if (CollectionUtils.isEmpty(specialinfo)) {
            return "";
        }
        String disability = MapUtils.getString(specialinfo, "disability");
        if (StringUtils.isNotEmpty(disability)
                && StringUtils.equals(disability, "1")
                && StringUtils.isEmpty(MapUtils.getString(specialinfo, "disabilitynum"))) {
            return ResManager.loadKDString("残疾选择为是 , 参数 残疾证号（disabilitynum）不能为空。",
                    "ItcTaxFileServiceImpl_28", "sit-itc-business", new Object[0]);
        }
        String martyrsfamily = MapUtils.getString(specialinfo, "martyrsfamily");
        if (StringUtils.isNotEmpty(martyrsfamily)
                && StringUtils.equals(martyrsfamily, "1")
                && StringUtils.isEmpty(MapUtils.getString(specialinfo, "martyrsfamilynum"))) {
            return ResManager.loadKDString("烈属选择为是 , 参数 烈属证号（martyrsfamilynum）不能为空。",
                    "ItcTaxFileServiceImpl_29", "sit-itc-business", new Object[0]);
        }
        return "";
    }

    /**
     * The bankcard section is optional; when present it needs a username and a perbankcard id that
     * resolves through TaxFileServiceHelper in hrpi_perbankcard.
     */
    private String validateBankcard(Map<String, Object> info, Map<String, Map<Long, DynamicObject>> baseDataMap) {
        Map<String, Object> bankcard = MapUtils.getMap(info, "bankcard");
        if (CollectionUtils.isEmpty(bankcard)) {
            return "";
        }
        if (StringUtils.isEmpty(MapUtils.getString(bankcard, "username"))) {
            return ResManager.loadKDString("参数 开户人（username）为空。", "ItcTaxFileServiceImpl_37", "sit-itc-business", new Object[0]);
        }
        Long perbankcard = MapUtils.getLong(bankcard, "perbankcard");
        if (Objects.isNull(perbankcard)) {
            return ResManager.loadKDString("参数 开户银行（perbankcard）为空。", "ItcTaxFileServiceImpl_38", "sit-itc-business", new Object[0]);
        } else {
            DynamicObject perbankcardObj = TaxFileServiceHelper.getBaseDataById("hrpi_perbankcard", perbankcard, baseDataMap);
            if (Objects.isNull(perbankcardObj)) {
                return ResManager.loadKDString("参数 开户银行（perbankcard）不存在或不是有效状态。", "ItcTaxFileServiceImpl_36", "sit-itc-business", new Object[0]);
            }
        }
        return "";
    }

    /**
     * The investor section is optional; when present, investtotal and investratio must both be
     * non-null, and their values are not range-checked.
     */
    private String validateInvestor(Map<String, Object> info) {
        Map<String, Object> investor = MapUtils.getMap(info, "investor");
        if (CollectionUtils.isEmpty(investor)) {
            return "";
        }
        if (Objects.isNull(investor.get("investtotal"))) {
            return ResManager.loadKDString("参数 个人投资总额（investtotal）为空。", "ItcTaxFileServiceImpl_39", "sit-itc-business", new Object[0]);
        }
        if (Objects.isNull(investor.get("investratio"))) {
            return ResManager.loadKDString("参数 个人投资比例（investratio）为空。", "ItcTaxFileServiceImpl_40", "sit-itc-business", new Object[0]);
        }
        return "";
    }

    /**
     * The overseasperson section may be missing when the person's credential type satisfies
     * CredentialsTypeEnum.isId1010 or the incoming status is not "C"; a status "C" row with
     * another credential type and no section fails. When the section is present, taxreason,
     * birthplace and firstentrydate are required, and otheridtype is required whenever
     * otheridnumber is given. The three address ids are then replaced with area objects.
     */
    private String validateOverseasperson(Map<String, Object> info, Map<Long, DynamicObject> personMap, Map<String, Map<Long, DynamicObject>> baseDataMap) {
        String status = MapUtils.getString(MapUtils.getMap(info, "taxfile"), "status");
        // validatePersonByTaxFile has already run inside validateTaxFile, so the person is found
        // in personMap here.
        DynamicObject person = getPersonByTaxFile(info, personMap);
        Map<String, Object> overseasperson = MapUtils.getMap(info, "overseasperson");
        if (CollectionUtils.isEmpty(overseasperson) && CredentialsTypeEnum.isId1010(person.getLong("credentialstype.id"))) {
            return "";
        }
        if (CollectionUtils.isEmpty(overseasperson) && !StringUtils.equals(status, "C")) {
            return "";
        }
        if (CollectionUtils.isEmpty(overseasperson)) {
            return ResManager.loadKDString("参数 境外人员信息（overseasperson） 为空。", "ItcTaxFileServiceImpl_41", "sit-itc-business", new Object[0]);
        }
        if (Objects.isNull(overseasperson.get("taxreason"))) {
            return ResManager.loadKDString("参数 涉税事由（taxreason）为空。", "ItcTaxFileServiceImpl_42", "sit-itc-business", new Object[0]);
        }
        if (Objects.isNull(overseasperson.get("otheridtype"))
                && StringUtils.isNotEmpty(MapUtils.getString(overseasperson, "otheridnumber"))) {
            return ResManager.loadKDString("其他证件号码（otheridnumber）不为空时，参数 其他证件类型（otheridtype）不允许为空。", "ItcTaxFileServiceImpl_43", "sit-itc-business", new Object[0]);
        }
        if (Objects.isNull(overseasperson.get("birthplace"))) {
            return ResManager.loadKDString("参数 出生地（税局）（birthplace）为空。", "ItcTaxFileServiceImpl_44", "sit-itc-business", new Object[0]);
        }
        if (Objects.isNull(overseasperson.get("firstentrydate"))) {
            return ResManager.loadKDString("参数 首次入境日期（firstentrydate）为空。", "ItcTaxFileServiceImpl_45", "sit-itc-business", new Object[0]);
        }
        setAreaInfoToInfo(overseasperson, baseDataMap, "address");
        setAreaInfoToInfo(overseasperson, baseDataMap, "addresscity");
        setAreaInfoToInfo(overseasperson, baseDataMap, "addresscounty");
        return "";
    }

    /**
     * The employment section is required. Both taxpayertype and emptype are cast to Long and must
     * resolve through TaxFileServiceHelper. Only emptype is replaced in the input by its loaded
     * object, which setInfo2TaxFile then sets directly.
     */
    private String validateEmployment(Map<String, Object> info, Map<Long, DynamicObject> personMap, Map<String, Map<Long, DynamicObject>> baseDataMap) {
        Map<String, Object> employment = MapUtils.getMap(info, "employment");
        if (CollectionUtils.isEmpty(employment)) {
            return ResManager.loadKDString("参数 任职受雇从业信息（employment） 为空。",
                    "ItcTaxFileServiceImpl_46", "sit-itc-business", new Object[0]);
        }
        Long taxpayertype = (Long) employment.get("taxpayertype");
        if (Objects.isNull(taxpayertype)) {
            return ResManager.loadKDString("参数 纳税人类型（taxpayertype）为空。", "ItcTaxFileServiceImpl_47", "sit-itc-business", new Object[0]);
        } else {
            DynamicObject taxpayertypeObj = TaxFileServiceHelper.getBaseDataById("itc_taxpayertype", taxpayertype, baseDataMap);
            if (Objects.isNull(taxpayertypeObj)) {
                return ResManager.loadKDString("参数 纳税人类型（taxpayertype）不存在或不是有效状态。", "ItcTaxFileServiceImpl_48", "sit-itc-business", new Object[0]);
            }
        }
        Long emptype = (Long) employment.get("emptype");
        if (Objects.isNull(emptype)) {
            return ResManager.loadKDString("参数 任职受雇从业类型（emptype）为空。", "ItcTaxFileServiceImpl_49", "sit-itc-business", new Object[0]);
        } else {
            DynamicObject emptypeObj = TaxFileServiceHelper.getBaseDataById("itc_emptype", emptype, baseDataMap);
            if (Objects.isNull(emptypeObj)) {
                return ResManager.loadKDString("参数 任职受雇从业类型（emptype）不存在或不是有效状态。", "ItcTaxFileServiceImpl_50", "sit-itc-business", new Object[0]);
            } else {
                employment.put("emptype", emptypeObj);
            }
        }
        return "";
    }

    private DynamicObject getPersonByTaxFile(Map<String, Object> info, Map<Long, DynamicObject> personMap) {
        Map<String, Object> taxfile = MapUtils.getMap(info, "taxfile");
        return personMap.get(MapUtils.getLong(taxfile, "employee"));
    }


    /**
     * Fails when the employee id is not among the persons the person service returned for this
     * batch.
     */
    private String validatePersonByTaxFile(Map<String, Object> info, Map<Long, DynamicObject> personMap) {
        Map<String, Object> taxfile = MapUtils.getMap(info, "taxfile");
        DynamicObject person = personMap.get(MapUtils.getLong(taxfile, "employee"));
        if (Objects.isNull(person)) {
            return ResManager.loadKDString("参数 企业人（emptype）在系统中不存在匹配的人员。",
                    "ItcTaxFileServiceImpl_13", "sit-itc-business", new Object[0]);
        }
        return "";
    }

    /**
     * The taxcontact section and its taxpayernum are required; the six residence area ids are then
     * replaced with area objects where they resolve.
     */
    private String validateTaxcontact(Map<String, Object> info, Map<String, Map<Long, DynamicObject>> baseDataMap) {
        Map<String, Object> taxContact = MapUtils.getMap(info, "taxcontact");
        if (CollectionUtils.isEmpty(taxContact)) {
            return ResManager.loadKDString("参数 联系信息对象（taxcontact） 为空。",
                    "ItcTaxFileServiceImpl_8", "sit-itc-business", new Object[0]);
        }
        if (StringUtils.isEmpty(MapUtils.getString(taxContact, "taxpayernum"))) {
            return ResManager.loadKDString("参数 纳税人识别号（taxpayernum）为空。",
                    "ItcTaxFileServiceImpl_9", "sit-itc-business", new Object[0]);
        }
        setAreaInfoToInfo(taxContact, baseDataMap, "regpermres");
        setAreaInfoToInfo(taxContact, baseDataMap, "regpermrescity");
        setAreaInfoToInfo(taxContact, baseDataMap, "regpermrescounty");
        setAreaInfoToInfo(taxContact, baseDataMap, "habitres");
        setAreaInfoToInfo(taxContact, baseDataMap, "habitrescity");
        setAreaInfoToInfo(taxContact, baseDataMap, "habitrescounty");
        return "";
    }

    /**
     * A missing id, or an id that does not resolve in bd_admindivision, leaves the original value
     * untouched and produces no error; only a resolved id is replaced by its object.
     */
    private void setAreaInfoToInfo(Map<String, Object> subInfo, Map<String, Map<Long, DynamicObject>> baseDataMap, String propertyName) {
        Long areaPk = MapUtils.getLong(subInfo, propertyName);
        if (Objects.isNull(areaPk)) {
            return;
        }
        DynamicObject areaObj = TaxFileServiceHelper.getAreaInfo("bd_admindivision", areaPk, baseDataMap);
        if (Objects.isNull(areaObj)) {
            return;
        }
        subInfo.put(propertyName, areaObj);
    }

    /**
     * Checks that the taxfile section holds employee, taxregion and taxunit, the fields of the
     * business key. With a null baseDataMap, as passed by groupByUniqueKey, it stops after these
     * presence checks. With a map, as passed by validateTaxFile, the tax unit must also resolve in
     * hbss_taxunit.
     */
    private String validateTaxFileUniqueKey(Map<String, Object> info, Map<String, Map<Long, DynamicObject>> baseDataMap) {
        Map<String, Object> taxFile = MapUtils.getMap(info, "taxfile");
        if (CollectionUtils.isEmpty(taxFile)) {
            return ResManager.loadKDString("参数 个税档案基本信息（taxfile） 为空。",
                    "ItcTaxFileServiceImpl_51", "sit-itc-business", new Object[0]);
        }
        if (Objects.isNull(taxFile.get("employee"))) {
            return ResManager.loadKDString("参数 企业人（employee） 为空。",
                    "ItcTaxFileServiceImpl_52", "sit-itc-business", new Object[0]);
        }
        if (Objects.isNull(taxFile.get("taxregion"))) {
            return ResManager.loadKDString("参数 个税管理属地（taxregion）为空。",
                    "ItcTaxFileServiceImpl_53", "sit-itc-business", new Object[0]);
        }
        Long taxunit = (Long) taxFile.get("taxunit");
        if (Objects.isNull(taxunit)) {
            return ResManager.loadKDString("参数 纳税单位（taxunit）为空。",
                    "ItcTaxFileServiceImpl_31", "sit-itc-business", new Object[0]);
        } else {
            if (null == baseDataMap) { // 未传入基础资料缓存时不校验纳税单位
                return "";
            }
            DynamicObject taxUnitObj = TaxFileServiceHelper.getBaseDataById("hbss_taxunit", taxunit, baseDataMap);
            if (Objects.isNull(taxUnitObj)) {
                return ResManager.loadKDString("参数 纳税单位（taxunit）不存在或不是有效状态。",
                        "ItcTaxFileServiceImpl_33", "sit-itc-business", new Object[0]);
            }
        }
        return "";
    }

    /**
     * Validates the taxfile section: the key fields and tax unit through validateTaxFileUniqueKey,
     * then the person, org, empgroup, taxstatus and bsed.
     */
    private String validateTaxFile(Map<String, Object> info, Map<Long, DynamicObject> personMap,
                                   Map<String, Map<Long, DynamicObject>> baseDataMap, Map<String, DynamicObject> taxFileMap) {
        Map<String, Object> taxFile = MapUtils.getMap(info, "taxfile");
        String validateMsg = validateTaxFileUniqueKey(info, baseDataMap);
        if (StringUtils.isNotEmpty(validateMsg)) {
            return validateMsg;
        }
        validateMsg = validatePersonByTaxFile(info, personMap);
        if (StringUtils.isNotEmpty(validateMsg)) {
            return validateMsg;
        }
        Long org1 = (Long) taxFile.get("org");
        if (Objects.isNull(org1)) {
            return ResManager.loadKDString("{个税管理组织（org）}为空。",
                    "ItcTaxFileServiceImpl_54", "sit-itc-business", new Object[0]);
        }
        DynamicObject taxFileObj = taxFileMap.get(bizKeyByInfo(info));
        // When the key already has a stored file, the incoming org must equal the stored org.id;
        // rows creating a new file skip this check.
        if (!Objects.isNull(taxFileObj) && !taxFileObj.get("org.id").equals(org1)) {
            return ResManager.loadKDString("参数 个税管理组织（org）不能被修改。",
                    "ItcTaxFileServiceImpl_35", "sit-itc-business", new Object[0]);
        }
        Long empgroup = (Long) taxFile.get("empgroup");
        if (Objects.isNull(empgroup)) {
            return ResManager.loadKDString("参数 个税人员组（empgroup）为空。",
                    "ItcTaxFileServiceImpl_5", "sit-itc-business", new Object[0]);
        } else {
            DynamicObject empgroupObj = TaxFileServiceHelper.getBaseDataById("hbss_empgroup", empgroup, baseDataMap);
            if (Objects.isNull(empgroupObj)) {
                return ResManager.loadKDString("参数 个税人员组（empgroup）不存在或不是有效状态。",
                        "ItcTaxFileServiceImpl_34", "sit-itc-business", new Object[0]);
            }
        }
        if (StringUtils.isEmpty(MapUtils.getString(taxFile, "taxstatus"))) {
            return ResManager.loadKDString("参数 算税状态（taxstatus）为空。",
                    "ItcTaxFileServiceImpl_6", "sit-itc-business", new Object[0]);
        }
        if (Objects.isNull(taxFile.get("bsed"))) {
            return ResManager.loadKDString("参数 生效日期（bsed）为空。",
                    "ItcTaxFileServiceImpl_7", "sit-itc-business", new Object[0]);
        }
        return "";
    }

    /**
     * Matches taxFileIds against boid when useHis is true, so all versions of those files qualify,
     * or against the version id when it is false. Abandoned status E is excluded, and the data is
     * keyed by boid.
     */
    @Override
    public Map<String, Object> findTaxFiles(List<Long> taxFileIds, Set<String> props, boolean includeStop, boolean useHis) {
        return findTaxFilesBy(props, includeStop, () -> {
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("status", "not in", new String[]{"E"}));
            if (useHis) {
                filters.add(new QFilter("boid", "in", taxFileIds));
            } else {
                filters.add(new QFilter("id", "in", taxFileIds));
            }
            return filters;
        }, "bsed desc", null);
    }

    /**
     * Returns the current versions of one person's non-abandoned files, leaving out the ids in
     * excludeFiles when that set is not empty.
     */
    @Override
    public Map<String, Object> findTaxFilesOfPerson(Long personId, Set<String> props, boolean includeStop, Set<Long> excludeFiles) {
        return findTaxFilesBy(props, includeStop, () -> {
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("status", "not in", new String[]{"E"}));
            filters.add(new QFilter("person.id", "=", personId));
            filters.add(new QFilter("iscurrentversion", "=", "1"));
            if (!CollectionUtils.isEmpty(excludeFiles)) {
                filters.add(new QFilter("id", "not in", excludeFiles));
            }
            return filters;
        }, "bsed desc", null);
    }

    /**
     * Reads the query settings from params. useHis 0 matches boid, 1 matches version id, -1 keeps
     * only non-current versions and -2 only current versions of the given boids; any other value
     * adds no id filter. dataStatus 1 keeps effecting, expired and to-effect data, 2 excludes
     * deleted and invalid data, and other values add no data status filter. Because useBoId is
     * false, the result data is keyed by version id.
     */
    @Override
    public Map<String, Object> findPropOfTaxFile(Map<String, Object> params) {
        // props and data must be collections; Sets.newHashSet copies them into sets and drops
        // duplicate ids.
        Set<String> props = Sets.newHashSet((Collection) params.get("props"));
        Set<Long> fileIds = Sets.newHashSet((Collection) params.get("data"));
        boolean includeStop = MapUtils.getBooleanValue(params, "includeStop", false);
        int useHis = MapUtils.getIntValue(params, "useHis", 0);
        // 1-当前有效的个税档案，2-还没删除的个税档案
        int dataStatus = MapUtils.getIntValue(params, "dataStatus", 1);
        // 是否包含废弃的数据
        int includeAbandon = MapUtils.getIntValue(params, "includeAbandon", 0);

        return findTaxFilesBy(props, includeStop, () -> {
            List<QFilter> filters = new ArrayList<>(2);
            if (includeAbandon == 0) {
                filters.add(new QFilter("status", "not in", new String[]{"E"}));
            }
            if (useHis == 0) {
                filters.add(new QFilter("boid", "in", fileIds));
            } else if (useHis == 1) {
                filters.add(new QFilter("id", "in", fileIds));
            } else if (useHis == -1) {
                // 只取非当前版本
                filters.add(new QFilter("boid", "in", fileIds));
                filters.add(new QFilter("iscurrentversion", "=", "0"));
            } else if (useHis == -2) {
                // 只取当前版本
                filters.add(new QFilter("boid", "in", fileIds));
                filters.add(new QFilter("iscurrentversion", "=", "1"));
            }
            if (dataStatus == 1) {
                filters.add(new QFilter("datastatus", "in", new String[]{DataStatusEnum.EFFECTING.getCode(),
                        DataStatusEnum.EXPIRED.getCode(), DataStatusEnum.TO_EFFECT.getCode()}));
            } else if (dataStatus == 2) {
                filters.add(new QFilter("datastatus", "not in", new String[]{DataStatusEnum.DELETE.getCode(), DataStatusEnum.INVALID.getCode()}));
            }
            return filters;
        }, "bsed desc", null, false);
    }

    /**
     * Checks that the new tax file's effective range does not overlap any old file in normal tax
     * status. The first overlap found returns status 400 with the overlapping file's number. An
     * empty or absent oldTaxFileIds returns success without any query.
     */
    @Override
    public Map<String, Object> validateSalaryTaxFileRel(Map<String, Object> params) {
        Set<Long> oldTaxFileIds = (Set<Long>) params.get("oldTaxFileIds");
        HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        result.put("success", Boolean.TRUE);
        result.put("status", 200);
        if (CollectionUtils.isEmpty(oldTaxFileIds)) {
            return result;
        }
        boolean addById = true;
        // 新档案数据优先判断是否有档案号，没有就用生效日期
        Long newTaxFileId = BaseDataConverter.convert(params.get("newTaxFileId"), Long.class);
        Date newTaxFileBsed = null;
        // Without a usable id (null or 0), the check falls back to newTaxFileBsed and fails with
        // status 400 when that is missing too.
        if (newTaxFileId == null || newTaxFileId == 0L) {
            newTaxFileBsed = BaseDataConverter.convert(params.get("newTaxFileBsed"), Date.class);
            if (newTaxFileBsed == null) {
                result.put("success", Boolean.FALSE);
                result.put("message", ResManager.loadKDString("参数不完整。", "ItcTaxFileServiceImpl_0",
                        "sit-itc-business", new Object[0]));
                result.put("status", 400);
                return result;
            }
            addById = false;
        } else {
            // Adds the new id to the caller's set so that one query loads the versions of both new
            // and old files; the set passed in must therefore be mutable.
            oldTaxFileIds.add(newTaxFileId);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        // 每个档案号按生效日期升序的档案
        DynamicObject[] query = serviceHelper.query("id,boid,bsed,bsled,number", new QFilter[]{new QFilter("boid", "in", oldTaxFileIds),
                new QFilter("status", "not in", new String[]{"E"}), new QFilter("taxstatus", "=", "1"),
                new QFilter("datastatus", "not in", new String[]{DataStatusEnum.DELETE.getCode(), DataStatusEnum.INVALID.getCode()})}, "bsed");

        if (ArrayUtils.isEmpty(query)) {
            return result;
        }
        // Splits the loaded versions into those of the new file and those of the old files, then
        // compares every new version with every old version.
        if (addById) {
            List<DynamicObject> oldList = Lists.newArrayListWithExpectedSize(query.length);
            List<DynamicObject> newList = Lists.newArrayListWithExpectedSize(query.length);
            for (DynamicObject object : query) {
                if (newTaxFileId.equals(object.getLong("boid"))) {
                    newList.add(object);
                } else {
                    oldList.add(object);
                }
            }
            for (DynamicObject newData : newList) {
                for (DynamicObject oldData : oldList) {
                    if (SitDateUtil.isDateRangeOverlap(newData.getDate("bsed"), newData.getDate("bsled"),
                            oldData.getDate("bsed"), oldData.getDate("bsled"))) {
                        result.put("success", Boolean.FALSE);
                        result.put("message", ResManager.loadKDString("在同一时间段内已关联正常算税的个税档案{0}，请重新选择。",
                                "ItcTaxFileServiceImpl_1", "sit-itc-business", new Object[]{oldData.getString("number")}));
                        result.put("status", 400);
                        return result;
                    }
                }
            }
        } else {
            for (DynamicObject oldData : query) {
                // The new range is passed with a null end. Each old version is tested in bsed
                // order, and the first one that SitDateUtil.isDateRangeOverlap reports as
                // overlapping fails the check with that version's number.
                if (SitDateUtil.isDateRangeOverlap(newTaxFileBsed, null, oldData.getDate("bsed"), oldData.getDate("bsled"))) {
                    result.put("success", Boolean.FALSE);
                    result.put("message", ResManager.loadKDString("在同一时间段内已关联正常算税的个税档案{0}，请重新选择。",
                            "ItcTaxFileServiceImpl_1", "sit-itc-business", new Object[]{oldData.getString("number")}));
                    result.put("status", 400);
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Makes sure the properties that findTaxFilesBy and the info services rely on are queried,
     * then picks the scenario from the tax period. A period whose start differs from its end
     * counts as tax calculation, which returns only audited, non-current versions in tax status 1.
     * A period starting and ending on the same date includes stopped files and excludes only
     * abandoned ones. Both cases exclude deleted or invalid data and keep only versions that
     * overlap the period.
     */
    @Override
    public Map<String, Object> matchCalTaxFiles(List<Long> taxFileIds, TaxPeriodEntity taxPeriodEntity, Set<String> props) {
        // Works on a new set, so adding these names leaves the caller's props unchanged.
        Set<String> propsTemp = Sets.newHashSet(props);
        propsTemp.add("person");
        propsTemp.add("iscurrentversion");
        propsTemp.add("taxunit");
        propsTemp.add("boid");
        propsTemp.add("bsed");
        propsTemp.add("bsled");
        // Uses equals, so both the start and end dates must be set.
        boolean calSense = !taxPeriodEntity.getStartDate().equals(taxPeriodEntity.getEndDate());
        return findTaxFilesBy(propsTemp, !calSense, () -> {
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("boid", "in", taxFileIds));
            if (calSense) {
                // 算税场景，只取已审核且不是当前版本的档案
                filters.add(new QFilter("status", "=", "C"));
                filters.add(new QFilter("iscurrentversion", "=", YesOrNoEnum.NO.getCode()));
            } else {
                // 非算税场景，排除废弃的档案
                filters.add(new QFilter("status", "not in", new String[]{"E"}));
            }
            filters.add(new QFilter("datastatus", "not in", new String[]{DataStatusEnum.DELETE.getCode(), DataStatusEnum.INVALID.getCode()}));
            return filters;
        }, "bsed desc", taxPeriodEntity);
    }

    @Override
    public Map<String, Object> loadTaxFileKeyInfo(Map<String, Object> relateIds, DynamicObject taxFile, int editStatus) {
        return TaxFileInfoServiceFactory.loadTaxFileKeyInfo(relateIds, taxFile, editStatus);
    }

    @Override
    public Map<String, Map<Long, Map<String, Object>>> findPropOfTaxFile(Map<String, Set<Long>> idGroup, Map<String, Set<String>> propGroup) {
        return TaxFileInfoServiceFactory.findPropOfTaxFile("itc", idGroup, propGroup);
    }

    /**
     * Calls the full version with useBoId true, so the results are keyed by boid.
     */
    private Map<String, Object> findTaxFilesBy(Set<String> props, boolean includeStop,
                                               Supplier<List<QFilter>> filterSupplier, String orderBy,
                                               TaxPeriodEntity taxPeriodEntity) {
        return findTaxFilesBy(props, includeStop, filterSupplier, orderBy, taxPeriodEntity, true);
    }

    /**
     * Shared query path. propGroup splits props by entity, and the itc_taxfile group always
     * receives boid, iscurrentversion, bsed and bsled. The filters come from the supplier, plus an
     * optional tax status filter and an optional period filter. Rows are read in orderBy order
     * into data, keyed by boid or version id, and also grouped by boid with each group sorted by
     * bsed ascending. Each property group's TaxFileInfoService then adds its properties to data;
     * an exception there is logged and the result still reports success.
     */
    private Map<String, Object> findTaxFilesBy(Set<String> props, boolean includeStop,
                                               Supplier<List<QFilter>> filterSupplier, String orderBy,
                                               TaxPeriodEntity taxPeriodEntity, boolean useBoId) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(8);
        result.put("success", Boolean.TRUE);
        result.put("status", 200);
        Map<String, Map<String, String>> groupProps = TaxFileInfoServiceFactory.propGroup(props, "itc");
        // 基础属性boid、iscurrentversion、bsed、bsled总是从主表查询
        Map<String, String> fileProps = groupProps.get("itc_taxfile");
        fileProps.put("boid", "boid");
        fileProps.put("iscurrentversion", "iscurrentversion");
        fileProps.put("bsed", "bsed");
        fileProps.put("bsled", "bsled");
        PropertiesQueryInfo queryInfo = PropertiesQueryInfo.special("itc_taxfile", fileProps.values().toArray(new String[0]));
        // The supplier's list must be mutable, because the tax status and period filters are
        // appended to it.
        List<QFilter> filters = filterSupplier.supply();
        if (!includeStop) {
            filters.add(new QFilter("taxstatus", "=", "1"));
        }
        if (taxPeriodEntity != null) {
            // 取与期间有交集的档案
            filters.add(new QFilter("bsed", "<=", taxPeriodEntity.getEndDate()));
            filters.add(new QFilter("bsled", ">=", taxPeriodEntity.getStartDate()).or("bsled", "is null", null));
        }
        DynamicObject[] taxFiles = SitDataServiceHelper.commonQuery(queryInfo, filters.toArray(new QFilter[0]), orderBy);
        if (ArrayUtils.isEmpty(taxFiles)) {
            result.put("data", Collections.emptyMap());
            return result;
        }
        Map<Long, List<DynamicObject>> taxFileGroupByBo = Maps.newHashMapWithExpectedSize(taxFiles.length);
        Map<Long, Map<String, Object>> data = Maps.newHashMapWithExpectedSize(taxFiles.length);
        // With useBoId and several versions of one file, each row overwrites the previous entry
        // for that boid. Under "bsed desc" ordering, the entry left is the version with the
        // earliest bsed.
        for (DynamicObject taxFile : taxFiles) {
            long boId = taxFile.getLong("boid");
            List<DynamicObject> objects = taxFileGroupByBo.computeIfAbsent(boId, ky -> Lists.newArrayListWithExpectedSize(4));
            objects.add(taxFile);
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(props.size());
            long id = taxFile.getLong("id");
            map.put("id", id);
            map.put("boid", boId);
            map.put("bsed", taxFile.getDate("bsed"));
            map.put("bsled", taxFile.getDate("bsled"));
            map.put("iscurrentversion", taxFile.getBoolean("iscurrentversion"));
            if (useBoId) {
                data.put(boId, map);
            } else {
                data.put(id, map);
            }
        }
        for (Map.Entry<Long, List<DynamicObject>> entry : taxFileGroupByBo.entrySet()) {
            // 每组档案按生效日期升序排列
            entry.getValue().sort(Comparator.comparing(dy -> dy.getDate("bsed")));
        }
        for (Map.Entry<String, Map<String, String>> entry : groupProps.entrySet()) {
            try {
                TaxFileInfoService infoService = TaxFileInfoServiceFactory.byEntityNumber(entry.getKey());
                infoService.gatherInfoOf(data, taxFileGroupByBo, entry.getValue(), taxPeriodEntity, useBoId);
            } catch (Exception e) {
                LOGGER.error("gatherInfo error by ns:", e);
            }
        }
        result.put("data", data);
        return result;
    }

    /**
     * Saves all entities in one itc_taxfile save operation with source "API", always setting the
     * permission-skipping variables, then appends one result row per entity in input order, each
     * carrying its tmpid. Without errors every row succeeds and takes its id from successPkIds by
     * position, or -1 when no ids came back and actionWay is "1". With errors, each entity's
     * messages are joined, and entities without a message are marked successful with their own id.
     */
    private void validateAndSave(List<Map<String, Object>> resData, List<DynamicObject> allData, String actionWay, String action) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("src", "API");
        option.setVariableValue("ITCFILE_ACTIONWAY", actionWay);
        option.setVariableValue("action", action);
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        option.setVariableValue("skipCheckSpecialDataPermission", "true");
        OperationResult opRes = OperationServiceHelper.executeOperate("save", "itc_taxfile", allData.toArray(new DynamicObject[0]), option);
        List<IOperateInfo> errorOrValidateInfo = opRes.getAllErrorOrValidateInfo();
        if (errorOrValidateInfo.isEmpty()) {
            List<Object> successPkIds = opRes.getSuccessPkIds();
            for (int i = 0; i < allData.size(); i++) {
                Map<String, Object> itemRes = BaseResult.packageResult(true, ResultStatusEnum.INFO.getCode(), null, null);
                if (!CollectionUtils.isEmpty(successPkIds)) {
                    // Relies on successPkIds listing ids in the same order and number as allData.
                    itemRes.put("id", successPkIds.get(i));
                } else if ("1".equals(actionWay)) {
                    itemRes.put("id", -1);
                }
                itemRes.put(TMP_ID, allData.get(i).getLong(TMP_ID));
                resData.add(itemRes);
            }
        } else {
            // 给validate分类
            Map<Integer, StringBuilder> queryMap = new HashMap<>(errorOrValidateInfo.size());
            String fieldTipsSplit = "，";
            for (IOperateInfo info : errorOrValidateInfo) {
                OperateErrorInfo errorInfo = (OperateErrorInfo) info;
                int ri = errorInfo.getDataEntityIndex();
                StringBuilder query = queryMap.computeIfAbsent(ri, k -> new StringBuilder());
                query.append(errorInfo.getMessage()).append(fieldTipsSplit);
                String logMsg = "by jdoe validateAndSave key = " + info.getPkValue() + " msg = " + info.getMessage();
                LOGGER.info(logMsg);
            }
            // 根据分类结果，赋值返回
            for (int i = 0; i < allData.size(); i++) {
                StringBuilder message = queryMap.get(i);
                if (message != null && message.length() > 0) {
                    message.delete(message.length() - fieldTipsSplit.length(), message.length());
                }
                boolean success = message == null;
                // Every row in this branch is packaged with the ERROR code; only the success flag
                // and the message set apart the rows that passed.
                Map<String, Object> itemRes = BaseResult.packageResult(success, ResultStatusEnum.ERROR.getCode(), success ? null : message.toString(), null);
                itemRes.put(TMP_ID, allData.get(i).getLong(TMP_ID));
                itemRes.put("id", allData.get(i).getLong("id"));
                resData.add(itemRes);
                LOGGER.info("by jdoe validateAndSave itemRes = {}", itemRes);
            }
        }
    }

    /**
     * Builds a new itc_taxfile entity from one flat input map without validating it, leaving
     * validation to the save operation in validateAndSave. convertDate first converts bsed,
     * createtime and modifytime inside the input map itself. taxpayertype and emptype are looked
     * up by String.valueOf of the input id, so an unknown or missing id sets null. Every entity
     * starts enabled, with declare and report status "0", tax status "1" and status "A".
     */
    private DynamicObject packageData(Map<String, Object> data, Map<String, Map<String, DynamicObject>> baseDataMap) {
        HRBaseServiceHelper taxFileServiceHelper = new HRBaseServiceHelper("itc_taxfile");
        SitDateUtil.convertDate(data, new String[]{"bsed", "createtime", "modifytime"});
        DynamicObject result = taxFileServiceHelper.generateEmptyDynamicObject();
        result.set("number", data.get("number"));
        result.set("person", data.get("person"));
        result.set("org", data.get("org"));
        result.set("taxregion", data.get("taxregion"));
        result.set("empgroup", data.get("empgroup"));
        result.set("taxunit", data.get("taxunit"));
        result.set("bsed", data.get("bsed"));
        result.set("isescrowstaff", data.get("isescrowstaff"));
        DynamicObject taxPayerType = baseDataMap.get("itc_taxpayertype").get(String.valueOf(data.get("taxpayertype")));
        DynamicObject empType = baseDataMap.get("itc_emptype").get(String.valueOf(data.get("emptype")));
        result.set("taxpayertypetmp", taxPayerType);
        result.set("emptypetmp", empType);
        result.set("empdatetmp", data.get("empdate"));
        result.set("empsituationtmp", data.get("empsituation"));
        result.set("isdeductexpstmp", data.get("isdeductexps"));
        result.set("createtime", data.get("createtime"));
        result.set("modifytime", data.get("modifytime"));
        result.set("creator", data.get("creator"));
        result.set("modifier", data.get("modifier"));
        result.set(TMP_ID, data.get(TMP_ID));
        result.set("enable", 1);
        result.set("declarestatus", "0");
        result.set("reportstatus", "0");
        result.set("taxstatus", "1");
        result.set("status", "A");
        return result;
    }

    @Override
    public Map<String, Object> loadTaxFileKeyInfoByVid(Map<String, Object> relateIds, DynamicObject taxFile, int editStatus) {
        return TaxFileInfoServiceFactory.loadTaxFileKeyInfoByVid(relateIds, taxFile, editStatus);
    }

    /**
     * Returns the non-current, non-abandoned, non-deleted versions of one file by boid, optionally
     * only those in tax status 1; an id of 0 returns empty data without a query. props is extended
     * with boid, so a set passed in must be mutable, and null is replaced by a new set. data maps
     * the boid to one map from version id to that version's requested properties. Every row writes
     * into that one inner map, which works because the boid filter gives all rows the same boid.
     */
    @Override
    public Map<String, Object> findTaxFile(long taxFileId, Set<String> props, boolean includeStop) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(8);
        result.put("success", Boolean.TRUE);
        result.put("status", 200);
        if (0 == taxFileId) {
            result.put("data", Collections.emptyMap());
            return result;
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("boid", "=", taxFileId));
        filters.add(new QFilter("status", "!=", "E"));
        // The not-equal filter keeps only history versions and leaves out the current one.
        filters.add(new QFilter("iscurrentversion", "!=", "1"));
        filters.add(new QFilter("datastatus", "not in", new String[]{DataStatusEnum.DELETE.getCode(), DataStatusEnum.INVALID.getCode()}));

        // 排除停用的算税档
        if (!includeStop) {
            filters.add(new QFilter("taxstatus", "=", "1"));
        }

        if (props == null) {
            props = Sets.newHashSet();
        }
        props.add("boid");

        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxfile");

        DynamicObject[] taxFiles = helper.query(String.join(",", props), filters.toArray(new QFilter[0]));
        if (ArrayUtils.isEmpty(taxFiles)) {
            result.put("data", Collections.emptyMap());
            return result;
        }
        Map<Long, Map<Long, Object>> data = Maps.newHashMapWithExpectedSize(taxFiles.length);

        HashMap<Long, Object> map2 = Maps.newHashMapWithExpectedSize(props.size());
        for (DynamicObject dy : taxFiles) {
            HashMap<String, Object> map1 = Maps.newHashMapWithExpectedSize(props.size());
            for (String prop : props) {
                map1.put(prop, dy.get(prop));
            }
            map2.put(dy.getLong("id"), map1);
            data.put(dy.getLong("boid"), map2);
        }

        result.put("data", data);
        return result;
    }


}
