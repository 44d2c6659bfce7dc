/*
 * Builds and refreshes the tax data basic records (itc_taxdatabasic) of one tax task. For each tax
 * file boid it finds the tax file version that overlaps the task's tax period. Boids that already
 * have a record in the task are split from new ones, and both id lists go to one batched
 * multithreaded update task. Creation and update share one pipeline: getPreTaxDataBasicUnitMap
 * loads each version and its declaration history into a PreTaxDataBasicUnit keyed by boid.
 * setTaxDataBasicProperties copies version ids onto the record, versionComparison checks them
 * against the last declared record, and determineChangeType sets change type and declare status.
 * The infoChangeDos list and noChangeTaxFileBoids set filled during comparison must be complete
 * before determineChangeType runs.
 */
package kd.sit.itc.business.taxtask;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.common.SitCommonServiceHelper;
import kd.sit.itc.business.taxtaskguide.task.UpdateAssignTaxDataBasicTask;
import kd.sit.itc.business.taxtaskguide.task.UpdateTaxDataBasicTask;
import kd.sit.itc.common.enums.ChangeTypeEnums;
import kd.sit.itc.common.enums.DeclareStatusEnums;
import kd.sit.itc.common.enums.SrcRefNumEnums;
import kd.sit.itc.common.model.changetypemodel.InfoChangeDo;
import kd.sit.itc.common.model.changetypemodel.OldNewValue;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.TaxTaskStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.SitBaseUtil;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;

/**
 * 生成/更新档案信息
 */
public class InitTaxDataBasicHelper {


    private static final Log LOGGER = LogFactory.getLog(InitTaxDataBasicHelper.class);

    /**
     * Fields read from itc_taxfile by getPreTaxDataBasicUnitMap; boid and taxstatus must stay in
     * the list because later steps key units by boid and branch on taxstatus.
     */
    public static final String SELECTED_PROPS = "id,boid,person,taxunit,org,employment,percre,pereduexp,pertsprop,pernontsprop,personversion,empposorgrel,taxstatus,declarestatus,bsed,bsled,declaremonth";

    public static final String TAX_FILE = "taxfile";

    public static final String TAX_PERSON = "taxperson";

    public static final String YEAR_MONTH = "yearmonth";

    public static final String BIZ_STATUS = "bizstatus";

    public static final String STATUS = "status";

    public static final String TAXUNIT = "taxunit";

    public static final String TAXTASK = "taxtask";

    public static final String DECLARESTATUS = "declarestatus";

    public static final String CALSTATUS = "calstatus";

    public static final String SRCREFNUM = "srcrefnum";

    public static final String ORG = "org";

    public static final String CHANGE_TYPE = "changetype";

    public static final String PREPARE_STATUS = "preparestatus";

    public static final String EMPPOSORGREL = "empposorgrel";

    public static final String PERCRE = "percre";

    public static final String PERNONTSPROP = "pernontsprop";

    public static final String PEREDUEXP = "pereduexp";

    public static final String PERTSPROP = "pertsprop";

    public static final String TAXFILE_BOID = "taxfileboid";

    public static final String PERSON_STATUS = "personstatus";

    /**
     * The taxdatabasicid paths load the version references of the declared record, so
     * versionComparison can read "taxdatabasicid.<prop>.id" for each name in TAXFILE_PROPS without
     * another query.
     */
    public static final String DECLARE_RECORD_SELECTED_PROPS = "changetype,declaremonth,declarestatus,taxfile,modifytime,taxdatabasicid.taxfile,taxdatabasicid.taxcontact,taxdatabasicid.employment,taxdatabasicid.bankcard,taxdatabasicid.investor,taxdatabasicid.overseasperson,taxdatabasicid.specialinfo";

    /**
     * Each name is both a field on the tax data basic record and a path segment under
     * taxdatabasicid in declare records; versionComparison compares these seven ids and keys its
     * data as "itc_" plus the name.
     */
    public static final String[] TAXFILE_PROPS = new String[]{"taxfile", "taxcontact", "employment", "bankcard", "investor", "overseasperson", "specialinfo"};

    /**
     * Field list for existing records; it includes taxfile.boid and taxfile.taxstatus, which
     * versionComparison and doUpdateTaxDataBasic read from a record.
     */
    public static final String EXISTED_TAXDATABASIC_SELECTED_PROPS = "id,changetype,declarestatus,srcrefnum,taxfile.boid,taxfileboid,status,modifier,modifytime,taxfile,taxperson,percre,pernontsprop,pereduexp,pertsprop,empposorgrel,taxunit,org,personstatus,taxfile.taxstatus,taxcontact,employment,bankcard,investor,overseasperson,specialinfo,yearmonth";


