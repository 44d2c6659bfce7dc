// Stand-in for the SIT base's TaxTaskGuideOpEnum: the operations of the tax task wizard, the operation record field each one writes on tax data and source data, and the business status it leads to.
package kd.sit.sitbp.business.enums;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.algo.TaxDataAlgoServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.AlgoHandlerEnum;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;

public enum TaxTaskGuideOpEnum {
    REFER_SPECIAL_SRC_DATA("1010", "导入算薪数据", TaxDataBizStatusEnum.REFER, "refoprecord"),
    REFER_ALL_SRC_DATA("1020", "导入全部算薪数据", TaxDataBizStatusEnum.REFER, "refoprecord"),
    ROLLBACK_REFER_SRC_DATA_BY_PERSON("2010", "按人员退回算薪数据", null, "refoprecord"),
    ROLLBACK_REFER_SRC_DATA_BY_TASK("2020", "按算薪任务退回算薪数据", null, "refoprecord"),
    EXPORT_REPORT("1030", "导出申报表", TaxDataBizStatusEnum.EXPORT_LOCK, "lockoprecord", "exportoprecord"),
    ROLLBACK_EXPORT_REPORT("2030", "撤销导出申报表", null, "lockoprecord", "exportoprecord"),
    ROLLBACK_LOCK_BY_PERSON("2031", "按人员撤销锁定", null, "lockoprecord", "exportoprecord"),
    IMPORT("1040", "导入个税结果", TaxDataBizStatusEnum.IMPORT, "importoprecord"),
    ROLLBACK_IMPORT("2040", "删除个税结果", null, "importoprecord"),
    FEEDBACK("1050", "反馈", TaxDataBizStatusEnum.FEEDBACK, "feedbackoprecord"),
    ROLLBACK_FEEDBACK("2050", "撤销反馈", null, "feedbackoprecord"),
    DECLARE("1060", "标记申报", TaxDataBizStatusEnum.DECLARE, "reportoprecord"),
    ROLLBACK_DECLARE("2060", "撤销申报", null, "reportoprecord"),
    CONFIRM("1070", "确认结果", TaxDataBizStatusEnum.CONFIRM, "confirmoprecord"),
    ROLLBACK_CONFIRM("2070", "撤销确认结果", null, "confirmoprecord"),
    END("1080", "结束", TaxDataBizStatusEnum.END, "endoprecord"),
    ROLLBACK_END("2080", "撤销结束", null, "endoprecord"),
    IMPORT_SAD("1090", "导入专项附加扣除", null),
    ROLLBACK_IMPORT_SAD("2090", "清除专项附加扣除", null),
    ROLLBACK_IMPORT_SAD_BY_TAX_UNIT("2091", "按纳税单位清除专项附加扣除", null),
    SAD_PREPARED("1100", "数据准备完成", null),
    ROLLBACK_SAD_PREPARED("2100", "撤销数据准备完成", null);

    /**
     * Operation record fields from the most advanced to the least, with the status each stands for.
     */
    private static final Object[][] STATUS_OF_RECORD = {
            {"endoprecord", TaxDataBizStatusEnum.END}, {"confirmoprecord", TaxDataBizStatusEnum.CONFIRM},
            {"reportoprecord", TaxDataBizStatusEnum.DECLARE}, {"feedbackoprecord", TaxDataBizStatusEnum.FEEDBACK},
            {"importoprecord", TaxDataBizStatusEnum.IMPORT}, {"exportoprecord", TaxDataBizStatusEnum.EXPORT_LOCK},
            {"lockoprecord", TaxDataBizStatusEnum.LOCK}, {"refoprecord", TaxDataBizStatusEnum.REFER}};

    private final String code;

    private final String text;

    private final TaxDataBizStatusEnum targetStatus;

    private final String[] recordFields;

    TaxTaskGuideOpEnum(String code, String text, TaxDataBizStatusEnum targetStatus, String... recordFields) {
        this.code = code;
        this.text = text;
        this.targetStatus = targetStatus;
        this.recordFields = recordFields;
    }

