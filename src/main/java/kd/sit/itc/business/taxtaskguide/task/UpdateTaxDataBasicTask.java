/*
 * Refreshes the personal tax roster (itc_taxdatabasic) for one tax task by overriding the batch
 * hooks of AssignMultiThreadTask. queryData turns each key's raw ids into PreTaxDataBasicUnit
 * lists: the "existedTaxDataBasicList" key loads existing roster rows, and any other key builds
 * units for tax files that have no row yet, raising the shared existedNewData flag when such a
 * batch is non-empty. handleData then either reconciles existing rows against allTaxFileIdMap
 * (update, keep, or mark abandoned) or creates new rows, saving each batch in its own new
 * transaction. openProcessHandler shows a progress bar only when a view exists, and
 * afterHandleDataBatch, on overall success, closes it and sets the task status from the flag.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;
import kd.sit.itc.business.taxtask.PreTaxDataBasicUnit;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.TaxTaskStatusEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * 更新个税花名册
 */
public class UpdateTaxDataBasicTask extends AssignMultiThreadTask<PreTaxDataBasicUnit> {

    private static final Log LOGGER = LogFactory.getLog(UpdateTaxDataBasicTask.class);

    /**
     * May be null, for example when the task runs without a page; openProcessHandler and
     * afterHandleDataBatch check it before touching the page cache or progress bar.
     */
    private final IFormView view;

    private final TaxTaskEntity taxTaskEntity;

    /**
     * Keyed by tax file boid with the tax file id as value; handleData looks up each existing
     * row's taxfileboid here, and afterHandleDataBatch stores its size as the task's total head
     * count.
     */
    private final Map<Long, Long> allTaxFileIdMap;

    /**
     * Atomic because queryData can run on several worker threads; it is only ever set to true here
     * and read once in afterHandleDataBatch to choose the final task status.
     */
    private final AtomicBoolean existedNewData = new AtomicBoolean(false);

    public UpdateTaxDataBasicTask(IFormView view, TaxTaskEntity taxTaskEntity, Map<Long, Long> allTaxFileIdMap) {
        this.view = view;
        this.taxTaskEntity = taxTaskEntity;
        this.allTaxFileIdMap = allTaxFileIdMap;
    }

