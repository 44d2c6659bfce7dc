/*
 * Serializable snapshot of one wizard step's operation result, kept with the task and step
 * information. The factories sort record ids by status and record one message per failed id. They
 * also put all the ids either in the source-data list or in the tax-data list; the other list
 * stays null. from works on DynamicObject results and picks the list by the entity name of a
 * sample record. fromV1 works on id results and picks the list by the operation type.
 */
package kd.sit.itc.business.taxtaskguide.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;

/**
 * 税款所得任务生成分步向导缓存内部数据
 */
public class TaxTaskGuideCacheData implements Serializable {
    private static final long serialVersionUID = -7330500981420408012L;

    public static final String GLOBAL_KEY_SRC_DATA_TO_BE_REFER = "srcDataToBeRefer";
    public static final String GLOBAL_KEY_DATA_REFERRED = "dataReferred";
    public static final String GLOBAL_KEY_SRC_DATA_REFERRED = "srcDataReferred";
    public static final String GLOBAL_KEY_DATA_SRC = "taxDataSrc";
    public static final String GLOBAL_KEY_RESULT = "result";

    private TaxTaskEntity taxTaskEntity;
    private TaxTaskGuideStepCaseInfo stepCaseInfo;
    private String opName;

    private List<Long> srcDataIds;
    private List<Long> taxDataIds;

    /**
     * Copied from BatchResult.isContinue() when built from a result; the setter can change it
     * later.
     */
    private boolean toContinue;
    private String fatalMsg;
    /**
     * Status code mapped to the record ids that ended with that status.
     */
    private Map<Integer, List<Long>> statusIdMap;
    /**
     * Failed record id mapped to its message.
     */
    private Map<Long, String> idMsgMap;

    private List<DynamicObject> dataList;

    public TaxTaskGuideCacheData() {
    }

    /**
     * The raw BatchResult type lets both factories pass results of either element type; opEnum
     * must not be null, because its code is read at once.
     */
    public TaxTaskGuideCacheData(BatchResult result, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum) {
        this.taxTaskEntity = taxTaskEntity;
        this.stepCaseInfo = stepCaseInfo;
        this.toContinue = result.isContinue();
        this.fatalMsg = result.getMessage();
        this.opName = opEnum.getCode();
    }

    /**
     * For example, successes with ids 1 and 2 plus one failure with id 3 and status S give
     * statusIdMap {INFO: [1, 2], S: [3]}, idMsgMap {3: message}, and dataIds [1, 2, 3].
     */
    public static TaxTaskGuideCacheData from(BatchResult<DynamicObject> result, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum) {
        TaxTaskGuideCacheData res = new TaxTaskGuideCacheData(result, taxTaskEntity, stepCaseInfo, opEnum);
        res.statusIdMap = new HashMap<>(8);
        List<DynamicObject> successResult = result.getSuccessResult();
        List<ResultItem<DynamicObject>> failResult = result.getFailResultOriginal();
        res.idMsgMap = new HashMap<>(failResult.size());
        List<Long> dataIds = new ArrayList<>(successResult.size());
        for (DynamicObject obj : successResult) {
            List<Long> ids = res.statusIdMap
                    .computeIfAbsent(ResultStatusEnum.INFO.getCode(), key -> new ArrayList<>(successResult.size()));
            long id = obj.getLong("id");
            ids.add(id);
            dataIds.add(id);
        }
        for (ResultItem<DynamicObject> obj : failResult) {
            List<Long> ids = res.statusIdMap
                    .computeIfAbsent(obj.getStatus(), key -> new ArrayList<>(failResult.size()));
            DynamicObject data = obj.getData();
            long id = data.getLong("id");
            ids.add(id);
            // Feedback and rollback-feedback messages are stored as given; for any other operation
            // the message is formatted together with the tax file number and the person's name.
            if(opEnum==TaxTaskGuideOpEnum.FEEDBACK||opEnum==TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK) {
                res.idMsgMap.put(id, obj.getMessage());
            }else{
                res.idMsgMap.put(id, opEnum.resultLoadKDString(obj.getMessage(), data.get("taxfile.number"), data.get("taxfile.person.name")));
            }
            // dataIds holds successful ids first and then failed ids, in result order. A repeated
            // failed id overwrites its earlier message in idMsgMap.
            dataIds.add(id);
        }
        if (!dataIds.isEmpty()) {
            // Only one sample record is checked, the first success or else the first failure, so
            // the whole batch is treated as the same entity type.
            DynamicObject obj = CollectionUtils.isEmpty(successResult) ? failResult.get(0).getData() : successResult.get(0);
            // Records of "itc_taxrawdata" count as source data; every other entity type counts as
            // tax data. If the batch is empty, both id lists stay null.
            if (obj.getDataEntityType().getName().equals("itc_taxrawdata")) {
                res.srcDataIds = dataIds;
            } else {
                res.taxDataIds = dataIds;
            }
        }
        return res;
    }