    public String getCode() {
        return code;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, "TaxTaskGuideOpEnum_" + code, "sit-sitbp-business");
    }

    public String resultLoadKDString(String msg, Object fileNo, Object personName) {
        return ResManager.loadKDString("档案编号{0}：{1}{2}失败，{3}", "TaxTaskGuideOpEnum_result", "sit-sitbp-business",
                fileNo, personName, loadKDString(), msg);
    }

    public static TaxTaskGuideOpEnum of(String code) {
        for (TaxTaskGuideOpEnum op : values()) {
            if (op.code.equals(code)) {
                return op;
            }
        }
        return null;
    }

    /**
     * Whether the code is an operation that was done (not one that undid another).
     */
    public static boolean isYes(String code) {
        TaxTaskGuideOpEnum op = of(code);
        return op != null && !op.name().startsWith("ROLLBACK");
    }

    /**
     * Writes the operation record on the tax data and on its source data, and moves both to the operation's status
     * (an undoing operation goes back to the status their remaining records stand for).
     */
    public void handle(DynamicObject taxData, List<DynamicObject> srcDataList, DynamicObject opRecord, TaxTaskEntity taxTaskEntity) {
        apply(taxData, opRecord);
        for (DynamicObject srcData : srcDataList) {
            apply(srcData, opRecord);
        }
    }

    private void apply(DynamicObject data, DynamicObject opRecord) {
        for (String field : recordFields) {
            if (data.getDataEntityType().getProperty(field) != null) {
                data.set(field, opRecord);
            }
        }
        if (recordFields.length == 0) {
            return;
        }
        if (targetStatus != null) {
            data.set("bizstatus", targetStatus.getCode());
        } else {
            convertStatus(data);
        }
    }

    /**
     * Handles each successful tax data with its source data; gives the source data to save.
     */
    public List<DynamicObject> handleBatch(BatchResult<DynamicObject> taxDataResult, Map<Long, List<DynamicObject>> srcDataMap,
                                           DynamicObject opRecord, TaxTaskEntity taxTaskEntity) {
        if (name().startsWith("ROLLBACK")) {
            rollbackImportedData(opRecord, taxTaskEntity);
        }
        List<DynamicObject> srcToSave = new ArrayList<>(16);
        for (DynamicObject taxData : taxDataResult.getSuccessResult()) {
            List<DynamicObject> srcDataList = srcDataMap == null ? null : srcDataMap.get(taxData.getLong("id"));
            srcDataList = srcDataList == null ? Collections.emptyList() : srcDataList;
            handle(taxData, srcDataList, opRecord, taxTaskEntity);
            srcToSave.addAll(srcDataList);
        }
        return srcToSave;
    }

    /**
     * The tax data whose imported values an undoing operation clears, handed on by the caller through GlobalParam
     * ("delImportTaxDataDys", "delSrcDataMap"): the delete handler of the task's type clears the values of the tax data
     * and their sources, and their import record is undone with the operation's record.
     */
    @SuppressWarnings("unchecked")
    private static void rollbackImportedData(DynamicObject opRecord, TaxTaskEntity taxTaskEntity) {
        BatchResult<DynamicObject> delTaxData = (BatchResult<DynamicObject>) GlobalParam.get("delImportTaxDataDys");
        Map<Long, List<DynamicObject>> delSrcDataMap = (Map<Long, List<DynamicObject>>) GlobalParam.get("delSrcDataMap");
        GlobalParam.remove("delImportTaxDataDys");
        GlobalParam.remove("delSrcDataMap");
        if (delTaxData == null || delTaxData.getSuccessResult().isEmpty()) {
            return;
        }
        BatchResult<DynamicObject> cleared = TaxDataAlgoServiceHelper.batchDealTaxDataAndSrc(taxTaskEntity, delTaxData.getSuccessResult(),
                delSrcDataMap, taxTaskEntity.isLocalCal() ? AlgoHandlerEnum.LOCAL_CAL_DELETE_TAX : AlgoHandlerEnum.DELETE_TAX_MERGER);
        for (DynamicObject taxData : cleared.getSuccessResult()) {
            List<DynamicObject> srcDataList = delSrcDataMap == null ? null : delSrcDataMap.get(taxData.getLong("id"));
            List<DynamicObject> datas = new ArrayList<>(srcDataList == null ? Collections.emptyList() : srcDataList);
            datas.add(taxData);
            for (DynamicObject data : datas) {
                if (data.getDataEntityType().getProperty("importoprecord") != null) {
                    data.set("importoprecord", opRecord);
                }
            }
        }
    }

    /**
     * Sets the business status the data's operation records stand for.
     */
    public static void convertStatus(DynamicObject data) {
        for (Object[] statusOfRecord : STATUS_OF_RECORD) {
            String field = (String) statusOfRecord[0];
            if (data.getDataEntityType().getProperty(field) != null && isYes(data.getString(field + ".optype"))) {
                data.set("bizstatus", ((TaxDataBizStatusEnum) statusOfRecord[1]).getCode());
                return;
            }
        }
        data.set("bizstatus", TaxDataBizStatusEnum.NEW.getCode());
    }

    /**
     * Puts the tax data back to draft: each operation record field it has that does not hold a step not done gets a
     * record of that field's undoing operation with result "0".
     */
    public static void initStatus(DynamicObject taxData) {
        taxData.set("bizstatus", TaxDataBizStatusEnum.NEW.getCode());
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("itc_taxtaskrecord");
        for (TaxTaskGuideOpEnum op : values()) {
            for (String field : op.name().startsWith("ROLLBACK") ? op.recordFields : new String[0]) {
                if (taxData.getDataEntityType().getProperty(field) != null && !"0".equals(taxData.getString(field + ".result"))) {
                    DynamicObject record = recordHelper.generateEmptyDynamicObject();
                    record.set("optype", op.code);
                    record.set("result", "0");
                    record.set("creator", 0L);
                    recordHelper.saveOne(record);
                    taxData.set(field, record);
                }
            }
        }
    }

    /**
     * Filters may name operations by their constants; they are rewritten to the operation codes.
     */
    public static void convertFilters(List<QFilter> filters) {
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            Object value = filter.getValue();
            if (value instanceof TaxTaskGuideOpEnum) {
                filter.__setValue(((TaxTaskGuideOpEnum) value).code);
            } else if (value instanceof Collection || (value != null && value.getClass().isArray())) {
                List<Object> values = new ArrayList<>();
                int size = value instanceof Collection ? ((Collection<?>) value).size() : Array.getLength(value);
                boolean converted = false;
                for (int i = 0; i < size; i++) {
                    Object one = value instanceof Collection ? new ArrayList<>((Collection<?>) value).get(i) : Array.get(value, i);
                    converted |= one instanceof TaxTaskGuideOpEnum;
                    values.add(one instanceof TaxTaskGuideOpEnum ? ((TaxTaskGuideOpEnum) one).code : one);
                }
                if (converted) {
                    filter.__setValue(values);
                }
            }
        }
    }
}