    @Override
    protected List<PreTaxDataBasicUnit> queryData(String key, List<?> data) {

        Stopwatch stopwatch = Stopwatch.createStarted();

        LOGGER.info("1---thread is [{}], task number is [{}], begin queryData, data size is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), data.size());
        // This literal must match the key used when the work was split; any other key, including
        // null, falls through to the new-tax-file path below.
        if ("existedTaxDataBasicList".equals(key)) {
            // 从个税花名册查询数据
            List<Long> existedTaxDataBasicList = Lists.newArrayListWithExpectedSize(data.size());
            for (Object obj : data) {
                existedTaxDataBasicList.add((Long) obj);
            }
            QFilter qFilter = new QFilter("id", "in", existedTaxDataBasicList);

            HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");
            // handleData later reads taxfile.boid and taxfileboid and writes status and yearmonth
            // on these objects, so those fields must stay in this selection; ids with no matching
            // row are simply absent from the result.
            DynamicObject[] dys = taxDataBasicHelper.query("id,changetype,declarestatus,srcrefnum,taxfile.boid,taxfileboid,status,modifier,modifytime,taxfile,taxperson,percre,pernontsprop,pereduexp,pertsprop,empposorgrel,taxunit,org,personstatus,taxfile.taxstatus,taxcontact,employment,bankcard,investor,overseasperson,specialinfo,yearmonth", new QFilter[]{qFilter});

            List<PreTaxDataBasicUnit> preTaxDataBasicUnits = InitTaxDataBasicHelper.taxDataBasicDyList2PreTaxDataBasicUnitList(
                    Arrays.stream(dys).collect(Collectors.toList())
            );

            LOGGER.info("2---existedTaxDataBasicList---thread is [{}], task number is [{}], get preTaxDataBasicUnits size is [{}], time is [{}]",
                    Thread.currentThread().getName(), taxTaskEntity.getNumber(), preTaxDataBasicUnits.size(), stopwatch.elapsed().toMillis());

            stopwatch.stop();
            return preTaxDataBasicUnits;
        }
        // 从新的税务档案查询新增的档案
        List<Long> taxFileFidList = Lists.newArrayListWithExpectedSize(data.size());
        for (Object obj : data) {
            taxFileFidList.add((Long) obj);
        }

        // Only a non-empty batch sets the flag, so an empty new-file key leaves the final task
        // status untouched.
        if (!CollectionUtils.isEmpty(taxFileFidList)) {
            existedNewData.getAndSet(true);
        }

        // Units come back keyed by a Long, and only the map values are returned, so the list order
        // follows the map's iteration order rather than taxFileFidList.
        Map<Long, PreTaxDataBasicUnit> preTaxDataBasicUnitMap =
                InitTaxDataBasicHelper.getPreTaxDataBasicUnitMap(taxFileFidList);

        LOGGER.info("2---newTaxFileIdMap---thread is [{}], task number is [{}], get preTaxDataBasicUnitMap size is [{}], time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), preTaxDataBasicUnitMap.size(), stopwatch.elapsed().toMillis());

        stopwatch.stop();

        return Lists.newArrayList(preTaxDataBasicUnitMap.values());
    }

    @Override
    protected BatchResult<PreTaxDataBasicUnit> handleData(DataBatch<PreTaxDataBasicUnit> dataBatch) {

        String dataKey = dataBatch.getDataKey();

        Stopwatch stopwatch = Stopwatch.createStarted();

        if ("existedTaxDataBasicList".equals(dataKey)) {
            // 更新存量个税花名册数据
            List<PreTaxDataBasicUnit> preTaxDataBasicUnitList = dataBatch.getDataList();
            List<DynamicObject> taxDataBasicDyList = preTaxDataBasicUnitList.stream()
                    .map(PreTaxDataBasicUnit::getTaxDataBasic).collect(Collectors.toList());

            LOGGER.info("1---existedTaxDataBasicList---thread is [{}], task number is [{}], taxDataBasicDyList size is [{}], time is [{}]",
                    Thread.currentThread().getName(), taxTaskEntity.getNumber(), taxDataBasicDyList.size(), stopwatch.elapsed().toMillis());

            // An empty batch needs no database work and counts as success.
            if (CollectionUtils.isEmpty(taxDataBasicDyList)) {
                return new BatchResult<>(true, preTaxDataBasicUnitList);
            }

            // 税务档案id与个税花名册的映射<key, value> -> <taxfile.boid, taxdatabasicDy>
            Map<Long, DynamicObject> taxDataBasicDysMap = taxDataBasicDyList.stream()
                    .collect(Collectors.toMap(dy -> dy.getLong("taxfile.boid"), dy -> dy, (k1, k2) -> k1)
                    );

            LOGGER.info("2---existedTaxDataBasicList---thread is [{}], task number is [{}], get taxDataBasicDysMap size is [{}], time is [{}]",
                    Thread.currentThread().getName(), taxTaskEntity.getNumber(), taxDataBasicDysMap.size(), stopwatch.elapsed().toMillis());

            try {
                // 过滤出不需要更新的个税花名册数据
                // ---------------------------------------------------------------------------------
                Map<Long, DynamicObject> unUpdatedTaxDataBasic = Maps.newHashMapWithExpectedSize(taxDataBasicDysMap.size());
                InitTaxDataBasicHelper.filterUpdatedTaxDataBasic(taxDataBasicDysMap, unUpdatedTaxDataBasic);
                LOGGER.info("task number is {}, invoke handleData and after filter the taxDataBasicDysMap keyset is {}",
                        taxTaskEntity.getNumber(), taxDataBasicDysMap.keySet().toString());
                LOGGER.info("task number is {}, invoke handleData and after filter the unUpdatedTaxDataBasic keyset is {}",
                        taxTaskEntity.getNumber(), unUpdatedTaxDataBasic.keySet().toString());

                LOGGER.info("3---existedTaxDataBasicList---thread is [{}], task number is [{}], filterUpdatedTaxDataBasic finish, time is [{}]",
                        Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

                // Runs on the result of the first filter, so it only sees rows that
                // filterUpdatedTaxDataBasic placed in unUpdatedTaxDataBasic.
                InitTaxDataBasicHelper.filterUpdatedChangeTypeAndDeclareStatusTaxDataBasic(unUpdatedTaxDataBasic);

                // 税务档案id与个税花名册的映射<key, value> -> <taxfileboid, taxdatabasicDy> 用作更新
                Map<Long, DynamicObject> updateTaxDataBasicMap = Maps.newHashMapWithExpectedSize(taxDataBasicDyList.size());
                // 税务档案id与个税花名册的映射<key, value> -> <taxfileboid, taxfileFid>
                Map<Long, Long> updatedTaxFileIdMap = Maps.newHashMapWithExpectedSize(taxDataBasicDyList.size());
                // 废弃的个税花名册数据
                List<DynamicObject> abandonedTaxDataBasicDys = Lists.newArrayListWithExpectedSize(taxDataBasicDyList.size());
                // 找不到对应税务档案的个税花名册数据需要做废弃处理
                taxDataBasicDysMap.values().forEach(dy -> {
                    Long taxFileBoid = dy.getLong("taxfileboid");
                    Long taxFileFid = allTaxFileIdMap.get(taxFileBoid);
                    if (null != taxFileFid) {
                        updateTaxDataBasicMap.put(taxFileBoid, dy);
                        updatedTaxFileIdMap.put(taxFileBoid, taxFileFid);
                    } else {
                        abandonedTaxDataBasicDys.add(dy);
                    }
                });
                LOGGER.info("task number is {}, invoke handleData and after second filter the updatedTaxFileIdMap keyset is {}",
                        taxTaskEntity.getNumber(), updatedTaxFileIdMap.keySet().toString());

                LOGGER.info("task number is {}, invoke handleData and after second filter the abandonedTaxDataBasicDys idList is {}",
                        taxTaskEntity.getNumber(), abandonedTaxDataBasicDys.stream().map(
                                dy -> dy.getLong("taxfile.boid")
                        ).collect(Collectors.toList()).toString());

                LOGGER.info("4---existedTaxDataBasicList---thread is [{}], task number is [{}], doUpdateTaxDataBasic begin, time is [{}]",
                        Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

                // The status and yearmonth assignments below come after this call, so they
                // override whatever the helper leaves in those fields.
                InitTaxDataBasicHelper.doUpdateTaxDataBasic(taxTaskEntity, updateTaxDataBasicMap, updatedTaxFileIdMap,
                        abandonedTaxDataBasicDys, unUpdatedTaxDataBasic);

                LOGGER.info("5---existedTaxDataBasicList---thread is [{}], task number is [{}], doUpdateTaxDataBasic finish, time is [{}]",
                        Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
                // ---------------------------------------------------------------------------------

                // 从各个map中取出数据集合，用以更新到数据库
                List<DynamicObject> allTaxDataBasicDys = Lists.newArrayListWithExpectedSize(
                        updateTaxDataBasicMap.size() + abandonedTaxDataBasicDys.size() + unUpdatedTaxDataBasic.size());
                // Abandoned rows are kept and saved with status "E" instead of being deleted.
                for (DynamicObject abandonedTaxDataBasicDy : abandonedTaxDataBasicDys) {
                    abandonedTaxDataBasicDy.set("status", "E");
                    allTaxDataBasicDys.add(abandonedTaxDataBasicDy);
                }
                for (Map.Entry<Long, DynamicObject> entry : updateTaxDataBasicMap.entrySet()) {
                    allTaxDataBasicDys.add(entry.getValue());
                }
                for (Map.Entry<Long, DynamicObject> entry : unUpdatedTaxDataBasic.entrySet()) {
                    allTaxDataBasicDys.add(entry.getValue());
                }
                // Every row saved by this batch, updated, kept or abandoned, is stamped with the
                // task's yearMonth.
                for (DynamicObject taxDataBasicDy : allTaxDataBasicDys) {
                    taxDataBasicDy.set("yearmonth", taxTaskEntity.yearMonth());
                }

                LOGGER.info("6---existedTaxDataBasicList---thread is [{}], task number is [{}], TX begin, time is [{}]",
                        Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

                // A new transaction lets each batch commit or roll back on its own, independent of
                // any transaction of the caller and of other batches.
                TXHandle txHandle = TX.requiresNew();

                try {
                    HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");
                    taxDataBasicHelper.save(allTaxDataBasicDys.toArray(new DynamicObject[0]));
                    LOGGER.info("task number is {}, save allTaxDataBasicDys to DB the allTaxDataBasicDys size is {}",
                            taxTaskEntity.getNumber(), allTaxDataBasicDys.size());
                } catch (Exception e) {
                    // Rollback is only marked here; the close in finally ends the transaction, and
                    // it also runs when the return below leaves the method.
                    txHandle.markRollback();
                    LOGGER.error("save allTaxDataBasicDys to DB occur exception:", e);
                    return new BatchResult<>(false, preTaxDataBasicUnitList);
                } finally {
                    txHandle.close();
                }

                LOGGER.info("7---existedTaxDataBasicList---thread is [{}], task number is [{}], TX end, time is [{}]",
                        Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

                stopwatch.stop();
                return new BatchResult<>(true, preTaxDataBasicUnitList);
            } catch (Exception e) {
                LOGGER.error("task number is {}, invoke handleData occur exception {}", taxTaskEntity.getNumber(), e);
                return new BatchResult<>(false, preTaxDataBasicUnitList);
            }
        }

        // 更新新增的数据

        HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");

        List<PreTaxDataBasicUnit> preTaxDataBasicUnitList = dataBatch.getDataList();

        LOGGER.info("1---newTaxFileIdMap---thread is [{}], task number is [{}], preTaxDataBasicUnitList size is [{}], time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), preTaxDataBasicUnitList.size(), stopwatch.elapsed().toMillis());

        // The third argument is passed as null here.
        List<DynamicObject> newTaxDataBasic = InitTaxDataBasicHelper.createNewTaxDataBasic(
                this.taxTaskEntity, preTaxDataBasicUnitList, null);

        LOGGER.info("2---newTaxFileIdMap---thread is [{}], task number is [{}], createNewTaxDataBasic finish size is [{}], time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), newTaxDataBasic.size(), stopwatch.elapsed().toMillis());

        LOGGER.info("3---newTaxFileIdMap---thread is [{}], task number is [{}], TX begin, time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

        // Same per-batch transaction pattern as the existing-row branch: mark rollback on failure,
        // close in finally.
        TXHandle txHandle = TX.requiresNew();
        try {
            taxDataBasicHelper.save(newTaxDataBasic.toArray(new DynamicObject[0]));
            LOGGER.info("task number is {}, invoke handleData and newTaxDataBasic size is {}",
                    taxTaskEntity.getNumber(), newTaxDataBasic.size());
        } catch (Exception e) {
            txHandle.markRollback();
            LOGGER.error("save newTaxDataBasic to DB occur exception:", e);
            return new BatchResult<>(false, preTaxDataBasicUnitList);
        } finally {
            txHandle.close();
        }

        LOGGER.info("4---newTaxFileIdMap---thread is [{}], task number is [{}], TX end, time is [{}]",
                Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());

        stopwatch.stop();

        return new BatchResult<>(true, preTaxDataBasicUnitList);
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        // 没有视图时不启用进度条
        if (Objects.isNull(view)) {
            return ProcessHandler.DEFAULT;
        }
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "parentProcess");

        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在更新个税人员", "UpdateTaxDataBasicTask_0", "sit-itc-business", new Object[0]));

        // 针对不同入口设置不同的关闭回调
        if (view instanceof IListView) {
            if ("itc_taxdatabasic".equals(((IListView) view).getBillFormId())) {
                cond.put("closeCallBack", new CloseCallBack(
                        "kd.sit.itc.formplugin.web.tax.TaxFileDeclarePlugin", "afterprocessclose"));
            } else if ("itc_taxpreparedata".equals(((IListView) view).getBillFormId())) {
                cond.put("closeCallBack", new CloseCallBack(
                        "kd.sit.itc.formplugin.web.taskguide.TaxPrepareDataList", "afterprocessclose"));
            }
        }

        if (view instanceof IBillView) {
            if ("itc_taxtask".equals(((IBillView) view).getEntityId())) {
                cond.put("closeCallBack", new CloseCallBack(
                        "kd.sit.itc.formplugin.web.taxtask.TaxTaskEdit", "afterprocessclose"));
            }
        }

        // 导出人员报送表时更换进度条标题
        IPageCache pageCache = view.getPageCache();
        String exportPersonReport = pageCache.get("exportPersonReport");
        if ("exportPersonReport".equals(exportPersonReport)) {
            labelVal.put("title", ResManager.loadKDString("正在更新个税人员，稍后将导出人员报送表",
                    "UpdateTaxDataBasicTask_2", "sit-itc-business", new Object[0]));
        }

        LOGGER.info("thread is [{}], allTaxFileIdMap.size is [{}], processHandler.open", Thread.currentThread().getName(), allTaxFileIdMap.size());

        // The opened handler is kept in the inherited field so afterHandleDataBatch can close it.
        processHandler.open(view,
                ResManager.loadKDString("更新个税人员进度条",
                        "UpdateTaxDataBasicTask_1", "sit-itc-business", new Object[0]),
                cond);
        return processHandler;
    }

    @SuppressWarnings({"unused", "SameParameterValue"})
    protected Map<String, Object> closeParams(int status) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("processCallbackOp", "refresh");
        return result;
    }

    @Override
    protected BaseResult<PreTaxDataBasicUnit> afterHandleDataBatch(int status) {
        if (finalResult.isSuccess()) {
            processHandler.close(closeParams(status));
            // 记录税务任务总人数
            if (Objects.nonNull(view)) {
                view.getPageCache().put("totalNum", String.valueOf(allTaxFileIdMap.size()));
            }
            HRBaseServiceHelper taxTaskHelper = new HRBaseServiceHelper("itc_taxtask");
            // Reloads the task row by id so only the status field is written back.
            DynamicObject taskDy = taxTaskHelper.queryOne("id,taskstatus", taxTaskEntity.getId());
            String mark = Objects.isNull(view) ? null : view.getPageCache().get("updateTaxDataBasicData");
            // 有新数据时设置税务任务状态为【初始化完成】
            if (existedNewData.get()) {
                taskDy.set("taskstatus", TaxTaskStatusEnum.INIT_FINISH.getCode());
                taxTaskHelper.saveOne(taskDy);
            } else if (!Strings.isNullOrEmpty(mark)) {
                // 仅更新存量个税花名册数据
                // 为保留之前的个税任务状态值
                taskDy.set("taskstatus", taxTaskEntity.getTaskStatus());
                taxTaskHelper.updateOne(taskDy);
                view.getPageCache().remove("updateTaxDataBasicData");

                LOGGER.info("finish updateTaxDataBasicData when modifying taxtask and taxtask id is [{}]", taskDy.getLong("id"));
            }
        }

        return BaseResult.success(null);
    }

}
