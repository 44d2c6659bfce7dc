/*
 * After any tax task operation, unless the task is calculated locally, publishes the current
 * business status of the raw source data to a message queue, one message per source type. A
 * background task, after a three-second pause, groups the raw rows by source type, then raw
 * calculation task number, then business status, collecting the raw data keys. Rows whose source
 * status is already audited or later, or which are received with a successful feedback but no
 * successful report, are left out. Each message also carries the operation record id under a
 * reserved key.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.sit.itc.business.taxtaskguide.model.SrcStatus;
import kd.sit.itc.common.api.TaxTaskGuideOpBatchListener;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 实现描述：动作后发送MQ通知薪酬引用方刷新状态
 *
 */
public class SalaryDataStatusBatchListener implements TaxTaskGuideOpBatchListener {

    /**
     * Reserved message key holding the operation record id, placed next to the task-number keys in
     * each published map.
     */
    private static final String OPERATE_KEY_MQ = "__operateKey__";

    private static final Log LOGGER = LogFactory.getLog(SalaryDataStatusBatchListener.class);

    @Override
    public int priority() {
        // Returns the fixed priority value 10000.
        return 10000;
    }

    @Override
    public boolean match(DynamicObject taxTaskOpRecord) {
        // Matches every operation type; the only filter is the local-calculation check in
        // afterBatchOperation.
        return true;
    }

    @Override
    public BaseResult<?> afterBatchOperation(BatchResult<DynamicObject> data,
                                             Map<Long, List<DynamicObject>> srcDataMap,
                                             DynamicObject taxTaskOpRecord,
                                             TaxTaskEntity taxTaskEntity,
                                             TaxTaskGuideStepCaseInfo caseInfo) {
        // Tasks calculated locally get no message at all.
        if (taxTaskEntity.isLocalCal()) {
            return BaseResult.success(null);
        }
        // Both values are read on the calling thread and captured by the lambda; srcDataMap itself
        // is read later on the pool thread.
        String operateKey = taxTaskOpRecord.getString("id");
        String opType = taxTaskOpRecord.getString("optype");
        SITThreadPoolFactory.getCommonAsyncThreadpool().execute(() -> {
            try {
                TimeUnit.SECONDS.sleep(3);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            // Shape is source type to raw task number to bizstatus to raw data keys, so a row of
            // type A, task T1, status 3, key k1 ends up as {A: {T1: {3: [k1]}}}.
            Map<String, Map<String, Map<String, Set<String>>>> srcTypeStatusKeyMap = new HashMap<>(16);
            for (List<DynamicObject> srcData : srcDataMap.values()) {
                for (DynamicObject obj : srcData) {
                    String bizStatus = obj.getString("bizstatus");
                    String srcStatus = obj.getString("taxdatabasic.srcstatus");
                    // Rows with an empty source status are never skipped and are always published.
                    if (StringUtils.isNotEmpty(srcStatus) && shouldSkip(opType,obj,srcStatus)) {
                        continue;
                    }
                    String srcType = obj.getString("taxdatabasic.rawtype");
                    String srcDataKey = obj.getString("taxdatabasic.rawdatakey");
                    String rawTaskNumber = obj.getString("taxdatabasic.rawcaltask.number");
                    Map<String, Map<String, Set<String>>> taskStatusKeyMap = srcTypeStatusKeyMap.computeIfAbsent(srcType,
                            key -> new HashMap<>(16));
                    Map<String, Set<String>> statusKeyMap = taskStatusKeyMap.computeIfAbsent(rawTaskNumber, key -> new HashMap<>(16));
                    Set<String> keys = statusKeyMap.computeIfAbsent(bizStatus, key -> new HashSet<>(16));
                    keys.add(srcDataKey);
                }
            }
            for (Map.Entry<String, Map<String, Map<String, Set<String>>>> srcTypeStatusKeyEntry : srcTypeStatusKeyMap.entrySet()) {
                String srcType = srcTypeStatusKeyEntry.getKey();
                // The task map is copied into a Map of Object values so the operation id, a plain
                // String, can be added beside the task-number entries without changing the
                // grouping map.
                Map<String, Object> statusKeyMap = Maps.newHashMap(srcTypeStatusKeyEntry.getValue());
                MessagePublisher publisher = null;
                try {
                    // The queue name is a fixed prefix followed by the source type, so each source
                    // type goes to its own queue.
                    publisher = MQFactory.get().createSimplePublisher("swc", "itc_tax_task_srcdata_chang_" + srcType);
                    statusKeyMap.put(OPERATE_KEY_MQ, operateKey);
                    publisher.publish(statusKeyMap);
                } catch (Exception e) {
                    LOGGER.warn("Error when SalaryDataStatusListener.afterDoOperation", e);
                } finally {
                    // The publisher is closed whether publishing worked or not; it stays null if
                    // creation itself threw.
                    if (publisher != null) {
                        publisher.close();
                    }
                }
            }
        });
        // Returns success before any message is sent; sending failures never reach the caller.
        return BaseResult.success(null);
    }

    /**
     * 判断是否需要跳过该单据，跳过不发送mq消息的原因：
     * 已经反馈的单据，成功或者失败，但是没有进行报送、接收的情况下，不需要发送mq，
     * 另外，如果业务状态≥已审核，也不需要再发送mq
     * @param opType 操作类型
     * @param srcData 原始数据
     * @param srcStatus 业务状态
     * @return 是否需要跳过
     */
    private static boolean shouldSkip(String opType, DynamicObject srcData, String srcStatus) {
        // 已经审核过的单子，业务状态不能再修改了
        if (srcStatus.compareTo(SrcStatus.AUDITED.getCode()) >= 0) {
            // The comparison is a String compareTo, so codes are ordered character by character,
            // not by numeric value.
            return true;
        }
        // 已经报送过的单子，业务状态也不能会退，不应该更新为已接收
        String feedBackResult = srcData.getString("feedbackoprecord.result");
        // Both results are read through the operation-record references on the raw row;
        // YesOrNoEnum.isYes decides what counts as a successful result.
        String reportResult = srcData.getString("reportoprecord.result");
        if (SrcStatus.RECEIVED.getCode().equals(srcStatus) && YesOrNoEnum.isYes(feedBackResult) && !YesOrNoEnum.isYes(reportResult)) {
            return true;
        }
        // Any status below audited that is not the received-after-feedback-without-report case is
        // published.
        return false;
    }
}
