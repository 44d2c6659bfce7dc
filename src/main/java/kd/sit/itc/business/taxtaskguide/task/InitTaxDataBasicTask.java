/*
 * Builds and saves itc_taxdatabasic records for the tax files assigned to this task under one tax
 * task, with an optional progress form. For each batch of assigned ids, queryData turns tax file
 * ids into prepared units, handleData creates and saves the new records, and afterHandleDataBatch
 * marks the tax task as initialised when the overall result succeeded.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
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

public class InitTaxDataBasicTask extends
        AssignMultiThreadTask<PreTaxDataBasicUnit> {

    private static final Log LOGGER = LogFactory.getLog(InitTaxDataBasicTask.class);

    /**
     * Tax task the new records are created for; its id also locates the task row updated at the
     * end.
     */
    private final TaxTaskEntity taxTaskEntity;
    /**
     * View the progress form is opened on; null means no progress form.
     */
    private final IFormView view;

    public InitTaxDataBasicTask(TaxTaskEntity taxTaskEntity, IFormView view) {
        this.taxTaskEntity = taxTaskEntity;
        this.view = view;
    }

    @Override
    protected List<PreTaxDataBasicUnit> queryData(String key, List<?> ids) {
        LOGGER.info("InitTaxDataBasicTask begin queryData in TaxTask={}", this.taxTaskEntity.getId());
        List<Long> taxFileFidList = (List<Long>) ids;
        LOGGER.info("InitTaxDataBasicTask  queryData in taxFileFidList={}", taxFileFidList.toString());

        // The helper returns prepared units keyed by tax file id; only the values are passed on.
        Map<Long, PreTaxDataBasicUnit> preTaxDataBasicUnitMap = InitTaxDataBasicHelper.getPreTaxDataBasicUnitMap(taxFileFidList);
        return Lists.newArrayList(preTaxDataBasicUnitMap.values());
    }

    @Override
    protected BatchResult<PreTaxDataBasicUnit> handleData(DataBatch<PreTaxDataBasicUnit> dataBatch) {
        LOGGER.info("InitTaxDataBasicTask begin handleData in TaxTask={}", this.taxTaskEntity.getId());
        HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        List<PreTaxDataBasicUnit> preTaxDataBasicUnits = dataBatch.getDataList();

        // Builds new records for every unit in the batch, which are then saved together in one
        // call.
        List<DynamicObject> newTaxDataBasic = InitTaxDataBasicHelper.createNewTaxDataBasic(this.taxTaskEntity, preTaxDataBasicUnits, null);

        taxDataBasicHelper.save(newTaxDataBasic.toArray(new DynamicObject[0]));

        LOGGER.info("InitTaxDataBasicTask end handleData in result.size = {}", newTaxDataBasic.size());
        // The whole batch is reported as succeeded; a failure while creating or saving surfaces as
        // an exception rather than as failed items.
        return new BatchResult<>(true, preTaxDataBasicUnits);
    }

    @Override
    protected BaseResult<PreTaxDataBasicUnit> afterHandleDataBatch(int status) {
        LOGGER.info("InitTaxDataBasicTask begin afterHandleDataBatch in TaxTask={}", this.taxTaskEntity.getId());
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("itc_taxtask");
        // finalResult is the accumulated result held by the base class; only when it is successful
        // does the task status become INIT_FINISH, otherwise it is left unchanged.
        if (finalResult.isSuccess()){
            DynamicObject taxTaskDy = taskHelper.queryOne("id,taskstatus", new QFilter("id", "=",this.taxTaskEntity.getId()));
            taxTaskDy.set("taskstatus", TaxTaskStatusEnum.INIT_FINISH.getCode());
            taskHelper.updateOne(taxTaskDy);
        }

        LOGGER.info("InitTaxDataBasicTask end afterHandleDataBatch in TaxTask={}", this.taxTaskEntity.getId());
        return super.afterHandleDataBatch(status);
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        if (Objects.isNull(view)) {
            return ProcessHandler.DEFAULT;
        }
        processHandler
                = new BaseProcessHandler();
        // 前台进度条前端事件处理
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);

        cond.put("fieldVal", fieldVal);
        cond.put("callback", "parentProcess");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        String progressLabel = ResManager.loadKDString("正在更新个税人员", "InitTaxDataBasicTask_0", "sit-itc-business", new Object[] {});
        labelVal.put("title", progressLabel);
        String progressFormPageId = ResManager.loadKDString("更新个税人员进度条", "InitTaxDataBasicTask_1", "sit-itc-business", new Object[] {});
        // The second localized text is passed as the form argument of open, and the opened handler
        // is kept in the inherited processHandler field.
        processHandler.open(this.view, progressFormPageId, cond);
        return processHandler;
    }

    @Override
    protected Map<String,Object > closeParams(int status){
        // Whatever the status, the parameters ask for a "refresh" callback operation when the task
        // closes.
        Map<String, Object> result = new HashMap<>(2);
        result.put("processCallbackOp", "refresh");
        return result;
    }
}
