/*
 * Backfills tax base records for tax tasks that have not ended and whose end date falls within a
 * year from today. For each task it takes the tax files already initialized for it and drops those
 * whose boid already has a tax base record in a status other than "D" or "E". It builds records
 * for the rest through InitTaxDataBasicHelper, then saves them and marks the task initialization
 * finished in one transaction. A failure rolls back only the current task, is logged, and the loop
 * moves on.
 */
package kd.sit.itc.business.task;

import com.google.common.collect.Lists;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;
import kd.sit.itc.business.taxtask.PreTaxDataBasicUnit;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.TaxTaskStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

/**
 * 为未完结的税款任务中尚未生成税基档案的申报条目补充生成税基档案
 */
public class TaxDataBasicAddNewTaxFileTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(TaxDataBasicAddNewTaxFileTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Each task is handled on its own and in its own transaction.
        List<DynamicObject> unFinishedTaxTask = getUnFinishedTaxTask();
        for (DynamicObject taxTaskDy : unFinishedTaxTask) {
            LOGGER.info("TaxDataBasicAddNewTaxFileTask start execute with taxtaskid = {}",
                taxTaskDy.getLong("id"));
            TaxTaskEntity taxTaskEntity = new TaxTaskEntity();
            // A lightweight entity built from the queried fields is what the helper calls below
            // receive.
            taxTaskEntity.lightWeightInitBy(taxTaskDy);
            // 已经进行了一次生成操作的申报条目
            Map<Long, Long> initedTaxFileIdMap = InitTaxDataBasicHelper.getInitedTaxFileIdMap(taxTaskEntity);
            // Boids of tax files that already have a tax base record for this task.
            List<Long> existedTaxFileBoidList = getExistedTaxFileBoidList(taxTaskEntity);

            List<Long> taxFileFidList = Lists.newArrayListWithExpectedSize(initedTaxFileIdMap.size());
            // The map keys are compared against tax file boids and its values are passed on as the
            // ids to build from; with no existing records every value is used.
            if (!CollectionUtils.isEmpty(existedTaxFileBoidList)) {
                for (Map.Entry<Long, Long> entry : initedTaxFileIdMap.entrySet()) {
                    // 筛选尚未生成税基档案的申报条目
                    if (!existedTaxFileBoidList.contains(entry.getKey())) {
                        taxFileFidList.add(entry.getValue());
                    }
                }
            } else {
                taxFileFidList = Lists.newArrayList(initedTaxFileIdMap.values());
            }

            Map<Long, PreTaxDataBasicUnit> preTaxDataBasicUnitMap =
                    InitTaxDataBasicHelper.getPreTaxDataBasicUnitMap(taxFileFidList);
            List<DynamicObject> newTaxDataBasic =
                    InitTaxDataBasicHelper.createNewTaxDataBasic(taxTaskEntity,
                            Lists.newArrayList(preTaxDataBasicUnitMap.values()), null);

            HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");
            HRBaseServiceHelper taxTaskHelper = new HRBaseServiceHelper("itc_taxtask");
            TXHandle txHandle = TX.required();
            try {
                // The save runs even when nothing was built, but the task status changes only if
                // at least one record was created.
                taxDataBasicHelper.save(newTaxDataBasic.toArray(new DynamicObject[0]));
                // 更新任务状态为初始化完成
                if (!CollectionUtils.isEmpty(newTaxDataBasic)) {
                    DynamicObject taskDy = taxTaskHelper.queryOne("id,taskstatus",
                            new QFilter[]{new QFilter("id", "=", taxTaskEntity.getId())});
                    taskDy.set("taskstatus", TaxTaskStatusEnum.INIT_FINISH.getCode());
                    taxTaskHelper.saveOne(taskDy);
                }
                LOGGER.info("TaxDataBasicAddNewTaxFileTask finish execute with size = {}",
                    newTaxDataBasic.size());
            } catch (Exception e) {
                // Rolling back undoes both the saved records and the status change of this task;
                // the exception is not rethrown, so later tasks still run.
                txHandle.markRollback();
                LOGGER.error("TaxDataBasicAddNewTaxFileTask and error occur:", e);
            } finally {
                // Closing in finally ends the transaction on both the success and the failure
                // path.
                txHandle.close();
            }
        }
    }

    /**
     * 获取已生成税基档案的申报条目boid
     *
     * @param taxTaskEntity 税务任务
     * @return 已经生成税基档案的申报条目
     */
    private List<Long> getExistedTaxFileBoidList(TaxTaskEntity taxTaskEntity) {
        // 已经生成的税基档案
        HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        QFilter idFilter = new QFilter("taxtask.id", "=", taxTaskEntity.getId());
        // Records in status "D" or "E" are ignored, so their tax files count as still needing a
        // record.
        QFilter statusFilter = new QFilter("status", "not in", Arrays.asList("D", "E"));
        DynamicObject[] taxDataBasicDys = taxDataBasicHelper.query("id,taxfile,taxfile.boid",
                new QFilter[]{idFilter, statusFilter});
        if (ArrayUtils.isEmpty(taxDataBasicDys)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        // Duplicates are kept, since the caller only checks membership.
        return Arrays.stream(taxDataBasicDys).map(dy -> dy.getLong("taxfile.boid")).collect(Collectors.toList());
    }

    /**
     * 查询符合条件的税款任务
     *
     * @return 未完结的税款任务
     */
    private List<DynamicObject> getUnFinishedTaxTask() {
        // 截止日期早于当前日期加一年
        LocalDate localDate = Instant.now().atZone(KDDateUtils.getSysTimeZone().toZoneId()).toLocalDate();
        LocalDate newLocalDate = localDate.plusYears(1);
        Date newDate = Date.from(newLocalDate.atStartOfDay(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
        // Only tasks whose end status is the NO code.
        QFilter qFilter = new QFilter("endstatus", "=", YesOrNoEnum.NO.getCode());
        QFilter timeFilter = new QFilter("taxenddate", "<", newDate);
        DynamicObject[] result = helper.query(
                "id,number,name,taxenddate,taskstatus,endstatus,taxtaskcatgentry.taxcategory,taxtaskunitentry"
                        + ".taxunit,taxperiod", new QFilter[]{qFilter, timeFilter});
        return Lists.newArrayList(result);
    }

}