    /**
     * 生成或者更新档案
     */
    public static void confirmVersion(TaxTaskEntity taxTaskEntity, IFormView view, boolean async){
        // Used only to put elapsed milliseconds into the numbered progress logs.
        Stopwatch stopwatch = Stopwatch.createStarted();

        LOGGER.info("1---thread is [{}], confirmVersion begin", Thread.currentThread().getName());

        //根据那条任务生成档案检索自然时间段内人员信息的版本
        Map<Long, Long> allTaxFileIdMap = InitTaxDataBasicHelper.getInitedTaxFileIdMap(taxTaskEntity);

        LOGGER.info("2---thread is [{}], task number is [{}], getInitedTaxFileIdMap finish size is [{}], time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), allTaxFileIdMap.size(), stopwatch.elapsed().toMillis());

        // 获取此任务中已生成的档案列表(档案id和档案id.boid的集合)
        Map<String, List<Long>> existedTaxDataBasicIdMap = InitTaxDataBasicHelper.getExistedTaxDataBasicIdMapList(taxTaskEntity);

        LOGGER.info("3---thread is [{}], task number is [{}], existedTaxDataBasicIdMap finish size is [{}], time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), existedTaxDataBasicIdMap.size(), stopwatch.elapsed().toMillis());

        // 获取档案信息是boid的集合
        Set<Long> existedTaxFileBoid = Sets.newHashSet(existedTaxDataBasicIdMap.get("taxFileBoIdList"));
       // itc_taxdatabasic	id
        List<Long> taxDataBasicIdList = existedTaxDataBasicIdMap.get("taxDataBasicIdList");

        // 历史档案中没有新生成档案信息的援引档案id列表
        List<Long> newTaxFileVIdList = Lists.newArrayListWithExpectedSize(allTaxFileIdMap.size());

        // Keeps only versions whose boid has no record in this task yet. Example: allTaxFileIdMap
        // {101→9001, 102→9002} with existing boids {101} gives newTaxFileVIdList [9002].
        allTaxFileIdMap.entrySet().stream().filter(entry -> !existedTaxFileBoid.contains(entry.getKey()))
                .forEach(entry -> newTaxFileVIdList.add(entry.getValue()));

        LOGGER.info("4---thread is [{}],task number is [{}], get newTaxFileVIdList finish size is [{}], time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), newTaxFileVIdList.size(), stopwatch.elapsed().toMillis());

        // 档案更新任务
        UpdateTaxDataBasicTask updateTaxDataBasicTask = new UpdateTaxDataBasicTask(view, taxTaskEntity, allTaxFileIdMap);

        // Existing record ids and new version ids go into the same task under different keys, in
        // batches of 500, so one executor call handles both updates and creations.
        if (!CollectionUtils.isEmpty(taxDataBasicIdList)) {

            // 历史档案中存在新生成档案信息的档案id和档案id id.boid的集合(档案id)
            updateTaxDataBasicTask.addData("existedTaxDataBasicList", 500, taxDataBasicIdList, 1);
        }

        if (!CollectionUtils.isEmpty(newTaxFileVIdList)) {

            // 历史档案中没有新生成档案信息的援引档案id列表（来源档案id id）
            updateTaxDataBasicTask.addData("newTaxFileIdMap", 500, newTaxFileVIdList, 1);
        }

        // When the task has no existing records and no new versions, the executor is not invoked
        // at all and only the stopwatch is stopped.
        if (!CollectionUtils.isEmpty(taxDataBasicIdList) || !CollectionUtils.isEmpty(newTaxFileVIdList)) {
            LOGGER.info("5---thread is [{}], task number is [{}], updateTaxDataBasicTask begin, time is [{}]",
                    Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

            // The async flag is passed through as given; both the prepare and the handle-data
            // thread pools are supplied to the executor.
            MultiThreadTaskExecutor.execute(updateTaxDataBasicTask,
                    async,
                    SITThreadPoolFactory.getTaxtaskPrepareThreadPool(),
                    SITThreadPoolFactory.getTaxtaskHanddataThreadPool());

            LOGGER.info("6---thread is [{}], task number is [{}], updateTaxDataBasicTask finish, time is [{}]",
                    Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
        }

        stopwatch.stop();
    }



    /**
     * Returns the second "_"-separated segment, which is then used as a record field name.
     * Example: "itc_bankcard" gives "bankcard", and "a_b_c" gives only "b". A null or empty key
     * gives "".
     */
    private static String getKey(String originalKey) {

        if (Strings.isNullOrEmpty(originalKey)) {
            return "";
        }

        String[] keyArr = originalKey.split("_");

        if (ArrayUtils.isEmpty(keyArr)) {
            return "";
        }

        return keyArr[1];
    }


    /**
     * Creates records for the given boids and saves them. The query is restricted to these boids,
     * the latest in-period version is picked per boid, and units are built with declaration
     * history. Records are created and saved in their own transaction. On any exception the
     * transaction is rolled back and an empty list is returned instead of rethrowing.
     */
    public static List<DynamicObject> createNewTaxDataBasic(TaxTaskEntity taxTaskEntity, List<Long> taxFileBoidList) {

        // 附加过滤条件
        List<QFilter> otherQFilters = Lists.newArrayList(new QFilter("boid", "in", taxFileBoidList));

        // 查询有档案信息，但是没有生成档案的人员最新版本
        Map<Long, Long> initedTaxFileIdMap = InitTaxDataBasicHelper.getInitedTaxFileIdMapByOtherQFilter(taxTaskEntity, otherQFilters);

        // 将版本放入预处理算档
        List<Long> taxFileFidList = Lists.newArrayList(initedTaxFileIdMap.values());

        //查询最新版本的档案和*最后一次申报档案，静态档案
        Map<Long, PreTaxDataBasicUnit> preTaxDataBasicUnitMap = getPreTaxDataBasicUnitMap(taxFileFidList);

        // Departed boids whose current version was already declared were removed from the unit
        // map, so this list can be shorter than taxFileBoidList.
        List<PreTaxDataBasicUnit> preTaxDataBasicUnitList = Lists.newArrayList(preTaxDataBasicUnitMap.values());

        LOGGER.info("task number is {}, invoke createNewTaxDataBasic and the preTaxDataBasicUnitList size is {}", taxTaskEntity.getNumber(), preTaxDataBasicUnitList.size());

        HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");

        HRBaseServiceHelper taxTaskHelper = new HRBaseServiceHelper("itc_taxtask");

        // 生成数据
        List<DynamicObject> newTaxDataBasic= InitTaxDataBasicHelper.createNewTaxDataBasic(taxTaskEntity,preTaxDataBasicUnitList,null);

        // requiresNew gives the saves their own transaction, so a rollback here does not reach the
        // caller's transaction.
        TXHandle txHandle = TX.requiresNew();

        try {
            // Records are saved before the task status is touched, so the status only changes when
            // the save itself did not throw.
            taxDataBasicHelper.save(newTaxDataBasic.toArray(new DynamicObject[0]));

            LOGGER.info("task number is {}, invoke createNewTaxDataBasic and newTaxDataBasic size is {}", taxTaskEntity.getNumber(), newTaxDataBasic.size());

            // If nothing was created, the task status stays as it was.
            if (!CollectionUtils.isEmpty(newTaxDataBasic)) {
                DynamicObject taskDy = taxTaskHelper.queryOne("id,taskstatus", taxTaskEntity.getId());

                taskDy.set("taskstatus", TaxTaskStatusEnum.INIT_FINISH.getCode());

                taxTaskHelper.saveOne(taskDy);
            }
        } catch (Exception e) {
            // Marking rollback discards both the saved records and any status change made before
            // the failure.
            txHandle.markRollback();

            LOGGER.error("invoke createNewTaxDataBasic and save newTaxDataBasic to DB occur exception:", e);

            return Lists.newArrayListWithExpectedSize(0);
        } finally {
            // Closing in finally ends the transaction on both the success and failure paths.
            txHandle.close();
        }

        return newTaxDataBasic;


    }

    /**
     * 判断当前taxdatabasicDy的版本信息要不要更新
     */
    public static boolean isNeedToUpdateVersion(DynamicObject taxDataBasicDy) {


        // 变动类型不为无变动，且已申报或srcref不为无关联，不更新

        if (ChangeTypeEnums.NO_CHANGE.getCode() != taxDataBasicDy.getInt("changetype")
                && (DeclareStatusEnums.DECLARED.getCode() == taxDataBasicDy.getInt("declarestatus") || !SrcRefNumEnums.NO_REF.getCode().equals(taxDataBasicDy.getString("srcrefnum")))) {
            // A changed record is frozen once it is declared or linked to a source record.
            // Example: changetype CHANGED with declarestatus DECLARED returns false.
            return false;
        }

        // 变动类型为无变动  srcref不为无关联 申报明细的版本信息不更新
        if (ChangeTypeEnums.NO_CHANGE.getCode() == taxDataBasicDy.getInt("changetype") && !SrcRefNumEnums.NO_REF.getCode().equals(taxDataBasicDy.getString("srcrefnum"))) {
            // A no-change record linked to a source record keeps its versions even when
            // undeclared.
            return false;
        }
        // Reached when the change type is no-change with NO_REF, in any declare status, or another
        // change type that is undeclared and has NO_REF.
        return true;
    }


    /**
     * 获取初始化档案的版本信息(使用人员信息最新版本)
     */
    public static Map<Long, Long> getInitedTaxFileIdMap(TaxTaskEntity taxTaskEntity) {
        // A null extra filter list means only the tax unit and period filters apply, so every boid
        // of the task's tax units is returned.
        return InitTaxDataBasicHelper.getInitedTaxFileIdMapByOtherQFilter(taxTaskEntity, null);
    }

    /**
     * 真正获取自然时间段内 人员信息 的版本
     */
    public static Map<Long, Long> getInitedTaxFileIdMapByOtherQFilter(TaxTaskEntity taxTaskEntity, List<QFilter> otherQFilters) {

        // Limits versions to the task's tax units, taken from the keys of its tax unit map.
        QFilter taxUnitFilter = new QFilter("taxunit.id", "in", taxTaskEntity.getTaxUnitMap().keySet());


        List<QFilter> otherQfilterList = new ArrayList<>(10);
        otherQfilterList.add(taxUnitFilter);

        if (!CollectionUtils.isEmpty(otherQFilters)) {
            otherQfilterList.addAll(otherQFilters);
        }

        //不过滤人员

        List<QFilter> qFilters = InitTaxDataBasicHelper.packageQFilterList(taxTaskEntity, otherQfilterList);

        DataSet dataSet = null;

        DataSet countDataSet = null;

        Map<Long, Long> taxFileMap = null;

        try {

            // boid，版本，开始日期
            dataSet = QueryServiceHelper.queryDataSet(SitCommonServiceHelper.class.getName(),
                    "itc_taxfile",
                    "id,boid,bsed",
                    qFilters.toArray(new QFilter[0]),
                    "bsed desc");

            // Counting runs on a copy so that dataSet itself can still be iterated in full below.
            countDataSet = dataSet.copy();

            // The count is used only to size the map; with distinct false it counts rows, so it
            // can exceed the number of boids.
            int total = countDataSet.count("boid", false);

            taxFileMap = Maps.newHashMapWithExpectedSize(total);

            // Rows arrive sorted by bsed descending, and putIfAbsent keeps the first row per boid,
            // so each boid maps to the version with the latest start date. Example: boid 7 with
            // rows (id 50, March) and (id 40, January) maps to 50.
            for (Row row : dataSet) {
                Long id = row.getLong("id");//版本
                Long boid = row.getLong("boid");//人id
                taxFileMap.putIfAbsent(boid,id);
            }

        } finally {
            // Both datasets are closed in finally, even when iteration throws.
            if(dataSet != null){
                dataSet.close();
            }

            if(countDataSet != null){
                countDataSet.close();
            }
        }

        return taxFileMap;
    }



    /**
     * Adds the period and state filters for tax file versions. With a null task the extra filters
     * are returned unchanged and no period restriction applies.
     */
    public static List<QFilter> packageQFilterList(TaxTaskEntity taxTaskEntity, List<QFilter> otherQFilterList) {
        if (Objects.isNull(taxTaskEntity)) {
            return otherQFilterList;
        }

        // 自然时间段的开始时间
        TaxPeriodEntity taxPeriodEntity = taxTaskEntity.getTaxPeriodEntity();

        // 当前非有效版本
        QFilter filter = new QFilter("iscurrentversion", "=", YesOrNoEnum.NO.getCode());

        // 版本开始日期在结束日期前
        QFilter bsedFilter = new QFilter("bsed", "<", taxPeriodEntity.getEndDate());

        // 版本结束日期在开始日期后
        QFilter bsledFilter = new QFilter("bsled", ">", taxPeriodEntity.getStartDate());

        // 已生效
        QFilter statusFilter = new QFilter("status", "=", "C");

        //数据状态
        QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{"2","1","0"});



        // The period check is an overlap with strict bounds. Example: for a January period, a
        // version from mid-December to mid-January passes, but one whose bsed equals the period
        // end date does not. The extra filters are appended after these base filters.
        List<QFilter> qFilters = Lists.newArrayList(filter, bsedFilter, bsledFilter, statusFilter,dataStatusFilter);

        if (!CollectionUtils.isEmpty(otherQFilterList)) {
            qFilters.addAll(otherQFilterList);
        }
        return qFilters;
    }

    /**
     * 返回的existedTaxDataBasic中存放taxDataBasicId,taxFileBoId列表
     */
    public static Map<String, List<Long>> getExistedTaxDataBasicIdMapList(TaxTaskEntity taxTaskEntity) {
        // Records of this task only; records whose status is D or E are left out.
        QFilter taxTaskFilter = new QFilter("taxtask.id", "=", taxTaskEntity.getId());

        QFilter statusFilter = new QFilter("status", "not in", Arrays.asList("D", "E"));

        List<QFilter> filters = Lists.newArrayList(taxTaskFilter, statusFilter);


        DataSet dataSet = null;
        DataSet copy = null;
        Map<String, List<Long>> existedTaxDataBasicIdMap = Maps.newHashMapWithExpectedSize(2);

        try {
            dataSet = QueryServiceHelper.queryDataSet(SitCommonServiceHelper.class.getName(), "itc_taxdatabasic", "id,taxfile.boid", filters.toArray(new QFilter[0]), "");
            // 复制数据集用于计数
            copy = dataSet.copy();

            // 档案的id的数量
            int totalNum = copy.count("id", true);

            copy.close();

            List<Long> taxDataBasicIdList = Lists.newArrayListWithExpectedSize(totalNum);

            List<Long> taxFileBoIdList = Lists.newArrayListWithExpectedSize(totalNum);

            // Both keys are put into the map before any row is read, so they exist even when the
            // task has no records; confirmVersion builds a set from the boid list directly.
            existedTaxDataBasicIdMap.put("taxDataBasicIdList", taxDataBasicIdList);
            existedTaxDataBasicIdMap.put("taxFileBoIdList", taxFileBoIdList);

            // The two lists are parallel: index i in each comes from the same row. The boid list
            // may contain duplicates when several records share a tax file boid.
            for (Row row : dataSet) {
                Long id = row.getLong("id");//存放档案的id id

                Long taxFileBoId = row.getLong("taxfile.boid");//放人中id boid

                taxDataBasicIdList.add(id);

                taxFileBoIdList.add(taxFileBoId);
            }

        } finally {
            if(dataSet != null){
                dataSet.close();
            }

            if(copy != null){
                copy.close();
            }
        }

        return existedTaxDataBasicIdMap;
    }



    /**
     * Re-runs the update for a given set of existing records. An empty input returns an empty list
     * at once. The work runs with async false, in batches of 500, against the latest in-period
     * versions of the whole task.
     */
    public static List<DynamicObject> updateAssignTaxDataBasicDys(IFormView view, TaxTaskEntity taxTaskEntity, List<DynamicObject> taxDataBasicDys) {

        if (CollectionUtils.isEmpty(taxDataBasicDys)) {
            return Lists.newArrayListWithExpectedSize(0);
        }


        Map<Long, Long> allTaxFileIdMap = InitTaxDataBasicHelper.getInitedTaxFileIdMap(taxTaskEntity);

        // 档案更新任务
        UpdateAssignTaxDataBasicTask updateAssignTaxDataBasicTask = new UpdateAssignTaxDataBasicTask(view, taxTaskEntity, allTaxFileIdMap);

        updateAssignTaxDataBasicTask.addData(500, taxDataBasicDys);
        LOGGER.info("Trace By Alex: start updateAssignTaxDataBasicTask");
        BatchResult<PreTaxDataBasicUnit> batchResult = MultiThreadTaskExecutor.execute(updateAssignTaxDataBasicTask,
                false,
                SITThreadPoolFactory.getTaxtaskPrepareThreadPool(),
                SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
        LOGGER.info("Trace By Alex: end updateAssignTaxDataBasicTask");
        // If the batch result does not report success, any successful units are discarded and an
        // empty list is returned.
        if (batchResult.isSuccess()) {

            List<PreTaxDataBasicUnit> successResult = batchResult.getSuccessResult();



            // Each successful unit carries its updated record, which determineChangeType attached
            // through setTaxDataBasic.
            return successResult.stream().map(PreTaxDataBasicUnit::getTaxDataBasic).collect(Collectors.toList());

        }

        return Lists.newArrayListWithExpectedSize(0);


    }


    /**
     * 过滤掉不需要更新版本信息的档案
     */
    public static void filterUpdatedTaxDataBasic(Map<Long, DynamicObject> updateTaxDataBasicMap,Map<Long,DynamicObject> unUpdatedTaxDataBasic) {

        // Mutates both maps. Entries that isNeedToUpdateVersion rejects move into
        // unUpdatedTaxDataBasic under the same boid key, and the rest stay for a full version
        // update.
        if (CollectionUtils.isEmpty(updateTaxDataBasicMap)) {
            return;
        }

        Iterator<Map.Entry<Long,DynamicObject>> iterator = updateTaxDataBasicMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Long,DynamicObject> entry = iterator.next();
            Long taxFileBoid = entry.getKey();
            DynamicObject taxDataBasicDy = entry.getValue();
            // 不需要更新版本信息的档案移入unUpdatedTaxDataBasic
            if (!isNeedToUpdateVersion(taxDataBasicDy)) {
                unUpdatedTaxDataBasic.put(taxFileBoid,taxDataBasicDy);
                // Removal goes through the iterator so the map can shrink during the loop without
                // a ConcurrentModificationException.
                iterator.remove();
            }
        }
    }


    /**
     * 获取申报记录
     */
    public static Map<Long,List<DynamicObject>> getDeclareRecordMap(List<Long> taxFileBoidList)
    {
        // Returns declared person declaration records grouped by tax file boid. Boids with no
        // declared record are absent from the result, not mapped to an empty list.
        HRBaseServiceHelper declareRecordHelper = new HRBaseServiceHelper("itc_persondeclarerecord");

        // The boid list is matched against taxfile.id of the declare record, and the same
        // taxfile.id value is the grouping key below.
        QFilter taxFileBoidFilter = new QFilter("taxfile.id", "in", taxFileBoidList);

        // 已申报
        QFilter declareStatusFilter = new QFilter("declarestatus", "=", YesOrNoEnum.YES.getCode());

        // Declarations whose linked tax data basic record has status D or E are ignored.
        QFilter taxDataBasicFilter = new QFilter("taxdatabasicid.status", "not in", Arrays.asList("D", "E"));

        List<QFilter> qFilters = Lists.newArrayList(declareStatusFilter,taxFileBoidFilter,taxDataBasicFilter);

        /*已申报的人员信息中筛选最新的档案id和档案id.boid、申报时间*/
        DynamicObject[] dynamicObjects = declareRecordHelper.query(DECLARE_RECORD_SELECTED_PROPS,
                qFilters.toArray(new QFilter[0]),
                "modifytime desc");

        // 档案boid，所有申报记录
        Map<Long,List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(dynamicObjects.length);

        for (DynamicObject dynamicObject : dynamicObjects) {
            // Rows come sorted by modifytime descending and keep that order in each list, so index
            // 0 is the latest declaration; getPreTaxDataBasicUnitMap relies on this.
            List<DynamicObject> declareRecords = result.computeIfAbsent(dynamicObject.getLong("taxfile.id"), key-> new ArrayList<>(10));
            declareRecords.add(dynamicObject);
        }

        return result;
    }



    /**
     * Builds unsaved records, one per unit, for the task. A null type gives the helper's empty
     * itc_taxdatabasic object; otherwise instances of the given type are created. Change type and
     * declare status are filled only after all records exist, because determineChangeType works on
     * the whole batch.
     */
    public static List<DynamicObject> createNewTaxDataBasic(TaxTaskEntity taxTaskEntity,List<PreTaxDataBasicUnit> preTaxDataBasicUnits,DynamicObjectType dynamicObjectType) {
        LOGGER.info("Trace By Alex: createNewTaxDataBasic start");
        HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");

        // 静态版本
        List<DynamicObject> taxFileDys = preTaxDataBasicUnits.stream().map(PreTaxDataBasicUnit::getTaxFileDy).collect(Collectors.toList());

        // Units keyed by boid; when two units share a boid, the first one is kept.
        Map<Long, PreTaxDataBasicUnit> preTaxDataBasicUnitMap = preTaxDataBasicUnits.stream().collect(Collectors.toMap(PreTaxDataBasicUnit::getTaxFileBoid, unit -> unit, (k1, k2) -> k1));

        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(preTaxDataBasicUnits.size());

        List<InfoChangeDo> infoChangeDos = Lists.newArrayListWithExpectedSize(preTaxDataBasicUnits.size());

        Set<Long> noChangeTaxFileBoids = Sets.newHashSetWithExpectedSize(preTaxDataBasicUnits.size());

        // 档案和版本信息
        TaxPeriodEntity taxPeriodEntity = taxTaskEntity.getTaxPeriodEntity();
        // Finds, per attachment kind, the latest version id for each boid within the period. The
        // outer keys are turned into record field names by getKey.
        Map<String, Map<Long, Long>> versionMap = TaxFileInfoServiceFactory.findLatestVersionByFileBoIdsAndDate("itc",
                Lists.newArrayList(preTaxDataBasicUnitMap.keySet()),
                taxPeriodEntity.getStartDate(),
                taxPeriodEntity.getEndDate());
        LOGGER.info("Trace By Alex: createNewTaxDataBasic findLatestVersionByFileBoIdsAndDate {0}" , taxFileDys.size());
        for (DynamicObject taxFileDy : taxFileDys) {

            DynamicObject taxDataBasicDy;

            if (Objects.isNull(dynamicObjectType)) {
                taxDataBasicDy = taxDataBasicHelper.generateEmptyDynamicObject();
            } else {
                taxDataBasicDy = (DynamicObject) dynamicObjectType.createInstance();
            }


            // System properties are set before the business fields so the fields below are not
            // overwritten by initialisation.
            SitBaseUtil.initSystemProp(taxDataBasicDy);


            // 涉税任务
            taxDataBasicDy.set("taxtask", taxTaskEntity.getId());

            // 核算期
            taxDataBasicDy.set(YEAR_MONTH, taxTaskEntity.yearMonth());

            // 业务状态为否
            taxDataBasicDy.set(BIZ_STATUS, YesOrNoEnum.NO.getCode());

            // 计算状态为否
            taxDataBasicDy.set(CALSTATUS, YesOrNoEnum.NO.getCode());
           // 状态 已生效

            taxDataBasicDy.set(STATUS, "C");

            // 准备状态为否
            taxDataBasicDy.set(PREPARE_STATUS, YesOrNoEnum.NO.getCode());

            // 来源档案号，当前为无关联
            taxDataBasicDy.set(SRCREFNUM, SrcRefNumEnums.NO_REF.getCode());

            // 设置版本信息 和 变动信息
            setTaxDataBasicProperties(preTaxDataBasicUnitMap, infoChangeDos, noChangeTaxFileBoids, versionMap, taxFileDy, taxDataBasicDy);

            // The record is added before its change type is known; determineChangeType fills
            // changetype and declarestatus after the loop.
            result.add(taxDataBasicDy);

        }

        // 变动判断

        InitTaxDataBasicHelper.determineChangeType(result, infoChangeDos, noChangeTaxFileBoids,preTaxDataBasicUnitMap);
        LOGGER.info("Trace By Alex: createNewTaxDataBasic determineChangeType");
        // Each unit used here now also holds its record through setTaxDataBasic.
        return result;
    }

    /**
     * 生成档案时的设置属性 包含版本信息和变动信息
     */
    private static void setTaxDataBasicProperties(Map<Long, PreTaxDataBasicUnit> preTaxDataBasicUnitMap, List<InfoChangeDo> infoChangeDos, Set<Long> noChangeTaxFileBoids, Map<String, Map<Long, Long>> versionMap, DynamicObject taxFileDy, DynamicObject taxDataBasicDy) {
        // 静态版本信息
        taxDataBasicDy.set(TAX_FILE, taxFileDy);

        // 静态版本boid
        taxDataBasicDy.set(TAXFILE_BOID, taxFileDy.getLong("boid"));

        // 人员版本、各附表版本、纳税单位、组织、人员状态
        taxDataBasicDy.set(TAX_PERSON, taxFileDy.getLong("personversion.id"));
        // Attachment, person, tax unit and org ids are copied from the chosen tax file version.
        // PERSON_STATUS takes the version's taxstatus.
        taxDataBasicDy.set(PERCRE, taxFileDy.getLong("percre.id"));
        taxDataBasicDy.set(PERNONTSPROP, taxFileDy.getLong("pernontsprop.id"));
        taxDataBasicDy.set(PEREDUEXP, taxFileDy.getLong("pereduexp.id"));
        taxDataBasicDy.set(PERTSPROP, taxFileDy.getLong("pertsprop.id"));
        taxDataBasicDy.set(EMPPOSORGREL, taxFileDy.getLong("empposorgrel.id"));
        taxDataBasicDy.set(TAXUNIT, taxFileDy.getLong("taxunit.id"));
        taxDataBasicDy.set(ORG, taxFileDy.getLong("org.id"));
        taxDataBasicDy.set(PERSON_STATUS, taxFileDy.getString("taxstatus"));

        // In-period versions from versionMap override the ids copied above only where the service
        // returned an id for this boid. Example: {"itc_bankcard": {7→88}} sets bankcard to 88 for
        // boid 7. Overrides must run before versionComparison, because it compares the final field
        // values.
        if(!CollectionUtils.isEmpty(versionMap)){
            for (Map.Entry<String, Map<Long, Long>> versionEntry : versionMap.entrySet()) {
                String key = getKey(versionEntry.getKey());
                Long versionDyId = versionEntry.getValue().get(taxFileDy.getLong("boid"));
                if(Objects.nonNull(versionDyId)){
                    taxDataBasicDy.set(key,versionDyId);
                }
            }
        }

        // 对比附表的信息
        InitTaxDataBasicHelper.versionComparison(preTaxDataBasicUnitMap, infoChangeDos, noChangeTaxFileBoids, taxDataBasicDy);
    }

    /**
     * 判断变动类型
     */
    private static void determineChangeType(List<DynamicObject> taxDataBasicDys, List<InfoChangeDo> infoChangeDos, Set<Long> noChangeTaxFileBoids, Map<Long, PreTaxDataBasicUnit> preTaxDataBasicUnitMap) {

        // Stopwatch and logs only report timing and inputs.
        LOGGER.info("in determineChangeType, preTaxDataBasicUnitMap value is:{}",preTaxDataBasicUnitMap.values().toString());
        LOGGER.info("invoke KeyBizInfoChangedHelper.judgeKeyBizInfoChanged boids is :{}", infoChangeDos.toString());
        Stopwatch stopwatch = Stopwatch.createStarted();

        LOGGER.info("1---thread is [{}], judgeKeyBizInfoChanged begin",
                Thread.currentThread().getName());

        // 静态版本是否变动
        KeyBizInfoChangedHelper.judgeKeyBizInfoChanged(infoChangeDos);

        LOGGER.info("2---thread is [{}], judgeKeyBizInfoChanged finish, time is [{}]",
                Thread.currentThread().getName(),  stopwatch.elapsed().toMillis());

        stopwatch.stop();

        // Built after judgeKeyBizInfoChanged has set the change flag on each InfoChangeDo; the
        // first entry per boid is kept.
        Map<Long, InfoChangeDo> infoChangeDoMap = infoChangeDos.stream().collect(Collectors.toMap(InfoChangeDo::getTaxFileBoId, res -> res, (k1, k2) -> k1));
        for (DynamicObject taxDataBasicDy : taxDataBasicDys) {

            // The boid is read through the record's taxfile reference, and each record's boid is
            // expected to have a unit in preTaxDataBasicUnitMap.
            Long taxFileBoid = taxDataBasicDy.getLong("taxfile.boid");

            PreTaxDataBasicUnit preTaxDataBasicUnit = preTaxDataBasicUnitMap.get(taxFileBoid);

            // Attaching the record lets callers collect results from units, as
            // updateAssignTaxDataBasicDys does.
            preTaxDataBasicUnit.setTaxDataBasic(taxDataBasicDy);

            DynamicObject lastDeclareRecord = preTaxDataBasicUnit.getLastDeclareRecord();

            DynamicObject taxFileDy = preTaxDataBasicUnit.getTaxFileDy();

            // No declaration history at all means the person is declared as new.
            if (null == lastDeclareRecord) {
                taxDataBasicDy.set("changetype", ChangeTypeEnums.NEW.getCode());
                setDeclareStatus(taxDataBasicDy);
                continue;
            }

            // 上次申报的变动类型
            int lastChangeType = lastDeclareRecord.getInt(CHANGE_TYPE);
            // 当前档案的纳税状态
            String taxStatus = taxFileDy.getString("taxstatus");

            // 上次申报是减员，当前档案是在任
            if (ChangeTypeEnums.DECREASE.getCode() == lastChangeType && YesOrNoEnum.YES.getCode().equals(taxStatus)) {
                // Last declared as a decrease but the tax status is YES again, so the person is
                // declared as new again.
                taxDataBasicDy.set("changetype", ChangeTypeEnums.NEW.getCode());
                setDeclareStatus(taxDataBasicDy);
                continue;
            }

            // 上次申报不是减员
            if (ChangeTypeEnums.DECREASE.getCode() != lastChangeType && YesOrNoEnum.NO.getCode().equals(taxStatus)) {
                // 档案是离职，但是最后一次申报记录不是减员情况
                taxDataBasicDy.set("changetype", ChangeTypeEnums.DECREASE.getCode());
                // Tax status NO while the last declaration was not a decrease yields a decrease. A
                // last decrease with status NO skips both branches and falls through to the
                // comparison checks below.
                setDeclareStatus(taxDataBasicDy);
                continue;
            }

            // 附表版本均与上次申报一致
            if (noChangeTaxFileBoids.contains(taxFileBoid)) {
                // All seven attachment ids matched the last declaration and the status is YES, as
                // found by versionComparison.
                taxDataBasicDy.set("changetype", ChangeTypeEnums.NO_CHANGE.getCode());
                setDeclareStatus(taxDataBasicDy);
                continue;
            }

            InfoChangeDo infoChangeDo = infoChangeDoMap.get(taxFileBoid);

            if (Objects.nonNull(infoChangeDo)) {

                boolean infoChange = infoChangeDo.getInfoChange();
                if (infoChange) {
                    // 人员档案信息变动
                    taxDataBasicDy.set("changetype", ChangeTypeEnums.CHANGED.getCode());
                } else {
                    // The key business info check found no change, so the record counts as
                    // unchanged even though some ids differed.
                    taxDataBasicDy.set("changetype", ChangeTypeEnums.NO_CHANGE.getCode());
                }
            } else {
                // No comparison data exists for this boid, so the ALL change type is used.
                taxDataBasicDy.set("changetype", ChangeTypeEnums.ALL.getCode());
            }

            // Every branch ends with the declare status derived from the final change type.
            setDeclareStatus(taxDataBasicDy);
        }

    }

    /**
     * 根据档案是否变动来设置申报状态
     */
    private static void setDeclareStatus(DynamicObject taxDataBasicDy) {
        // NO_CHANGE marks the record with YES; every other change type marks it with NO.
        int changeType = taxDataBasicDy.getInt("changetype");
        if(ChangeTypeEnums.NO_CHANGE.getCode() == changeType){
            // 无变动,申报状态为是
            taxDataBasicDy.set("declarestatus", YesOrNoEnum.YES.getCode());
        }else{
            // 有变动,申报状态为否
            taxDataBasicDy.set("declarestatus", YesOrNoEnum.NO.getCode());
        }
    }

    /**
     * 初始化档案准备单元，含动态+静态+无变化
     */
    public static Map<Long, PreTaxDataBasicUnit> getPreTaxDataBasicUnitMap(List<Long> taxFileFidList)
    {
        // An empty exempt set means no version is spared from the departed-and-declared removal.
        return InitTaxDataBasicHelper.getPreTaxDataBasicUnitMap(taxFileFidList, Sets.newHashSetWithExpectedSize(0));
    }

    /**
     * 初始化档案准备单元，含动态+静态+无变化
     */
    public static Map<Long, PreTaxDataBasicUnit> getPreTaxDataBasicUnitMap(List<Long> taxFileFidList, Set<Long> unUpdatedTaxFileVIds) {
        // Appends to the caller's list in place; an id present in both collections appears twice,
        // which the "in" filter tolerates.
        if (!CollectionUtils.isEmpty(unUpdatedTaxFileVIds)) {
            taxFileFidList.addAll(unUpdatedTaxFileVIds);
        }
        // 人员信息
        HRBaseServiceHelper taxFileHelper = new HRBaseServiceHelper("itc_taxfile");

        Map<Long, PreTaxDataBasicUnit> map = Maps.newHashMapWithExpectedSize(taxFileFidList.size());
        DynamicObject[] taxFileDys = taxFileHelper.query(SELECTED_PROPS, new QFilter[]{new QFilter("id", "in", taxFileFidList)});

        // Units are keyed by boid; if two loaded versions share a boid, the one later in the array
        // replaces the earlier.
        Arrays.stream(taxFileDys).forEach(dy -> {
            Long taxFileFid = dy.getLong("id");//档案id
            Long taxFileBoid = dy.getLong("boid");//档案boid

            PreTaxDataBasicUnit preTaxDataBasicUnit = new PreTaxDataBasicUnit();

            preTaxDataBasicUnit.setTaxFileVId(taxFileFid);
            preTaxDataBasicUnit.setTaxFileBoid(taxFileBoid);
            preTaxDataBasicUnit.setTaxFileDy(dy);// 静态版本map

            map.put(taxFileBoid, preTaxDataBasicUnit);
        });

        // Declaration history is loaded once for all boids instead of per unit.
        Map<Long, List<DynamicObject>> declareRecordMap = getDeclareRecordMap(Lists.<Long>newArrayList(map.keySet()));

        Iterator<Map.Entry<Long, PreTaxDataBasicUnit>> iterator = map.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Long, PreTaxDataBasicUnit> entry = iterator.next();
            Long taxFileBoid = entry.getKey();
            PreTaxDataBasicUnit preTaxDataBasicUnit = entry.getValue();
            Long taxFileVId = preTaxDataBasicUnit.getTaxFileVId();
            // 档案最新版本申报记录
            List<DynamicObject> declareRecords = declareRecordMap.get(taxFileBoid);

            // Units without declarations are marked undeclared with no last record and are never
            // removed.
            if(CollectionUtils.isEmpty(declareRecords)){
                // 无申报记录
                preTaxDataBasicUnit.setCurrentVersionIsDeclared(Boolean.FALSE);
                preTaxDataBasicUnit.setLastDeclareRecord(null);
                continue;
            }

            // 取最后一次申报
            DynamicObject lastDeclareRecord = declareRecords.get(0);

            // The latest declaration becomes the baseline for versionComparison and
            // determineChangeType.
            preTaxDataBasicUnit.setLastDeclareRecord(lastDeclareRecord);
            // 当前档案已申报过 设置已申报的
            for (DynamicObject declareRecord : declareRecords) {
                // The current version counts as declared if any declared record points at this
                // exact tax file version id.
                Long declareRecordTaxFileVId = declareRecord.getLong("taxdatabasicid.taxfile.id");
                if (taxFileVId.equals(declareRecordTaxFileVId)) {
                    preTaxDataBasicUnit.setCurrentVersionIsDeclared(Boolean.TRUE);
                    break;
                }
            }

            // The local keeps the value from before the default is applied, so when no match was
            // found the removal test below sees null and keeps the unit.
            Boolean currentVersionIsDeclared = preTaxDataBasicUnit.getCurrentVersionIsDeclared();
            if(null == currentVersionIsDeclared){
                preTaxDataBasicUnit.setCurrentVersionIsDeclared(Boolean.FALSE);
            }

            String taxStatus = preTaxDataBasicUnit.getTaxFileDy().getString("taxstatus");


            // 离职人员且当前版本已申报过，且不在不更新版本的列表中，则不再生成档案
            if(null != currentVersionIsDeclared && YesOrNoEnum.NO.getCode().equals(taxStatus) && currentVersionIsDeclared
                    && (CollectionUtils.isEmpty(unUpdatedTaxFileVIds) || !unUpdatedTaxFileVIds.contains(taxFileVId)) ){
                // A departed person whose current version was already declared gets no record,
                // unless the version is in the exempt set. Example: version 9002 with tax status
                // NO and a declaration on 9002 is removed unless 9002 is exempt.
                iterator.remove();
            }
        }

        return map;
    }

    /**
     * 更新已营生成，但是又被批量修改过的档案
     */
    public static void doUpdateTaxDataBasic(TaxTaskEntity taxTaskEntity, Map<Long, DynamicObject> updateTaxDataBasicMap, Map<Long, Long> updatedTaxFileIdMap, List<DynamicObject> abandonedTaxDataBasicDys,Map<Long,DynamicObject> unUpdatedTaxDataBasic) {

        // Returns only when both the updated and the not-updated inputs are empty.
        if (CollectionUtils.isEmpty(updatedTaxFileIdMap) && CollectionUtils.isEmpty(unUpdatedTaxDataBasic)) {
            return;
        }

        Stopwatch stopwatch = Stopwatch.createStarted();

        LOGGER.info("1---thread is [{}], doUpdateTaxDataBasic begin, updatedTaxFileIdMap size is [{}]",
                Thread.currentThread().getName(), updatedTaxFileIdMap.size());

        // 不更新版本信息的档案id.boid
        Map<Long, Long> unUpdatedTaxFileIdMap = Maps.newHashMapWithExpectedSize(0);
        if (!CollectionUtils.isEmpty(unUpdatedTaxDataBasic)) {

            // Maps boid to the taxfile id already on each frozen record; the first record wins for
            // a shared boid. These versions are exempt from removal below.
            unUpdatedTaxFileIdMap = unUpdatedTaxDataBasic.values().stream().collect(Collectors.toMap(dy -> dy.getLong("taxfile.boid"), dy -> dy.getLong("taxfile.id"), (k1, k2) -> k1));
        }

        // 不更新版本信息的档案也以静态信息视角获取准备类型数据，用于去判断变动
        Map<Long, PreTaxDataBasicUnit> preTaxDataBasicUnitMap = getPreTaxDataBasicUnitMap(Lists.newArrayList(updatedTaxFileIdMap.values()), Sets.newHashSet(unUpdatedTaxFileIdMap.values()));

        // Frozen records' versions are loaded alongside the updated ones so they get units and
        // declaration history for comparison.
        List<PreTaxDataBasicUnit> preTaxDataBasicUnits = Lists.newArrayList(preTaxDataBasicUnitMap.values());

        LOGGER.info("2---thread is [{}], task number is [{}], getPreTaxDataBasicUnitMap finish size is [{}], time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), preTaxDataBasicUnitMap.size(), stopwatch.elapsed().toMillis());

        // Boids that were to be updated but got no unit were removed as departed-and-declared or
        // not found. Example: updated {1,2,3} with units {1,3} gives abandon {2}.
        Set<Long> updateBoidSet = Sets.newHashSet(preTaxDataBasicUnitMap.keySet());
        Set<Long> abandonBoidSet = Sets.newHashSet(updatedTaxFileIdMap.keySet());
        abandonBoidSet.removeAll(updateBoidSet);
        // Their records move from updateTaxDataBasicMap into abandonedTaxDataBasicDys, so both
        // maps passed in are mutated.
        Iterator<Map.Entry<Long, DynamicObject>> it = updateTaxDataBasicMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, DynamicObject> entry = it.next();
            if (abandonBoidSet.contains(entry.getKey())) {
                abandonedTaxDataBasicDys.add(entry.getValue());
                it.remove();
            }
        }

        List<InfoChangeDo> infoChangeDos = Lists.newArrayListWithExpectedSize(preTaxDataBasicUnits.size());

        // 保存无变动的档案
        Set<Long> noChangeTaxFileBoids = Sets.newHashSetWithExpectedSize(preTaxDataBasicUnits.size());

        LOGGER.info("3---thread is [{}], task number is [{}], before findLatestVersionByFileBoIdsAndDate, time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
        // 档案和版本信息
        List<Long> taxFileBoIds = Lists.newArrayList(preTaxDataBasicUnitMap.keySet());
        // Frozen boids are left out of the version lookup, so their version fields are never
        // refreshed here.
        if(!CollectionUtils.isEmpty(unUpdatedTaxFileIdMap)){
            taxFileBoIds.removeAll(unUpdatedTaxFileIdMap.keySet());
        }
        TaxPeriodEntity taxPeriodEntity = taxTaskEntity.getTaxPeriodEntity();
        Map<String, Map<Long, Long>> versionMap = TaxFileInfoServiceFactory.findLatestVersionByFileBoIdsAndDate("itc",
                taxFileBoIds,
                taxPeriodEntity.getStartDate(),
                taxPeriodEntity.getEndDate());

        LOGGER.info("4---thread is [{}], task number is [{}], after findLatestVersionByFileBoIdsAndDate, time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

        //含更新版本信息的档案的变动判断
        for (Map.Entry<Long, DynamicObject> entry : updateTaxDataBasicMap.entrySet()) {
            Long taxFileBoid = entry.getKey();

            // Only records still in updateTaxDataBasicMap get new version ids; their boids all
            // have units, since the abandoned ones were removed above.
            DynamicObject taxDataBasicDy = entry.getValue();

            // 静态版本，用于变动判断
            DynamicObject taxFileDy = preTaxDataBasicUnitMap.get(taxFileBoid).getTaxFileDy();

            // Update-time system properties are set before fields are rewritten.
            SitBaseUtil.initSystemProp4Update(taxDataBasicDy);
            // 设置版本信息 和 变动信息
            setTaxDataBasicProperties(preTaxDataBasicUnitMap, infoChangeDos, noChangeTaxFileBoids, versionMap, taxFileDy, taxDataBasicDy);
        }

        // 不更新版本档案的变动判断
        for (Map.Entry<Long, DynamicObject> entry : unUpdatedTaxDataBasic.entrySet()) {
            // Frozen records keep their existing version fields and only go through the comparison
            // against the last declaration.
            DynamicObject taxDataBasicDy = entry.getValue();
            SitBaseUtil.initSystemProp4Update(taxDataBasicDy);
            versionComparison(preTaxDataBasicUnitMap, infoChangeDos, noChangeTaxFileBoids, taxDataBasicDy);
        }


        LOGGER.info("5---thread is [{}], task number is [{}], after updating taxdatabasic dys, time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
        LOGGER.info("in doUpdateTaxDataBasic, updateTaxDataBasicMap.values() is:{}", updateTaxDataBasicMap.values().stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));
        LOGGER.info("in doUpdateTaxDataBasic, infoChangeDos is:{}", infoChangeDos.toString());
        LOGGER.info("in doUpdateTaxDataBasic, noChangeTaxFileBoids is:{}", noChangeTaxFileBoids.toString());
        LOGGER.info("in doUpdateTaxDataBasic, preTaxDataBasicUnitMap. is:{}", preTaxDataBasicUnitMap.values().toString());
        // Both groups take part in one change type pass, so their comparison data is judged
        // together.
        List<DynamicObject> taxDataBasicDys = Lists.newArrayList(updateTaxDataBasicMap.values());
        if(!CollectionUtils.isEmpty(unUpdatedTaxDataBasic)){
            taxDataBasicDys.addAll(unUpdatedTaxDataBasic.values());
        }
        InitTaxDataBasicHelper.determineChangeType(taxDataBasicDys, infoChangeDos, noChangeTaxFileBoids, preTaxDataBasicUnitMap);

        // Timing log only; records are changed in memory and not saved by this method.
        LOGGER.info("6---thread is [{}], task number is [{}], after determineChangeType, time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
        stopwatch.stop();
    }

    /**
     * 静态版本与申报版本（最后一次申报版本）进行比较
     */
    private static void versionComparison(Map<Long, PreTaxDataBasicUnit> preTaxDataBasicUnitMap, List<InfoChangeDo> infoChangeDos, Set<Long> noChangeTaxFileBoids, DynamicObject taxDataBasicDy) {
        // Both boid and tax status are read through the record's taxfile reference, not from the
        // unit's tax file version.
        Long taxFileBoid = taxDataBasicDy.getLong("taxfile.boid");
        String taxStatus = taxDataBasicDy.getString("taxfile.taxstatus");

        PreTaxDataBasicUnit preTaxDataBasicUnit = preTaxDataBasicUnitMap.get(taxFileBoid);
        // 上次申报记录
        DynamicObject lastDeclareRecord = preTaxDataBasicUnit.getLastDeclareRecord();

        // Without a last declaration nothing is recorded, and determineChangeType later sets NEW
        // for that record.
        if(Objects.nonNull(lastDeclareRecord)){
            InfoChangeDo infoChangeDo = new InfoChangeDo();
            infoChangeDo.setTaxFileBoId(taxFileBoid);

            Map<String, OldNewValue> data = Maps.newHashMapWithExpectedSize(TAXFILE_PROPS.length);
            boolean allEqual = true;

            for (String key : TAXFILE_PROPS) {
                OldNewValue oldNewValue = new OldNewValue();
                oldNewValue.setKey(key);
                // A field may hold a referenced object or a plain id; any other value, such as
                // null, compares as 0.
                Long currVId = 0L;
                Object obj = taxDataBasicDy.get(key);
                if(obj instanceof DynamicObject){
                    currVId = ((DynamicObject) obj).getLong("id");
                } else if (obj instanceof  Long){
                    currVId =(Long)obj;
                }
                // The id of the same attachment on the record that was last declared.
                Long lastVId =lastDeclareRecord.getLong("taxdatabasicid."+key+".id");

                // A null last id never equals the current value, so it counts as a change.
                if(!currVId.equals(lastVId)){
                    allEqual = false;
                }

                oldNewValue.setNewId(currVId);
                oldNewValue.setLastId(lastVId);
                // Example: for bankcard, current 88 against last 80 is stored under "itc_bankcard"
                // with new id 88 and last id 80.
                data.put("itc"+"_"+key,oldNewValue);
            }
            // Only all-equal ids with tax status YES count as unchanged; otherwise the full
            // comparison data goes to judgeKeyBizInfoChanged.
            if(allEqual && YesOrNoEnum.YES.getCode().equals(taxStatus)){
                noChangeTaxFileBoids.add(taxFileBoid);
            }else {
                infoChangeDo.setData(data);
                infoChangeDos.add(infoChangeDo);
            }
        }
    }






    /**
     * Wraps each element into a unit carrying only the record. Every element must be a
     * DynamicObject, or the cast throws ClassCastException. Empty or null input gives an empty
     * list.
     */
    public static List<PreTaxDataBasicUnit> taxDataBasicDyList2PreTaxDataBasicUnitList(List<?> data) {
        if (CollectionUtils.isEmpty(data)) {
            return Lists.newArrayListWithExpectedSize(0);
        }

        List<DynamicObject> taxDataBasicDyList = Lists.newArrayListWithExpectedSize(data.size());
        for(Object obj:data){
            taxDataBasicDyList.add((DynamicObject)obj);
        }

        List<PreTaxDataBasicUnit> preTaxDataBasicUnitList = Lists.newArrayListWithExpectedSize(taxDataBasicDyList.size());
        for (DynamicObject taxDataBasicDy : taxDataBasicDyList) {
            PreTaxDataBasicUnit preTaxDataBasicUnit = new PreTaxDataBasicUnit();
            preTaxDataBasicUnit.setTaxDataBasic(taxDataBasicDy);
            preTaxDataBasicUnitList.add(preTaxDataBasicUnit);
        }
        return preTaxDataBasicUnitList;
    }


    /**
     * Removes declared records from the map in place, leaving only undeclared ones.
     */
    public static void filterUpdatedChangeTypeAndDeclareStatusTaxDataBasic(Map<Long,DynamicObject> unUpdatedTaxDataBasic) {
        if (CollectionUtils.isEmpty(unUpdatedTaxDataBasic)) {
            return;
        }

        Iterator<Map.Entry<Long,DynamicObject>> iterator = unUpdatedTaxDataBasic.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Long,DynamicObject> entry = iterator.next();

            DynamicObject taxDataBasicDy = entry.getValue();

            if (isDeclared(taxDataBasicDy)) {
                iterator.remove();
            }
        }
    }

    /**
     * 是否已申报
     */
    private static boolean isDeclared(DynamicObject taxDataBasicDy) {
        // Compares the declarestatus code with DECLARED.
        return DeclareStatusEnums.DECLARED.getCode() == taxDataBasicDy.getInt("declarestatus");
    }


}
