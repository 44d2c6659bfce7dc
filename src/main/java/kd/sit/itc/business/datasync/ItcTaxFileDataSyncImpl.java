/*
 * Synchronizes a payroll person's tax file and its employment record from collaboration flow data.
 * The two-map handleData reads the computed itc_taxfile and itc_employment objects from the field
 * rules, validates the input and the current employee version, then branches on flowType. An
 * inflow ("1") either creates a new tax file and employment record and drives the file through
 * save, submit and audit, or changes the existing audited file; blank, "0" and "2" only change an
 * existing audited file. Changes run saveafteraudit on both records inside one transaction whose
 * propagation depends on requestFrom. Every outcome is written into one shared result map (code,
 * errorMsg, data, executeResult) that the helpers mutate in place.
 */
package kd.sit.itc.business.datasync;

import com.google.common.collect.ImmutableMap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.cloudcolla.CloudCollaContextHelper;
import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Sets;

/**
 * 计薪人员同步个税属性
 * */
public class ItcTaxFileDataSyncImpl extends BaseDataSync {

    private static final Log logger = LogFactory.getLog(ItcTaxFileDataSyncImpl.class);

    /**
     * Business code returned by getBusinessCode and the only value match accepts.
     */
    private final static String BUSINESS_CODE = "ITC_TAXFILE_DATASYNC";

    /**
     * 审核后保存
     */
    private final static String BTN_SAVEAFTERAUDIT = "saveafteraudit";

    /**
     * Audit is the last step of the save, submit, audit chain run only when a new tax file is
     * created.
     */
    private final static String OP_AUDIT = "audit";

    /**
     * 保存
     */
    private final static String BTN_SAVE = "save";

    private final static String OP_SUBMIT = "submit";

    /**
     * Used only to return a submitted new tax file to its previous state when its audit fails.
     */
    private final static String OP_UNSUBMIT = "unsubmit";

    /**
     * Tax file access: lookups by person and tax unit, boid queries for changed rows, and status
     * re-reads between the save, submit and audit steps.
     */
    private HRBaseServiceHelper fileService = new HRBaseServiceHelper("itc_taxfile");

    /**
     * Employment access: builds empty records for new files and loads the current version linked
     * to an existing tax file boid.
     */
    private HRBaseServiceHelper employmentService = new HRBaseServiceHelper("itc_employment");

    /**
     * Default error message placed in the result map at the start. Catch blocks compare against it
     * to tell whether a more specific message has already been recorded, so it must stay the value
     * first put under errorMsg.
     */
    private static String originMsg = "ItcTaxFileDataSyncImpl has not handleData,because of flowType value is error !";
    @Override
    public String getBusinessCode() {
        return BUSINESS_CODE;
    }

    @Override
    public boolean match(String businessCode) {
        // A blank code or any value other than BUSINESS_CODE returns false.
        if(StringUtils.isNotBlank(businessCode) && businessCode.equals(BUSINESS_CODE)){
            return true;
        }
        return false;
    }

    @Override
    public Map<String, Object> handleData(Map<String, Object> params) {

        // This overload does no work and always returns null; synchronization runs only through
        // the two-map overload below.
        return null;
    }

