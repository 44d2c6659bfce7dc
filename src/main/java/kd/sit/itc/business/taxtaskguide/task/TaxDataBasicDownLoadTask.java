/*
 * Exports a tax task's prepare data to an Excel workbook as a multi-threaded task, writing one row
 * per tax file or prepare-data record. beforePrepareDataBatch runs first and builds the shared
 * state the later steps read: the workbook layout, the column list, the query field string, the
 * sort order, the desensitization and combo lookup maps, and an export log record. queryData turns
 * each batch of keys into row maps, and packageData merges in deduction values. handleData numbers
 * each row and appends the batch to the workbook. afterHandleDataBatch stores the file, completes
 * the log and closes the progress dialog with the download URL.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class TaxDataBasicDownLoadTask extends AssignMultiThreadTask<Map<String, Object>> {
    /**
     * Modes for byKey, which sets how queryData reads its keys. "0" means tax file ids, "1" means
     * prepare-data ids, and "2" means loaded tax file objects. "2" and "3" also tell packageData
     * which kind of object it is reading from.
     */
    public static final String BY_FILE_ID = "0";
    public static final String BY_DATA_BASIC_ID = "1";
    public static final String BY_FILE = "2";
    public static final String BY_DATA_BASIC = "3";
    private final IFormView view;
    private final TaxTaskEntity taxTaskEntity;
    /**
     * Must be set through setDeductionItems before a batch in mode "1" or "2" runs, because
     * queryDeductionData streams this array.
     */
    private TaxItemEntity[] deductionItems;
    private final BillList billList;
    private ExportResult exportResult;
    private Object exportLogId;
    private WorkbookInfo workbookInfo;
    private List<String> props;
    private String queryPropStr;
    private Map<String, Map<String, String>> combMapMap;
    private Map<String, IDataEntityProperty> desensitizeMap;
    private String prepareStatus;
    private String orderBy;
    private String byKey;


    public TaxDataBasicDownLoadTask(TaxTaskEntity taxTaskEntity, BillList billList, String byKey) {
        this.taxTaskEntity = taxTaskEntity;
        this.billList = billList;
        this.view = billList.getView();
        this.byKey = byKey;
    }

    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        this.exportResult = new ExportResult(0);
        String suffix = BaseDataConverter.formats(new Date(), "MMdd");
        String fileName = ResManager.loadKDString("导出算税准备数据_{0}", "TaxDataBasicDownLoadTask_0", "sit-itc-business", suffix);
        Map<String, Object> params = new HashMap<>(4);
        params.put("fileName", fileName);
        Map<String, BillList> sheetInfos = new HashMap<>(2);
        params.put("sheetInfos", sheetInfos);
        // The key of the first entry in the inherited dataItemMap names the single sheet, so the
        // workbook layout and the data batches share the same key.
        String key = dataItemMap.entrySet().iterator().next().getKey();
        sheetInfos.put(key, billList);
        this.workbookInfo = WorkbookInfoGenerator.generateWith("billListExport", params);
        // Each content column's value property becomes one key of the row maps built by
        // packageData, for example "taxfile.name".
        this.props = workbookInfo.getSheetInfo(key).getHeadCellBar().getContentHeadCellInfoList().stream()
                .map(HeadCellInfo::getValueProp).collect(Collectors.toList());
        Set<String> propSet = Sets.newHashSet("id", "taxfile", "taxtask", "taxperson", "bizstatus");
        StringBuilder query = new StringBuilder("id,taxfile,taxtask,taxperson,bizstatus");

        // only the top-level property of each exported column is queried
        DataEntityPropertyCollection properties = billList.getEntityType().getProperties();
        for (String prop : props) {
            int index = prop.indexOf('.');
            if (index > 0) {
                prop = prop.substring(0, index);
            }
            // Set.add returns false for a top-level name already present, so each field is
            // appended once and only if the entity declares it. For example, "taxfile.name"
            // reduces to "taxfile", which the base query already holds, and "amount.value" appends
            // ",amount" once.
            if (propSet.add(prop) && properties.containsKey(prop)) {
                query.append(',').append(prop);
            }
        }
        this.queryPropStr = query.toString();
        orderBy = TaxTaskGuideViewHelper.fetchListDataProviderOrderBy(view.getPageCache());
        // An empty order, or "id" alone, falls back to tax unit then id. Any other order gets "id
        // desc" appended unless it already sorts by id, which keeps paging stable: "name asc"
        // becomes "name asc, id desc".
        if (StringUtils.isEmpty(orderBy) || "id".equals(orderBy)) {
            orderBy = "taxfile.taxunit.id asc, id desc";
        } else if (!orderBy.contains(",id") && !orderBy.contains(", id")) {
            orderBy += ", id desc";
        }
        this.desensitizeMap = SitDataServiceHelper.generateDesensitizeMap(billList.getEntityType(), props);
        this.combMapMap = SitDataServiceHelper.resolveCombValues("itc_taxpreparedata", null);
        // The log record is created here and reloaded by exportLog at the end, so exportLogId must
        // stay set for the whole run.
        this.exportLogId = ExportLogHelper.create("", "itc_taxpreparedata" + taxTaskEntity.getId(), this.getTotalSize(), "1");
        // The same status text is written into the "taxtask.taskstatus" column of every row.
        if (taxTaskEntity.isPrepared()) {
            this.prepareStatus = ResManager.loadKDString("已完成", "TaxPrepareDataList_6", "sit-itc-formplugin");
        } else {
            this.prepareStatus = ResManager.loadKDString("未完成", "TaxPrepareDataList_5", "sit-itc-formplugin");
        }
        return BaseResult.success(null);
    }

    @Override
    protected List<Map<String, Object>> queryData(String key, List<?> keys) {
        HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("itc_taxpreparedata");
        HRBaseServiceHelper fileServiceHelper = new HRBaseServiceHelper("itc_taxfile");
        List<Map<String, Object>> dataList = new ArrayList<>(keys.size());
        List<QFilter> qFilters = new ArrayList<>(10);
        // the keys are interpreted according to byKey
        switch (byKey) {
            // Rows built from tax file ids get no deduction data, so packageData marks each of
            // them with bizstatus "0".
            case BY_FILE_ID:
                QFilter idFilter = new QFilter("id", "in", keys);
                DynamicObject[] taxFiles = fileServiceHelper.query("id,taxfile,taxtask,taxperson,bizstatus", new QFilter[]{idFilter});
                for (DynamicObject taxFile : taxFiles) {
                    dataList.add(packageData(BY_FILE, taxFile, null));
                }
                break;
            case BY_DATA_BASIC_ID:
                QFilter dataBasicIdsFilter = new QFilter("id", "in", keys);
                // The deduction filter is on prepare-data ids, while the lookup key is the file's
                // boid. This is the same key that getDeductMapOfFile uses to group its results.
                DynamicObject[] taxDataBasic = dataServiceHelper.query(queryPropStr, new QFilter[]{dataBasicIdsFilter}, orderBy);
                qFilters.add(new QFilter("taxdatabasic.id", "in", keys));
                Map<Long, Map<String, Object>> deductMap = TaxDataBasicInitTask.queryDeductionData(taxTaskEntity, deductionItems, qFilters);
                for (DynamicObject basic : taxDataBasic) {
                    dataList.add(packageData(BY_DATA_BASIC, basic, deductMap.get(basic.getLong("taxfile.boid"))));
                }
                break;
            case BY_FILE:
                // In this mode the keys are already-loaded tax file objects, so only their ids are
                // collected for the deduction query and no second load is needed.
                List<Long> taxFileIds = keys.stream().map(item -> ((DynamicObject) item).getLong("id")).collect(Collectors.toList());
                qFilters.add(new QFilter("taxfile.id", "in", taxFileIds));
                deductMap = TaxDataBasicInitTask.queryDeductionData(taxTaskEntity, deductionItems, qFilters);
                for (Object keyItem : keys) {
                    DynamicObject taxFile = (DynamicObject) keyItem;
                    dataList.add(packageData(BY_FILE, taxFile, deductMap.get(taxFile.getLong("boid"))));
                }
                break;
            default:
                break;
        }
        return dataList;
    }

    /**
     * Builds one export row keyed by column property, reading each value from the given object and
     * desensitizing it where desensitizeMap marks the column. A column whose read or
     * desensitization throws is left out of the row.
     */
    private Map<String, Object> packageData(String byFile, DynamicObject taxFile, Map<String, Object> deduct) {
        Map<String, Object> cond = new HashMap<>(32);
        if (BY_DATA_BASIC.equals(byFile)) {
            for (String prop : props) {
                try {
                    IDataEntityProperty property = desensitizeMap.get(prop);
                    if (property != null) {
                        Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(), "EXPORT", taxFile, taxFile.get(prop));

                        cond.put(prop, desensitizeValue);
                    } else {
                        cond.put(prop, taxFile.get(prop));
                    }
                } catch (Exception ignored) {
                }
            }
        } else {
            for (String prop : props) {
                if (prop.startsWith("taxfile.")) {
                    // The object here is the tax file itself, so the 8-character "taxfile." prefix
                    // is dropped: "taxfile.name" is read as "name". The row key keeps the full
                    // column name.
                    String fileProp = prop.substring(8);
                    try {
                        IDataEntityProperty property = desensitizeMap.get(prop);
                        if (property != null) {
                            Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(), "EXPORT", taxFile, taxFile.get(fileProp));

                            cond.put(prop, desensitizeValue);
                        } else {
                            cond.put(prop, taxFile.get(fileProp));
                        }
                    } catch (Exception ignored) {
                    }
                    continue;
                }
                try {
                    IDataEntityProperty property = desensitizeMap.get(prop);
                    if (property != null) {
                        Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(), "EXPORT", taxFile, taxFile.get(prop));

                        cond.put(prop, desensitizeValue);
                    } else {
                        cond.put(prop, taxFile.get(prop));
                    }
                } catch (Exception ignored) {
                }
            }
        }
        if (deduct == null) {
            cond.put("bizstatus", "0");
        } else {
            cond.put("bizstatus", "1");
            // Removing "refstatus" takes it out of the loop below, which only copies DynamicObject
            // values. The removal also changes the map held in deductMap.
            cond.put("refstatus", deduct.remove("refstatus"));
            for (Map.Entry<String, Object> entry : deduct.entrySet()) {
                if (entry.getValue() instanceof DynamicObject) {
                    // Each deduction entry goes in under its normalized item number as the text of
                    // its "itemvalue".
                    cond.put(entry.getKey(), ((DynamicObject) entry.getValue()).getString("itemvalue"));
                }
            }
        }
        // translate combo values into their display text, unless the field is desensitized
        for (Map.Entry<String, Map<String, String>> entry : combMapMap.entrySet()) {
            if (desensitizeMap.get(entry.getKey()) == null) {
                // A stored code is replaced by its display text, for example "1" becomes its
                // label. A code missing from the combo map, or a combo key not present in the row,
                // leaves null under that key.
                cond.put(entry.getKey(), entry.getValue().get(cond.get(entry.getKey())));
            }
        }
        // Placed last, so it overwrites any value that the column read produced.
        cond.put("taxtask.taskstatus", prepareStatus);
        return cond;
    }

    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        List<Map<String, Object>> dataList = dataBatch.getDataList();
        try {
            int startIndex = dataBatch.getStartIndex();
            for (int i = 0; i < dataList.size(); i++) {
                // fseq is the 1-based position in the whole export: a batch starting at 100
                // numbers its rows 101, 102 and so on.
                dataList.get(i).put("fseq", startIndex + i + 1);
            }
            ExcelHelper.writeData(this.workbookInfo, dataBatch, this.exportResult);
        } catch (Exception e) {
            // Any write failure marks the entire batch as failed and keeps the message for the
            // export log.
            exportResult.addMessage(e.getMessage());
            return new BatchResult<>(false, dataList);
        }
        return new BatchResult<>(true, dataList);
    }

    @Override
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        Map<String, Object> cond = new HashMap<>(2);
        // The file is stored only when status is 0 and a workbook was produced. Otherwise the log
        // gets an empty URL.
        if (status == 0 && this.workbookInfo.getWorkbook() != null) {
            String url = ExcelHelper.storeFile(this.workbookInfo.getWorkbook(), this.workbookInfo.fullName());
            cond.put("url", url);
            this.exportLog(this.getTotalSize(), url, exportResult.generateMessage(255));
        } else {
            this.exportLog(0, "", exportResult.generateMessage(255));
        }
        // The URL in cond reaches the "downloadClose" callback registered in openProcessHandler.
        processHandler.close(cond);
        GlobalParam.remove();
        return BaseResult.success(null);
    }

    /**
     * Reloads the log record created in beforePrepareDataBatch and finishes it. Total is the
     * success count plus the failed count, and complete is the success count.
     */
    private void exportLog(int complete, String url, String data) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
        DynamicObject dyn = BusinessDataReader.loadSingle(this.exportLogId, objType);
        List<Map<String, Object>> successResult = this.finalResult.getSuccessResult();
        dyn.set("total", successResult.size() + this.finalResult.getFailResultOriginal().size());
        dyn.set("complete", successResult.size());
        dyn.set("downloadurl", url);
        dyn.set("logs", data);
        dyn.set("exportstatus", "1");
        dyn.set("finishtime", new Date());
        BusinessDataWriter.save(objType, new Object[]{dyn});
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        // Assigns the inherited processHandler field, which afterHandleDataBatch later closes.
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "downloadClose");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在导出个税记录，完成后将自动下载", "TaxTaskGuideDownLoadTask_2", "sit-itc-formplugin"));
        processHandler.open(view, ResManager.loadKDString("导出进度", "TaxTaskGuideDownLoadTask_1", "sit-itc-formplugin"), cond);
        return processHandler;
    }

    @Override
    protected long dealNum() {
        // Returns 0 while exportResult is still null, which is the case before
        // beforePrepareDataBatch has run.
        if (this.exportResult == null) {
            return 0;
        }
        return this.exportResult.dealNum();
    }

    @Override
    protected void appendLog(String msg) {
        this.exportResult.addMessage(msg);
    }

    public void setDeductionItems(TaxItemEntity[] deductionItems) {
        this.deductionItems = deductionItems;
    }
}