    /**
     * Unlike from, the successful ids are taken as they are and are not added to statusIdMap.
     * Failures are filed by their own status, with raw messages whatever the operation.
     */
    public static TaxTaskGuideCacheData fromV1(BatchResult<Long> result, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum) {
        TaxTaskGuideCacheData res = new TaxTaskGuideCacheData(result, taxTaskEntity, stepCaseInfo, opEnum);
        res.statusIdMap = new HashMap<>(8);
        // The two refer operations put their successful ids into srcDataIds; every other operation
        // puts them into taxDataIds.
        if (opEnum == TaxTaskGuideOpEnum.REFER_SPECIAL_SRC_DATA
                || opEnum == TaxTaskGuideOpEnum.REFER_ALL_SRC_DATA) {
            res.srcDataIds = result.successResult();
        } else {
            res.taxDataIds = result.successResult();
        }
        List<ResultItem<Long>> failResult = result.getFailResultOriginal();
        res.idMsgMap = new HashMap<>(failResult.size());
        for (ResultItem<Long> obj : failResult) {
            List<Long> ids = res.statusIdMap
                    .computeIfAbsent(obj.getStatus(), key -> new ArrayList<>(failResult.size()));
            ids.add(obj.getData());
            res.idMsgMap.put(obj.getData(), obj.getMessage());
        }
        return res;
    }

    /**
     * Returns this so it can be chained right after a factory call, replacing the code that the
     * constructor stored.
     */
    public TaxTaskGuideCacheData ofOpName(TaxTaskGuideOpEnum opName) {
        this.opName = opName.getCode();
        return this;
    }

    public boolean isToContinue() {
        return toContinue;
    }

    public void setToContinue(boolean toContinue) {
        this.toContinue = toContinue;
    }

    public String getFatalMsg() {
        return fatalMsg;
    }

    public void setFatalMsg(String fatalMsg) {
        this.fatalMsg = fatalMsg;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public List<Long> getSrcDataIds() {
        return srcDataIds;
    }

    public void setSrcDataIds(List<Long> srcDataIds) {
        this.srcDataIds = srcDataIds;
    }

    public TaxTaskGuideStepCaseInfo getStepCaseInfo() {
        return stepCaseInfo;
    }

    public void setStepCaseInfo(TaxTaskGuideStepCaseInfo stepCaseInfo) {
        this.stepCaseInfo = stepCaseInfo;
    }

    public TaxTaskEntity getTaxTaskEntity() {
        return taxTaskEntity;
    }

    public void setTaxTaskEntity(TaxTaskEntity taxTaskEntity) {
        this.taxTaskEntity = taxTaskEntity;
    }

    public Map<Integer, List<Long>> getStatusIdMap() {
        return statusIdMap;
    }

    public void setStatusIdMap(Map<Integer, List<Long>> statusIdMap) {
        this.statusIdMap = statusIdMap;
    }

    public Map<Long, String> getIdMsgMap() {
        return idMsgMap;
    }

    public void setIdMsgMap(Map<Long, String> idMsgMap) {
        this.idMsgMap = idMsgMap;
    }

    public List<Long> getTaxDataIds() {
        return taxDataIds;
    }

    public void setTaxDataIds(List<Long> taxDataIds) {
        this.taxDataIds = taxDataIds;
    }

    /**
     * Neither factory fills this list; it stays null until setDataList is called.
     */
    public List<DynamicObject> getDataList() {
        return dataList;
    }

    public void setDataList(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }
}