    @Override
    public Map<String, Object> handleData(Map<String, Object> commonDataMap, Map<String, Object> taskDataMap){
        // The result starts as a failure (code 500 with originMsg). Only invokeOperate sets code
        // 200, so every early return reports failure.
        Map<String,Object> resultMap = new HashMap<>(8);
        resultMap.put("code", 500);
        resultMap.put("errorMsg",originMsg);
        // Defaults to "hsas" when absent. It is copied into the result map because invokeOperate
        // reads it from there to choose the transaction mode.
        String requestFrom = MapUtils.getString(commonDataMap, "requestFrom", "hsas");
        resultMap.put("requestFrom",requestFrom);
        // Falls back to an empty map, so the lookups below yield null instead of failing when
        // fieldRule is missing.
        Map<String, Object> fieldRuleMap = MapUtils.getMap(taskDataMap, "fieldRule", Collections.emptyMap());
        // 计算后的个税属性
        DynamicObject data = Optional.ofNullable((List<DynamicObject>) MapUtils.getObject(fieldRuleMap, "itc_taxfile"))
                .filter(item -> !CollectionUtils.isEmpty(item))
                .map(item -> item.get(0)).orElse(null);
        // 改变信息协作代码
        if(data != null){
            // Runs only for a non-null object; the employment object below gets the same treatment
            // before validation.
            CloudCollaContextHelper.getInstance().parseAndSetCustomizeResultOnlyFlowOutData(data,commonDataMap);
        }
        // 计算后的任职受雇属性
        DynamicObject emp = Optional.ofNullable((List<DynamicObject>) MapUtils.getObject(fieldRuleMap, "itc_employment"))
                .filter(item -> !CollectionUtils.isEmpty(item))
                .map(item -> item.get(0)).orElse(null);
        if(emp != null){
            CloudCollaContextHelper.getInstance().parseAndSetCustomizeResultOnlyFlowOutData(emp,commonDataMap);
        }
        //参数验证+数据验证
        if(!inputParamValidator(commonDataMap,taskDataMap,resultMap)|| data == null || emp == null){
            return resultMap;
        }
        // Cast without a type check; the validator has already ensured that apiDataList and
        // commonDataMap are present.
        final String flowType = (String) commonDataMap.get("flowType");
        Map<String, Object> apiDataMap = (Map<String, Object>) taskDataMap.get("apiDataList");
        // 人员档案信息
        List<DynamicObject> employeeList = (List<DynamicObject>) apiDataMap.get("hsas_employee");
        // 员工信息
        List<DynamicObject> personList = (List<DynamicObject> )apiDataMap.get("hsas_personhr");
        // 流出结果中已变更的个税档案boid
        final Set<Long> changeTaxFileIds = getChangeTaxFileId(commonDataMap);
        // 服务内进行验证
        if(CollectionUtils.isEmpty(employeeList)){

            resultMap.put("errorMsg",ResManager.loadKDString("获取计薪企业人信息（hsas_employee）为空！", "ItcTaxFileDataSyncImpl_2", "sit-itc-business"));
            return resultMap;
        }
        // Only the employee row flagged as the current version is used; if none is flagged, the
        // check below fails.
        DynamicObject employee =  employeeList.stream().filter( obj -> obj.getBoolean("iscurrentversion")).findFirst().orElse(null);
        // personList is required to be non-empty with a non-null first element, but only the
        // employee's person reference feeds the sync.
        if(employee == null || Objects.isNull(employee.get("person")) || CollectionUtils.isEmpty(personList) || Objects.isNull(personList.get(0))){
            resultMap.put("errorMsg",ResManager.loadKDString("从计薪企业人中获取计薪人员（person）为空！", "ItcTaxFileDataSyncImpl_3", "sit-itc-business"));
            return resultMap;
        }
        // The same person id later selects tax files and reloads the full person object in
        // assembleTaxFileObj.
        Long personId =  employee.getLong("person.id");
        logger.info("ItcTaxFileDataSync begin sync person.name is:{},empnumber is:{},person.id is:{}",employee.getString("person.name"),employee.getString("empnumber"),employee.getLong("person.id"));

        // employee 个税档案、任职受雇以及人员的映射关系
        Map<String,Object> resultData = new HashMap<>(8);
        // The personId key is read back by geneNewTaxFile to build fileRelaMap.
        resultData.put("personId",personId);
        // The result map holds the same resultData instance, so entries added later by
        // geneNewTaxFile show up in the returned result.
        resultMap.put("data",resultData);
        //变更
        if( StringUtils.isBlank(flowType) || flowType.equals("2") || flowType.equals("0")) {
            // Any other flowType, for example "3", reaches neither branch and returns code 500
            // with originMsg.
            outflowDataSync(personId, data, fieldRuleMap, resultMap, employee,commonDataMap);
        }else if(flowType.equals("1")){
            //新增
            inflowDataSync(personId, data, fieldRuleMap, resultMap, employee,changeTaxFileIds,commonDataMap);
        }
        // The map has been mutated in place by the chosen branch and its helpers.
        return resultMap;
    }

