/*
 * Updates a batch of tax personnel basic records as one unit of a multi-threaded assign task.
 * queryData turns the raw rows of a batch into PreTaxDataBasicUnit objects through
 * InitTaxDataBasicHelper. handleData then sorts their records into abandoned, updated and
 * not-updated groups, passes all three groups to the helper, and saves them together in a new
 * transaction. openProcessHandler opens a progress bar on the form view when a view is present.
 * allTaxFileIdMap is shared read-only by every batch.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;
import kd.sit.itc.business.taxtask.PreTaxDataBasicUnit;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

public class UpdateAssignTaxDataBasicTask extends AssignMultiThreadTask<PreTaxDataBasicUnit> {
    private static final Log LOGGER = LogFactory.getLog(UpdateAssignTaxDataBasicTask.class);

    private final IFormView view;
    private final TaxTaskEntity taxTaskEntity;
    /**
     * Maps a tax file boid to the tax file id used for updating; a record whose boid has no entry
     * here is abandoned.
     */
    private final Map<Long, Long> allTaxFileIdMap;

    public UpdateAssignTaxDataBasicTask(IFormView view, TaxTaskEntity taxTaskEntity, Map<Long, Long> allTaxFileIdMap){
        this.view = view;
        this.taxTaskEntity = taxTaskEntity;
        this.allTaxFileIdMap = allTaxFileIdMap;
    }

    @Override
    protected List<PreTaxDataBasicUnit> queryData(String key, List<?> data) {
        LOGGER.info("task number is {}, invoke queryData and data length is {}", this.taxTaskEntity.getNumber(), data.size());
        // Each element of data is a raw record from the batch; the helper wraps each one as a
        // unit, so the two logged sizes show whether any were dropped.
        List<PreTaxDataBasicUnit> preTaxDataBasicUnits = InitTaxDataBasicHelper.taxDataBasicDyList2PreTaxDataBasicUnitList(data);
        LOGGER.info("task number is {}, invoke queryData and the preTaxDataBasicUnits size is {}", this.taxTaskEntity.getNumber(), preTaxDataBasicUnits.size());
        return preTaxDataBasicUnits;
    }

    @Override
    protected BatchResult<PreTaxDataBasicUnit> handleData(DataBatch<PreTaxDataBasicUnit> dataBatch) {
        LOGGER.info("task number is {}, UpdateAssignTaxDataBasicTask begin handleData", this.taxTaskEntity.getNumber());
        List<PreTaxDataBasicUnit> preTaxDataBasicUnitList = dataBatch.getDataList();
        List<DynamicObject> taxDataBasicDyList = preTaxDataBasicUnitList.stream().map(PreTaxDataBasicUnit::getTaxDataBasic).collect(Collectors.toList());

        LOGGER.info("task number is {}, invoke handleData and taxDataBasicDyList length is {}", this.taxTaskEntity.getNumber(), taxDataBasicDyList.size());
        // An empty batch is reported as successful and nothing is saved.
        if (CollectionUtils.isEmpty(taxDataBasicDyList)) {
            return new BatchResult<>(true, preTaxDataBasicUnitList);
        }
        // Records are keyed by taxfile.boid; if two records share a boid the first is kept and the
        // later one is not saved by this batch.
        Map<Long, DynamicObject> taxDataBasicDysMap = taxDataBasicDyList
                .stream()
                .collect(Collectors.toMap(dy -> dy.getLong("taxfile.boid"), dy -> dy, (k1, k2) -> k1));
        Map<Long, DynamicObject> unUpdatedTaxDataBasic = Maps.newHashMapWithExpectedSize(taxDataBasicDyList.size());
        // Both maps are logged afterwards because the helper fills unUpdatedTaxDataBasic and may
        // change taxDataBasicDysMap. Only records left in taxDataBasicDysMap go through the
        // file-id check below.
        InitTaxDataBasicHelper.filterUpdatedTaxDataBasic(taxDataBasicDysMap, unUpdatedTaxDataBasic);
        LOGGER.info("task number is {}, invoke handleData and after filter the taxDataBasicDysMap keyset is {}", this.taxTaskEntity.getNumber(), taxDataBasicDysMap.keySet().toString());
        LOGGER.info("task number is {}, invoke handleData and after filter the unUpdatedTaxDataBasic keyset is {}", this.taxTaskEntity.getNumber(), unUpdatedTaxDataBasic.keySet().toString());
        // 该方法会原地修改
        InitTaxDataBasicHelper.filterUpdatedChangeTypeAndDeclareStatusTaxDataBasic(unUpdatedTaxDataBasic);

        List<DynamicObject> abandonedTaxDataBasicDys = Lists.newArrayListWithExpectedSize(taxDataBasicDyList.size());
        Map<Long, DynamicObject> updateTaxDataBasicMap = Maps.newHashMapWithExpectedSize(taxDataBasicDyList.size());
        Map<Long, Long> updatedTaxFileIdMap = Maps.newHashMapWithExpectedSize(taxDataBasicDyList.size());
        taxDataBasicDysMap.values().forEach(dy -> {
            // The lookup key is the taxfileboid property. For example, if allTaxFileIdMap holds
            // {100 -> 200}, a record with taxfileboid 100 goes to the update map paired with file
            // id 200, while one with 101 is abandoned.
            Long taxFileBoid = dy.getLong("taxfileboid");
            Long taxFileFid = allTaxFileIdMap.get(taxFileBoid);
            // 找不到对应档案的数据标记为废弃
            if (null != taxFileFid) {
                updateTaxDataBasicMap.put(taxFileBoid, dy);
                updatedTaxFileIdMap.put(taxFileBoid, taxFileFid);
            } else {
                abandonedTaxDataBasicDys.add(dy);
            }
        });
        LOGGER.info("task number is {}, invoke handleData and after second filter the updatedTaxFileIdMap keyset is {}", this.taxTaskEntity.getNumber(), updatedTaxFileIdMap.keySet().toString());
        LOGGER.info("task number is {}, invoke handleData and after second filter the abandonedTaxDataBasicDys idList is {}", this.taxTaskEntity.getNumber(), abandonedTaxDataBasicDys.stream().map(dy -> dy.getLong("taxfile.boid")).collect(Collectors.toList()).toString());

        // The helper receives all three groups before anything is saved, so changes it makes to
        // these records are persisted by the save below.
        InitTaxDataBasicHelper.doUpdateTaxDataBasic(this.taxTaskEntity, updateTaxDataBasicMap, updatedTaxFileIdMap, abandonedTaxDataBasicDys, unUpdatedTaxDataBasic);

        List<DynamicObject> allTaxDataBasicDys = Lists.newArrayListWithExpectedSize(updateTaxDataBasicMap.size()
                + abandonedTaxDataBasicDys.size() + unUpdatedTaxDataBasic.size());
        // Abandoned records are saved with status E rather than deleted, so they stay in
        // itc_taxdatabasic.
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
        // requiresNew gives the save its own transaction, separate from any caller's transaction,
        // so a failure rolls back only this batch. Closing the handle in finally ends the
        // transaction on both the success path and the failure path.
        final TXHandle txHandle = TX.requiresNew();
        try {
            HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");
            taxDataBasicHelper.save(allTaxDataBasicDys.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            txHandle.markRollback();
            LOGGER.info("UpdateAssignTaxDataBasicTask handleData save occur exception {}", e);
            // On a save failure the whole unit list is returned with a false flag, because the
            // save covers the batch as a single operation.
            return new BatchResult<>(false, preTaxDataBasicUnitList);
        } finally {
            txHandle.close();
        }
        LOGGER.info("UpdateAssignTaxDataBasicTask handleData successful");
        // Success is reported for the full unit list even when some records were abandoned or
        // dropped as duplicates.
        return new BatchResult<>(true, preTaxDataBasicUnitList);
    }

    @Override
    protected ProcessHandler openProcessHandler(){
        // Without a view there is nowhere to show progress, so the default handler is returned.
        if (Objects.isNull(this.view)) {
            return ProcessHandler.DEFAULT;
        }
        // processHandler is the inherited field; it is assigned here before being opened and
        // returned.
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap(2);
        Map<String, Object> fieldVal = new HashMap(2);
        cond.put("fieldVal", fieldVal);
        // The progress bar reports back through the parentProcess callback, and the title it shows
        // is read from labelVal.
        cond.put("callback", "parentProcess");
        Map<String, Object> labelVal = new HashMap(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在更新个税人员", "UpdateTaxDataBasicTask_0", "sit-itc-business"));
        IPageCache pageCache = view.getPageCache();
        String exportPersonReport = pageCache.get("exportPersonReport");
        // When the page cache holds exportPersonReport under that same key, the title also says
        // that the personnel report will be exported afterwards.
        if ("exportPersonReport".equals(exportPersonReport)) {
            labelVal.put("title", ResManager.loadKDString("正在更新个税人员，稍后将导出人员报送表", "UpdateTaxDataBasicTask_2", "sit-itc-business"));
        }
        processHandler.open(this.view, ResManager.loadKDString("更新个税人员进度条", "UpdateTaxDataBasicTask_1", "sit-itc-business"), cond);
        return processHandler;
    }
}