    /**
     * 返回计算的明细变更id
     * @param commonDataMap
     * @return
     */
    private Set<Long> getChangeTaxFileId(Map<String, Object> commonDataMap) {
        // changeTaxFileIds collects row ids from the flow-out result; taxFileIds holds the boid
        // values those rows map to, which is what the method returns.
        Set<Long> changeTaxFileIds = Sets.newHashSetWithExpectedSize(2);
        Set<Long> taxFileIds = Sets.newHashSetWithExpectedSize(4);
        // The itc_taxfile entry here lists tax file rows that an earlier flow-out step already
        // changed, each carrying its row id under dataId.
        Map<String, Object> flowOutResult = (Map<String, Object>) commonDataMap.get("flowOutResult");
        if(!CollectionUtils.isEmpty(flowOutResult)){
            logger.info("kd/sit/itc/business/datasync/ItcTaxFileDataSyncImpl----flowOutResult:---{}",flowOutResult);
            List<Map<String, Object>> itcTaxfiles = (List<Map<String, Object>>) flowOutResult.get("itc_taxfile");
            logger.info("kd/sit/itc/business/datasync/ItcTaxFileDataSyncImpl----itcTaxfiles:---{}",itcTaxfiles);
            if(!CollectionUtils.isEmpty(itcTaxfiles)){
                for (Map<String, Object> itcTaxfile : itcTaxfiles) {
                    // A missing dataId yields null, which is still added to the set.
                    Long taxFileId = MapUtils.getLong(itcTaxfile,"dataId");
                    changeTaxFileIds.add(taxFileId);
                }
            }
        }
        // With no changed rows, an empty set is returned without querying.
        if(CollectionUtils.isEmpty(changeTaxFileIds)){
            return taxFileIds;
        }
        // Example: dataIds 11 and 12 that are two versions of the same file with boid 5 yield the
        // set {5}.
        QFilter idFilter = new QFilter("id", "in", changeTaxFileIds);
        DataSet dataSet = null;
        try{
            dataSet = fileService.queryDataSet("QueryServiceHelper", "boid", new QFilter[]{idFilter});
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                taxFileIds.add(row.getLong("boid"));
            }
        }finally {
            // The DataSet is closed even when iteration throws.
            if(dataSet != null){
                dataSet.close();
            }
        }
        logger.info("kd/sit/itc/business/datasync/ItcTaxFileDataSyncImpl.getChangeTaxFileId----taxFileIds:---{}",taxFileIds);
        return taxFileIds;
    }

    /**
     * 获取员工对象
     * @param personId
     * @return
     */
    private DynamicObject getHrpiPerson(long personId) {
        // Loads the full person record by id, so the tax file gets a complete person object rather
        // than the employee's nested reference.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_person");
        return serviceHelper.loadSingle(personId);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each writing its own localized
     * errorMsg. Returns TRUE only when commonDataMap, apiDataList, a non-empty itc_taxfile list
     * whose first item has taxunit and org, and a non-empty itc_employment list are all present.
     */
    private Boolean inputParamValidator(Map<String,Object> commonDataMap,Map<String,Object> taskDataMap ,Map<String,Object> resultMap){
        if(Objects.isNull(commonDataMap)){

            resultMap.put("errorMsg",ResManager.loadKDString("参数 commonDataMap 为空！", "ItcTaxFileDataSyncImpl_5", "sit-itc-business"));
            return Boolean.FALSE;
        }
        // apiDataList must be non-null because handleData casts and reads it without further
        // checks.
        if(Objects.isNull(taskDataMap) || Objects.isNull(taskDataMap.get("apiDataList"))){
            resultMap.put("errorMsg",ResManager.loadKDString("参数 taskDataMap或者apiDataList 为空！", "ItcTaxFileDataSyncImpl_6", "sit-itc-business"));
            return Boolean.FALSE;
        }
        Map<String, Object> fieldRuleMap = (Map<String, Object>) taskDataMap.get("fieldRule");
        if(Objects.isNull(fieldRuleMap) || Objects.isNull(fieldRuleMap.get("itc_taxfile"))){
            resultMap.put("errorMsg",ResManager.loadKDString("参数 fieldRule 为空,或者itc_taxfile为空！", "ItcTaxFileDataSyncImpl_15", "sit-itc-business"));
            return Boolean.FALSE;
        }
        // Same extraction as in handleData: the first element of the list, or null for an empty
        // list.
        DynamicObject data = Optional.ofNullable((List<DynamicObject>) fieldRuleMap.get("itc_taxfile"))
                .filter(item -> !CollectionUtils.isEmpty(item))
                .map(item -> item.get(0)).orElse(null);
        if(Objects.isNull(data)){
            resultMap.put("errorMsg",ResManager.loadKDString("参数 itc_taxfile 为空！", "ItcTaxFileDataSyncImpl_4", "sit-itc-business"));
            return Boolean.FALSE;
        }
        // Required because both branches look up existing files by taxunit.id.
        if(Objects.isNull(data.get("taxunit"))){
            resultMap.put("errorMsg",ResManager.loadKDString("参数: 纳税单位(taxunit)为空！", "ItcTaxFileDataSyncImpl_7", "sit-itc-business"));
            return Boolean.FALSE;
        }
        // Required because changeTaxFile compares the org id of the stored file with this value.
        if(Objects.isNull(data.get("org"))){
            resultMap.put("errorMsg",ResManager.loadKDString("参数: 个税管理组织(org)为空！", "ItcTaxFileDataSyncImpl_8", "sit-itc-business"));
            return Boolean.FALSE;
        }
        // A new file needs an employment record built from this list, and a change copies fields
        // from its first element.
        if(fieldRuleMap.get("itc_employment") == null || CollectionUtils.isEmpty((List<DynamicObject>)fieldRuleMap.get("itc_employment"))){
            resultMap.put("errorMsg",ResManager.loadKDString("参数: 任职受雇实体(itc_employment)为空！", "ItcTaxFileDataSyncImpl_19", "sit-itc-business"));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    /**
     * Inflow path: with no file for this person and tax unit, a new file is created; otherwise the
     * current audited version is changed. changeEmpDate is false only when the flow-out result
     * already changed that same file (matched by boid), so the employment date is kept.
     */
    private void inflowDataSync(Long personId, DynamicObject data, Map<String, Object> fieldRuleMap, Map<String, Object> resultMap, DynamicObject employee, Set<Long> changeTaxFileIds, Map<String, Object> commonDataMap) {

        // The tax unit chosen by the field rules decides which file, if any, already exists for
        // the person.
        Long taxUnitId = data.getLong("taxunit.id");
        DynamicObject[] dynamicObjects = getItcTaxFile(personId, taxUnitId);

        // Files in status A, B or C all count as existing, so a saved but unaudited file blocks
        // creation and leads to the not-audited error below.
        if (ArrayUtils.isEmpty(dynamicObjects)) {

            // 0表示停止算税，新增个税档案的时候，算税状态不可以为停止算税
            if (data.getString("taxstatus").equals("0")) {
                resultMap.put("errorMsg", ResManager.loadKDString("新增人员个税档案时，“算税状态”不能是停止算税。", "ItcTaxFileDataSyncImpl_14", "sit-itc-business"));
                return;
            }
            //1. 未创建人员对应个税档案的，就增加个税档案
            geneNewTaxFile(employee, data, fieldRuleMap, resultMap, commonDataMap);
        }else {

            // 查询一下是否存在已审核的
            DynamicObject taxFile = Arrays.stream(dynamicObjects).filter(obj -> obj.getBoolean("iscurrentversion") && obj.getString("status").equals("C")).findFirst().orElse(null);
            // The message cites the first returned file's number, which need not be the current
            // version.
            if(taxFile == null ){
                DynamicObject person = employee.getDynamicObject("person");
                resultMap.put("errorMsg",MessageFormat.format(
                        ResManager.loadKDString("{0}({1})的个税档案（{2}）不是已审核，无法进行变更。", "ItcTaxFileDataSyncImpl_1", "sit-itc-business")
                        , person.getString("name"), employee.getString("empnumber"), dynamicObjects[0].getString("number")));
                return;
            }
            // 默认为true
            boolean changeEmpDate = true;
            // 流出结果中已变更的个税档案，不修改任职受雇日期
            logger.info("kd/sit/itc/business/datasync/ItcTaxFileDataSyncImpl.java:265---- boid----{}",taxFile.getLong("boid"));
            // Example: a flow-out step that changed a file version with boid 5 puts 5 in the set,
            // so an inflow for that same file copies every collaboration field except empdate.
            if(changeTaxFileIds.contains(taxFile.getLong("boid"))){
                changeEmpDate = false;
            }
            //变更逻辑
            changeTaxFile(employee, data, taxFile, fieldRuleMap, resultMap,changeEmpDate,commonDataMap);
        }
    }
    /**
     * 同步变更数据
     * @param personId
     */
    private void outflowDataSync(Long personId,DynamicObject data, Map<String,Object> fieldRuleMap,Map<String,Object> resultMap, DynamicObject employee,Map<String, Object> commonDataMap) {
        // 其他登记(变更或者停止算税)
        //2. 查询该人员对应纳税单位的个税档案,and 个税档案-->任职受雇 (当前生效版本)
        Long taxunitId = data.getLong("taxunit.id");
        // Outflow path: the file must already exist and have an audited current version. Unlike
        // inflow, the change always passes changeEmpDate false, so empdate is never copied.
        DynamicObject[] dynamicObjects = getItcTaxFile(personId, taxunitId);
        DynamicObject person = employee.getDynamicObject("person");
        // Changes never create a file; a missing file only records an error.
        if(ArrayUtils.isEmpty(dynamicObjects)){

            resultMap.put("errorMsg",MessageFormat.format(
                    ResManager.loadKDString("{0}({1})未创建个税档案，无法进行变更。", "ItcTaxFileDataSyncImpl_0", "sit-itc-business")
                    , person.getString("name"), employee.getString("empnumber"))
                    );
            return;
        }
        // 查询一下是否存在已审核的
        DynamicObject taxFile = Arrays.stream(dynamicObjects).filter(obj -> obj.getBoolean("iscurrentversion") && obj.getString("status").equals("C")).findFirst().orElse(null);
        // Only a file with status C marked as the current version can be changed.
        if(taxFile == null){
            resultMap.put("errorMsg",MessageFormat.format(
                    ResManager.loadKDString("{0}({1})的个税档案（{2}）不是已审核，无法进行变更。", "ItcTaxFileDataSyncImpl_1", "sit-itc-business")
                    , person.getString("name"), employee.getString("empnumber"), dynamicObjects[0].getString("number")));
            return;
        }
        //变更逻辑
        changeTaxFile(employee,data,taxFile,fieldRuleMap,resultMap,false,commonDataMap);

    }

    /**
     * 新增个税档案和任职受雇实体
     */
    private void geneNewTaxFile(DynamicObject employee, DynamicObject data, Map<String, Object> fieldRuleMap, Map<String, Object> resultMap,Map<String, Object> commonDataMap) {
        // Builds a new tax file and a new employment record in memory, saves both, and only after
        // a successful save submits and audits the tax file.
        DynamicObject newTaxFile = fileService.generateEmptyDynamicObject();
        //新增场景，任职受雇实体也要重新生成一份
        DynamicObject newEmpObject = employmentService.generateEmptyDynamicObject();
        //计薪企业中取值
        assembleTaxFileObj(employee,data,newTaxFile,commonDataMap);
        // changeEmpDate is true here, so empdate is copied into the new employment record like any
        // other collaboration field.
        assembleEmploymentObj(newEmpObject,fieldRuleMap,true,commonDataMap);
        //默认国家
        DynamicObject bdCountry = new HRBaseServiceHelper("bd_country").generateEmptyDynamicObject();
        // The country reference is set as an empty object carrying only this id.
        bdCountry.set("id", 1000001L);
        newTaxFile.set("taxregion", bdCountry);
        ORM orm = ORM.create();
        // Ids are generated before the save so the employment record can point to the file and the
        // result can report the file id before anything is persisted.
        Long fileId = orm.genLongId("itc_taxfile");
        Long employmentId = orm.genLongId("itc_employment");
        newTaxFile.set("id",fileId);
        newTaxFile.set("status","A");
        newTaxFile.set("creator",RequestContext.get().getCurrUserId());
        newEmpObject.set("id",employmentId);
        // Links the employment record to the in-memory tax file object, which must be saved along
        // with it.
        newEmpObject.set("taxfile",newTaxFile);
        newEmpObject.set("status","A");
        newEmpObject.set("creator",RequestContext.get().getCurrUserId());
        Map<String, Object> resultData = (Map<String, Object>) resultMap.get("data");
        // fileRelaMap maps the person id to the new file id, for example {1001: fileId}.
        if(ObjectUtils.isNotEmpty(resultData.get("personId"))){
            Map<Object, Object> fileRelaMap = new HashMap<>(8);
            fileRelaMap.put(resultData.get("personId"),fileId);
            resultData.put("fileRelaMap",fileRelaMap);
        }
        // Reported as itcTaxFileBoId although the value is the generated row id.
        resultData.put("itcTaxFileBoId",fileId);
        // Saves the file and employment record together through the transactional invokeOperate,
        // which sets code 200 only if both saves succeed.
        invokeOperate(BTN_SAVE,newTaxFile,newEmpObject,resultMap);
        // Submit and audit are attempted only after a save that reported code 200.
        if(null != resultMap.get("code") && ((Integer)resultMap.get("code")).intValue() == 200){
            //执行提交  审核
            try {
                // Re-reads the file in status A so the operations run on the persisted state; if
                // nothing is found, the method ends with the save's code 200.
                DynamicObject[] savedDatas = fileService.query(SITBaseDataHelper.getSelectProperties("itc_taxfile"), new QFilter[]{new QFilter("id", "=", fileId), new QFilter("status", "=", "A")});
                if (ArrayUtils.isEmpty(savedDatas)) {
                    logger.info("kd/sit/itc/business/datasync/ItcTaxFileDataSyncImpl.java:302");
                    return;
                }
                // The submit result is not checked directly; the following query for status B
                // decides whether audit runs.
                invokeOperate(OP_SUBMIT, savedDatas, resultMap);
                logger.info("kd/sit/itc/business/datasync/ItcTaxFileDataSyncImpl.java:306 resultMap code:{}", resultMap.get("code"));
                DynamicObject[] submitDatas = fileService.query(SITBaseDataHelper.getSelectProperties("itc_taxfile"), new QFilter[]{new QFilter("id", "=", fileId), new QFilter("status", "=", "B")});
                if (!ArrayUtils.isEmpty(submitDatas)) {
                    // A failed audit records its message but keeps code 200, and unsubmit is
                    // attempted on the same records.
                    boolean auditResult = invokeOperate(OP_AUDIT, submitDatas, resultMap);
                    if (!auditResult) {
                        invokeOperate(OP_UNSUBMIT, submitDatas, resultMap);
                    }
                }else {
                    logger.info("kd/sit/itc/business/datasync/ItcTaxFileDataSyncImpl.java:314 ");
                }
            } catch (Exception ex) {
                // Reached only after a successful save, so code is set to 200. The exception
                // message is stored only when no specific message replaced the default.
                resultMap.put("code", 200);
                logger.error("ItcTaxFileDataSync.invokeOperate error: ", ex);
                if (!Objects.isNull(resultMap.get("errorMsg")) && !originMsg.equals(resultMap.get("errorMsg"))) {
                    return;
                }
                resultMap.put("errorMsg", ex.getMessage());
            }
        }
    }






    /**
     * Changes an existing audited file: it applies collaboration values, rejects any change to the
     * management organization or tax unit, copies collaboration fields into the file and its
     * current employment record, then saves both with saveafteraudit.
     */
    private void changeTaxFile(DynamicObject employee, DynamicObject data,DynamicObject taxFile,Map<String, Object> fieldRuleMap,Map<String,Object> resultMap, boolean changeEmpDate,Map<String, Object> commonDataMap) {
        //必要参数校验，org  taxunit 不能更改
        //改变数据协作字段

        CloudCollaContextHelper.getInstance().parseAndSetCustomizeResultOnlyExistData(data,commonDataMap,taxFile);
        // Both sides are read as ids; the file is compared after the collaboration values have
        // been applied to data.
        if(taxFile.getLong("org.id") != data.getLong("org.id")){
            resultMap.put("errorMsg",ResManager.loadKDString("字段“个税管理组织”禁止修改。", "ItcTaxFileDataSyncImpl_22", "sit-itc-business"));
            return;
        }

        if(taxFile.getLong("taxunit.id") != data.getLong("taxunit.id")){
            resultMap.put("errorMsg",ResManager.loadKDString("字段“纳税单位”禁止修改。", "ItcTaxFileDataSyncImpl_23", "sit-itc-business"));
            return;
        }
        // Copies fields only after the org and tax unit checks, so a rejected change leaves the
        // loaded file untouched by the copy.
        assembleTaxFileObj(employee, data, taxFile,commonDataMap);

        // The current employment record is found through the file's boid, not its row id.
        DynamicObject employmentObject = getItcTaxEmployment(taxFile.getLong("boid"));
        // 还是要判断一下协作新增的值是否出现在字段中
        List<DynamicObject> employmentList = (List<DynamicObject>) MapUtils.getObject(fieldRuleMap, "itc_employment", Collections.emptyList());
        if(!CollectionUtils.isEmpty(employmentList)){
            CloudCollaContextHelper.getInstance().parseAndSetCustomizeResultOnlyExistData(employmentList.get(0),commonDataMap,employmentObject);
        }
        // A missing current employment record stops the change before anything is saved.
        if(ObjectUtils.isEmpty(employmentObject)){
            resultMap.put("errorMsg",ResManager.loadKDString("个税档案中未找到当前版本生效的任职受雇信息！", "ItcTaxFileDataSyncImpl_12", "sit-itc-business"));
            return;
        }
        // changeEmpDate comes from the caller: false for outflow and for files the flow-out result
        // already changed.
        assembleEmploymentObj(employmentObject,fieldRuleMap,changeEmpDate,commonDataMap);

        // saveafteraudit makes addExecuteResult label these results as CHANGE.
        invokeOperate(BTN_SAVEAFTERAUDIT,taxFile,employmentObject,resultMap);
    }

    /**
     * Runs one operation on the tax file and then on the employment record, or in reverse order,
     * in one transaction. The helpers throw KDBizException on failure after writing a detailed
     * errorMsg; the catch marks rollback and keeps that message, falling back to the exception
     * message only while errorMsg is null or the default.
     */
    private void invokeOperate(String operationKey , DynamicObject taxFile, DynamicObject employmentObject, Map<String,Object> resultMap){
        String requestFrom = MapUtils.getString(resultMap, "requestFrom", "hsas");
        // For the default "hsas" caller a new transaction is started; other callers use
        // TX.required, which takes part in an enclosing transaction when one exists.
        TXHandle tx = "hsas".equalsIgnoreCase(requestFrom) ? TX.requiresNew() : TX.required();
        try{
            // The order depends on the file's tax status: with status "0" the employment record is
            // processed first, otherwise the file first. executeResult entries follow the same
            // order.
            String taxStatus = taxFile.getString("taxstatus");
            // 个税档案算税状态（停止算税：0  正常算税：1）
            if("0".equals(taxStatus)){
                // 停用时  任职受雇要先生效
                changeEmployment(operationKey,employmentObject,resultMap);
                changeTaxFile(operationKey,taxFile,resultMap);
            }else {
                changeTaxFile(operationKey,taxFile,resultMap);
                changeEmployment(operationKey,employmentObject,resultMap);
            }
            // A full success clears any earlier message, including the default one.
            resultMap.put("errorMsg",null);
            resultMap.put("code",200);
            logger.info("success resultMap code is:{}, errorMsg is:{}",resultMap.get("code"),resultMap.get("errorMsg"));
        }catch (Exception e){
            tx.markRollback();
            logger.error("ItcTaxFileDataSync.invokeOperate error: ",e);
            // 如果错误信息不是初始信息，就不重新设置
            if (!Objects.isNull(resultMap.get("errorMsg")) && !originMsg.equals(resultMap.get("errorMsg"))){
                return;
            }
            // Only reached when no specific message exists, for example when an exception arose
            // outside the operation result checks.
            resultMap.put("errorMsg", e.getMessage());
        }finally {
            tx.close();
        }
    }

    /**
     * Runs the given operation on one employment record with the shared option set. On failure it
     * joins the overall message with each validation message into errorMsg and throws, so
     * invokeOperate rolls back; on success it appends the successful ids to executeResult.
     */
    private void changeEmployment( String operationKey,DynamicObject employmentObject, Map<String,Object> resultMap) {
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperationResult empResult = opImpl.localInvokeOperation(operationKey, new DynamicObject[]{employmentObject}, createOption());
        logger.info("[colla] start invoke ItcTaxFileDataSyncImpl itcEmployment {} op",operationKey);
        if(!empResult.isSuccess()){
            StringBuilder msgSb = new StringBuilder();
            msgSb.append(empResult.getMessage());
            List<IOperateInfo> allErrorOrValidateInfo = empResult.getAllErrorOrValidateInfo();
            if(!CollectionUtils.isEmpty(allErrorOrValidateInfo)){
                allErrorOrValidateInfo.forEach( obj ->{
                    logger.info("[colla] ItcTaxFileDataSync.invokeOperate invoke OP error : operationKey= {},  entityNumber = {},  id = {},  msg =  {}",operationKey,"itc_employment",obj.getPkValue(),obj.getMessage());
                    msgSb.append(obj.getMessage());
                });
            }
            resultMap.put("errorMsg",msgSb.toString());
            String errorMsg = "itcEmployee save/saveAfterAudit validator error:" + (String) resultMap.get("errorMsg");
            logger.info(errorMsg);
            // The thrown text is generic; the detailed text stays in errorMsg, where
            // invokeOperate's catch keeps it.
            throw new KDBizException(ResManager.loadKDString("执行 employee operation 校验失败！", "ItcTaxFileDataSyncImpl_16", "sit-itc-business"));
        }
        // The list is created on first use and shared by later operations in the same call, so
        // results accumulate across the file and employment steps.
        List<Map<String,Object>> dataList = (List<Map<String,Object>>)resultMap.computeIfAbsent("executeResult",(item) -> new ArrayList<Map<String,Object>>(10));
        // 保存执行的结果
        dataList.addAll(addExecuteResult(employmentObject.getDataEntityType().getName(), empResult, operationKey));
    }


    /**
     * Builds the operation option used for the single-record file and employment operations; each
     * call creates a fresh option.
     */
    private OperateOption createOption(){
        OperateOption option = OperateOption.create();
        // 无权操作
        option.setVariableValue("ishasright", "true");
        // 支持跳过数据权限
        option.setVariableValue("skipCheckDataPermission", "true");
        // 支持跳过特殊字段锁定的检查
        option.setVariableValue("skipCheckSpecialDataPermission", "true");
        // 标记为云协作调用
        option.setVariableValue("cloudcolla", "true");
        return option;
    }

    /**
     * Same contract as changeEmployment but for the tax file: a failure writes errorMsg and throws
     * KDBizException, and a success appends its ids to executeResult.
     */
    private void changeTaxFile( String operationKey,DynamicObject taxFile, Map<String,Object> resultMap){

        // 修改  个税档案
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperationResult fileResult = opImpl.localInvokeOperation(operationKey, new DynamicObject[]{taxFile}, createOption());
        logger.info("[colla] invoke ItcTaxFileDataSyncImpl itcTaxFile {} op." ,operationKey);
        if(!fileResult.isSuccess()){
            StringBuilder msgSb = new StringBuilder();
            msgSb.append(fileResult.getMessage());
            List<IOperateInfo> allErrorOrValidateInfo = fileResult.getAllErrorOrValidateInfo();
            if(!CollectionUtils.isEmpty(allErrorOrValidateInfo)){
                allErrorOrValidateInfo.forEach( obj ->{
                    logger.info("[colla] ItcTaxFileDataSync.invokeOperate invoke OP error : operationKey= {},  entityNumber = {},  id = {},  msg =  {}",operationKey,"itc_taxfile",obj.getPkValue(),obj.getMessage());
                    msgSb.append(obj.getMessage());
                });
            }
            resultMap.put("errorMsg",msgSb.toString());
            String errorMsg = "itcTaxFile save/saveAfterAudit validator error:" + (String) resultMap.get("errorMsg");
            logger.info(errorMsg);
            // Throwing here also skips the second operation in invokeOperate when the file goes
            // first.
            throw new KDBizException(ResManager.loadKDString("执行 itctaxfile operation 校验失败！", "ItcTaxFileDataSyncImpl_17", "sit-itc-business"));
        }
        List<Map<String,Object>> dataList = (List<Map<String,Object>>)resultMap.computeIfAbsent("executeResult",(item) -> new ArrayList<Map<String,Object>>(10));
        dataList.addAll(addExecuteResult(taxFile.getDataEntityType().getName(),fileResult,operationKey));
    }
    /**
     * 添加出操作后的返回值
     * @param entityNumber 实体编码
     * @param opResult 返回值
     * @param type 操作类别
     */
    private List<Map<String,Object>> addExecuteResult(String entityNumber, OperationResult opResult, String type){
        // Converts the successful ids of one operation into result entries; an operation without
        // successful ids contributes an empty list.
        List<Object> successPkIds = opResult.getSuccessPkIds();
        if(CollectionUtils.isEmpty(successPkIds)){
            return Collections.emptyList();
        }
        List<Map<String, Object>> result = new ArrayList<>(10);
        for(Object successPkId : successPkIds){
            // Example: a save on itc_employment with success id 42 gives {entityNumber:
            // itc_employment, dataId: 42, type: NEW}; only saveafteraudit is labeled CHANGE.
            result.add(ImmutableMap.of(
                    "entityNumber",entityNumber,
                    "dataId",successPkId,
                    "type",BTN_SAVEAFTERAUDIT.equals(type) ? "CHANGE" : "NEW"));

        }
        return result;
    }

    /**
     * 根据人员和纳税单位查询出对应的个税档案
     * @param personId
     * @param taxunitId
     * @return
     */
    private DynamicObject[] getItcTaxFile(Long personId, Long taxunitId) {
        // Returns every matching version, current or not, so callers filter for the current
        // audited one themselves.
        QFilter qFilter = new QFilter("person.id", "=",  personId);
        qFilter.and(new QFilter("taxunit.id","=",taxunitId));
        // Statuses A, B and C are included, matching the saved, submitted and audited states used
        // in geneNewTaxFile.
        qFilter.and(new QFilter("status","in",new String[]{"A","B","C"}));
        logger.info("kd/sit/itc/business/datasync/ItcTaxFileDataSyncImpl:personId{}---taxunitId:{}",personId,taxunitId);
        return fileService.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 根据个税档案的boid获取任职受雇实体（当前版本）
     * @param taxfileBoid
     * @return
     */
    private DynamicObject getItcTaxEmployment(Long taxfileBoid) {
        // The taxfile field is matched against the file's boid, and only the current version is
        // loaded; null when none matches.
        QFilter qFilter = new QFilter("taxfile", "=", taxfileBoid);
        qFilter.and("iscurrentversion", "=", "1");
        return employmentService.loadDynamicObject(new QFilter[]{qFilter});
    }

    /**
     * 组装信息
     * @param employee 人员档案
     * @param data 实体信息（在外层已经赋值）
     * @param taxFile 操作对象
     */
    private void assembleTaxFileObj(DynamicObject employee, DynamicObject data, DynamicObject taxFile, Map<String,Object> commonMap){
        // Copies into taxFile only the fields listed as current collaboration fields for
        // itc_taxfile, then replaces person with a freshly loaded record.
        CloudCollaContextHelper instance = CloudCollaContextHelper.getInstance();
        instance.copyPropValue(data,taxFile,instance.parseCurrentCollaFields(commonMap,"itc_taxfile"));
        // Person is always overwritten with the record loaded by id, whatever the copy step wrote.
        DynamicObject person = getHrpiPerson(employee.getLong("person.id"));
        taxFile.set("person", person);
        logger.info("itctaxfile params,org:{},empgroup:{},taxunit:{},taxstatus:{},bsed:{}",
                taxFile.getLong("org.id"),taxFile.getLong("empgroup.id"),taxFile.getLong("taxunit.id"),
                taxFile.getString("taxstatus"),taxFile.getDate("bsed"));
    }


    /**
     * 组装信息
     */
    private void assembleEmploymentObj(DynamicObject empObj,Map<String, Object> fieldRuleMap, boolean changeEmpDate,Map<String, Object> commonDataMap){
        // An absent or empty employment list leaves the record unchanged.
        List<DynamicObject> empList = (List<DynamicObject>) MapUtils.getObject(fieldRuleMap, "itc_employment");
        if(CollectionUtils.isEmpty(empList)){
            return;
        }
        // Only the first computed employment object is used as the source.
        copyObjProps(empObj,empList.get(0),changeEmpDate, commonDataMap);
    }

    /**
     * 赋值
     */
    private void copyObjProps(DynamicObject newObj, DynamicObject oldObj,boolean changeEmpDate,Map<String, Object> commonDataMap){
        // 这里开始处理自定义的协作字段
        Set<String> fields = CloudCollaContextHelper.getInstance()
                .parseCurrentCollaFields(commonDataMap, newObj.getDynamicObjectType().getName());
        // With no collaboration fields configured for the target entity, nothing is copied.
        if(CollectionUtils.isEmpty(fields)){
            return;
        }
        fields.forEach( prop -> {
            logger.info("[colla] ItcTaxFileDataSyncImpl.copyObjProps changeEmpDate = {}",changeEmpDate);
            // Skipping here keeps the record's existing employment date when the caller forbids
            // changing it.
            if("empdate".equals(prop) && !changeEmpDate){
                // 任职受雇的任职受雇日期，不可变
                return;
            }
            // Values are copied as they are, including nulls, so a configured field that is empty
            // in the source clears the target.
            newObj.set(prop,oldObj.get(prop));
            logger.info("[colla] employment params,ItcTaxFileDataSyncImpl prop:{},value:{}",prop,oldObj.get(prop));
        });
    }

    /**
     * 对个税档案执行指定操作，失败时记录错误信息
     * @param operationKey
     * @param taxFiles
     * @param resultMap
     * @return
     */
    private boolean invokeOperate(String operationKey, DynamicObject[] taxFiles,Map<String,Object> resultMap){

        // Runs one operation on a batch of tax files without its own transaction and without
        // throwing: on failure it writes the combined messages into errorMsg and returns false.
        // Code and executeResult are left unchanged, so callers judge success from the return
        // value.
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption option = OperateOption.create();
        // 无权操作
        option.setVariableValue("ishasright", "true");
        // 支持跳过数据权限
        option.setVariableValue("skipCheckDataPermission", "true");
        // 支持跳过特殊字段锁定的检查
        option.setVariableValue("skipCheckSpecialDataPermission", "true");
        // 标记为云协作调用
        option.setVariableValue("cloudcolla", "true");
        long startTime = System.currentTimeMillis();
        // 操作  个税档案
        OperationResult fileResult = opImpl.localInvokeOperation(operationKey, taxFiles, option);
        logger.info("invoke ItcTaxFileDataSyncImpl itcTaxFile op : {}, use time:{}",operationKey,(System.currentTimeMillis() - startTime));
        // The overall message comes first, followed by each validation message with no separator.
        if(!fileResult.isSuccess()){
            StringBuilder msgSb = new StringBuilder();
            msgSb.append(fileResult.getMessage());
            List<IOperateInfo> allErrorOrValidateInfo = fileResult.getAllErrorOrValidateInfo();
            if(!CollectionUtils.isEmpty(allErrorOrValidateInfo)){
                allErrorOrValidateInfo.forEach( obj ->{

                    logger.info("ItcTaxFileDataSync.invokeOperate invoke OP error : operationKey=" + operationKey+" entityNumber = " + "itc_taxfile"+" id = " + obj.getPkValue() + " msg =  " + obj.getMessage());
                    msgSb.append(obj.getMessage());
                });
            }
            resultMap.put("errorMsg",msgSb.toString());
            String errorMsg = "itcTaxFile save/saveAfterAudit validator error:" + resultMap.get("errorMsg");
            logger.info(errorMsg);
            // The caller uses false to decide whether to unsubmit after a failed audit.
            return false;
        }
        logger.info("operationKey:{}, success resultMap code is:{}, errorMsg is:{}",operationKey,resultMap.get("code"), resultMap.get("errorMsg"));
        // Success leaves errorMsg as it was, so an earlier message survives a later successful
        // step.
        return true;
    }
}
