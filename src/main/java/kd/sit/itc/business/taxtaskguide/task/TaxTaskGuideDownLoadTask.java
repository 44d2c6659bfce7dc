/*
 * Exports the tax data records of one tax task tab to an Excel workbook as a paged background job,
 * with a progress dialog and an export log record. beforePrepareDataBatch runs first and sets up
 * everything the later steps read: the file name, the choice between selected ids and list
 * filters, the sort order, the workbook layout, the column properties and the lookup maps.
 * queryData loads one page at a time and turns each record, and optionally its source rows, into a
 * map of column values. handleData renumbers those rows and writes them into the shared workbook.
 * afterHandleDataBatch stores the file or reports the errors, updates the log and closes the
 * dialog.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.common.model.TaxDataItemWrapper;
import kd.sit.itc.business.taxdata.TaxDataServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.async.model.page.PageMultiThreadTask;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 异步任务-导出
 */
public class TaxTaskGuideDownLoadTask extends PageMultiThreadTask<Map<String, Object>> {

    private static final Log LOGGER = LogFactory.getLog(TaxTaskGuideDownLoadTask.class);
    private final IFormView view;
    private final BillList billList;
    private final TaxTaskEntity taxTaskEntity;
    private final TaxTaskGuideStepCaseInfo stepCaseInfo;
    private WorkbookInfo workbookInfo;
    private ExportResult exportResult;
    /**
     * Per column property, a map from stored value to display text, built from the query entity;
     * packageData replaces a value through it when the column has one.
     */
    private Map<String, Map<String, String>> combMapMap;
    /**
     * Key of the bos_exportlog record created in beforePrepareDataBatch and filled in by exportLog
     * at the end.
     */
    private Object exportLogId;
    /**
     * Set only when rows were selected; otherwise filters is set instead, and queryData branches
     * on whether ids is null.
     */
    private List<Object> ids;
    private List<QFilter> filters;
    private List<String> props;
    private String queryProps;
    private String orderBy;
    /**
     * When true, every source row of a record is loaded, and records with two or more source rows
     * get them as numbered sub-rows; excludeSrcData turns this off.
     */
    private boolean containRawData = true;
    /**
     * Page index to the number of main records on that page, written in queryData and read in
     * handleData to offset sequence numbers.
     */
    private final Map<Integer, Integer> customSeqMap = new HashMap<>();
    /**
     * Running count of main records already numbered; getAndAdd gives each batch its first
     * sequence offset.
     */
    private final AtomicInteger customSeqIndex = new AtomicInteger();
    /**
     * Running count of all written rows, sub-rows included, used as each batch's start row in the
     * sheet.
     */
    private final AtomicInteger startIndex = new AtomicInteger();
    private Map<String, IDataEntityProperty> desensitizeMap;

    /**
     * The form view comes from the bill list, so the progress dialog opens on the list's page.
     */
    public TaxTaskGuideDownLoadTask(TaxTaskEntity taxTaskEntity, BillList billList, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        this.view = billList.getView();
        this.billList = billList;
        this.taxTaskEntity = taxTaskEntity;
        this.stepCaseInfo = stepCaseInfo;
    }

    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        // Created first because queryData, appendLog and dealNum all write to or read from it.
        this.exportResult = new ExportResult(0);
        LOGGER.info("TaxTaskGuideDownLoadTask.beforePrepareDataBatch");
        String type;
        // The type name in the file name is the name of the tab's tax group or tax category,
        // depending on how the tabs are grouped.
        if (stepCaseInfo.tabByGroup()) {
            type = taxTaskEntity.getTaxGroup(stepCaseInfo.getTabValue()).getNameLocaleString().getLocaleValue();
        } else {
            type = taxTaskEntity.getTaxCategory(stepCaseInfo.getTabValue()).getNameLocaleString().getLocaleValue();
        }
        // The "MMdd" format gives a four-digit month and day suffix.
        String suffix = BaseDataConverter.formats(new Date(), "MMdd");
        String prefix = ResManager.loadKDString("导出数据_", "TaxTaskGuideDownLoadTask_3", "sit-itc-business", new Object[0]);
        String fileName = ResManager.loadKDString(prefix + type + "_" + suffix, "TaxTaskGuideDownLoadTask_4", "sit-itc-formplugin", new Object[]{type, suffix});
        Map<String, Object> params = new HashMap<>(4);
        params.put("fileName", fileName);

        // 如果导出勾选行，则获取所有导出数据的id
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With selected rows only their ids are exported; otherwise the list's current filters are
        // reused so the whole filtered list is paged out.
        if (!CollectionUtils.isEmpty(selectedRows)) {
            ids = Arrays.asList(selectedRows.getPrimaryKeyValues());
        } else {
            filters = TaxTaskGuideViewHelper.fetchListDataProviderQFilters(view.getPageCache());
        }
        orderBy = TaxTaskGuideViewHelper.fetchListDataProviderOrderBy(view.getPageCache());
        // Example: an empty order or "id" becomes "taxfile.taxunit.id asc, id desc"; "taxfile.name
        // asc" becomes "taxfile.name asc, id desc"; an order that already contains ",id" or ", id"
        // is kept. The id tie-breaker gives rows with equal sort keys a fixed order from page to
        // page.
        if (StringUtils.isEmpty(orderBy) || "id".equals(orderBy)) {
            // 按纳税单位排序
            orderBy = "taxfile.taxunit.id asc, id desc";
        } else if (!orderBy.contains(",id") && !orderBy.contains(", id")) {
            // 指定id为第二排序字段
            orderBy += ", id desc";
        }

        Map<String, BillList> sheetInfos = new HashMap<>(2);
        params.put("sheetInfos", sheetInfos);
        // Only the first entry of dataItemMap is used as the sheet key, so the map must hold at
        // least one entry.
        String dataKey = dataItemMap.entrySet().iterator().next().getKey();
        sheetInfos.put(dataKey, billList);

        Map<String, List<String>> ignoreFields = new HashMap<>(2);
        params.put("ignoreFields", ignoreFields);
        // The srcrefnum and id columns are left out of the sheet.
        ignoreFields.put(dataKey, Arrays.asList("srcrefnum", "id"));

        workbookInfo = WorkbookInfoGenerator.generateWith("billListExport", params);
        // The query covers the itc_taxdata fields plus the entry fields that TaxDataItemWrapper
        // reads for item values.
        PropertiesQueryInfo info = new PropertiesQueryInfo("itc_taxdata")
                .subProp("entryentity", new String[]{"taxitem", "taxcategory", "taxcategory.group", "itemvalue", "calvalue"});
        queryProps = SitDataServiceHelper.toQueryProperties(info, null);

        // Column properties follow the sheet's content head cells in order; with no head cells
        // props stays empty, and each record then yields an empty map.
        List<HeadCellInfo> headCellInfoList = workbookInfo.getSheetInfo(dataKey).getHeadCellBar().getContentHeadCellInfoList();
        if (CollectionUtils.isEmpty(headCellInfoList)) {
            props = new ArrayList<>(10);
        } else {
            props = headCellInfoList.stream().map(HeadCellInfo::getValueProp).collect(Collectors.toList());
        }
        desensitizeMap = SitDataServiceHelper.generateDesensitizeMap(billList.getEntityType(), props);
        combMapMap = SitDataServiceHelper.resolveCombValues("itc_taxdataguidequery", props);

        // The log starts with the expected total; exportLog later overwrites it with the counts of
        // rows actually processed.
        exportLogId = ExportLogHelper.create("", "itc_taxdata" + taxTaskEntity.getId(), getTotalSize(), "1");
        return BaseResult.success(null);
    }

    @Override
    protected List<Map<String, Object>> keysAdapterToData(int pageIndex, int pageSize) {
        // The placeholder list has pageSize empty maps; queryData does not read these keys and
        // loads its page by index.
        List<Map<String, Object>> result = Lists.newArrayListWithCapacity(pageSize);
        for (int i = 0; i < pageSize; i++) {
            result.add(Maps.newHashMap());
        }
        return result;
    }

    @Override
    protected List<Map<String, Object>> queryData(String key, int pageIndex, int pageSize) {
        LOGGER.info("TaxTaskGuideDownLoadTask.queryData");
        try {
            DynamicObject[] objects;
            if (ids != null) {
                LOGGER.info("By Alder query By Id {}", orderBy);
                // Example: pageIndex 2, pageSize 500 and 1200 ids give fromIndex 1000 and toIndex
                // min(1500, 1200) = 1200.
                int fromIndex = pageIndex * pageSize, toIndex = (pageIndex + 1) * pageSize;
                toIndex = Math.min(toIndex, ids.size());
                List<Object> keys = ids.subList(fromIndex, toIndex);
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdata");
                QFilter idFilter = new QFilter("id", "in", keys);
                // Selected ids outside the task's year and month are dropped by this filter.
                QFilter yearMonthFilter = new QFilter("yearmonth", "=", taxTaskEntity.yearMonth());
                objects = serviceHelper.query(queryProps, new QFilter[]{ idFilter, yearMonthFilter }, orderBy);
            } else {
                LOGGER.info("By Alder query By Page {}", orderBy);
                objects = BusinessDataServiceHelper.load("itc_taxdata", queryProps, filters.toArray(new QFilter[0]), orderBy, pageIndex, pageSize);
            }


            Map<Long, List<DynamicObject>> srcDataMap = null;
            List<Map<String, Object>> result;
            // Source rows are loaded with all query fields when they are exported, with only the
            // source status when that column is shown, and not at all otherwise.
            if (containRawData) {
                DynamicObject[] taxSrcData = TaxDataServiceHelper.queryTaxSrcData(taxTaskEntity, Arrays.stream(objects).map(e -> e.getLong("id")).toArray(Long[]::new), queryProps + ",taxdata");
                result = Lists.newArrayListWithCapacity(objects.length + taxSrcData.length);
                srcDataMap = Arrays.stream(taxSrcData).collect(Collectors.groupingBy(e -> e.getLong("taxdata")));
            } else if (props.contains("taxdatabasic.srcstatus")) {
                DynamicObject[] taxSrcData = TaxDataServiceHelper.queryTaxSrcData(taxTaskEntity, Arrays.stream(objects).map(e -> e.getLong("id")).toArray(Long[]::new), "taxdatabasic.srcstatus,taxdata");
                result = Lists.newArrayListWithCapacity(objects.length + taxSrcData.length);
                srcDataMap = Arrays.stream(taxSrcData).collect(Collectors.groupingBy(e -> e.getLong("taxdata")));
            } else {
                result = Lists.newArrayListWithCapacity(objects.length);
            }
            // Only main records are counted here, not sub-rows, because sequence numbers are given
            // to main records only.
            customSeqMap.put(pageIndex, objects.length);
            for (int i = 0; i < objects.length; i++) {
                DynamicObject object = objects[i];
                long id = object.getLong("id");
                List<DynamicObject> srcList = srcDataMap == null ? null : srcDataMap.get(id);
                if (srcList != null) {
                    // Sub-rows are ordered by id, so "3.1" is the source row with the lowest id.
                    srcList.sort(Comparator.comparingLong(o -> o.getLong("id")));
                }
                calculateSrcStatus(object, srcList);
                Map<String, Object> map = packageData(object);
                result.add(map);
                // Numbers start at 1 on every page; handleData adds the offset of the earlier
                // batches.
                map.put("customseq", i + 1);
                String incomeItem = taxTaskEntity.getTaxCategory(object.getLong("taxcategory.id")).getIncomeItemLocaleString();
                map.put("incomeitem", incomeItem);

                // A single source row is not written as its own row; it only feeds the main row's
                // source status.
                if (srcList != null && srcList.size() >= 2) {
                    for (int j = 0; j < srcList.size(); j++) {
                        DynamicObject src = srcList.get(j);
                        Map<String, Object> map1 = packageData(src);
                        result.add(map1);
                        map1.put("incomeitem", incomeItem);
                        map1.put("customseq", i + 1 + "." + (j + 1));
                    }
                }
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("Error occurs when query data", e);
            exportResult.addMessage(e.getMessage());
            // The message is kept for the final report and the exception is still rethrown to the
            // caller.
            throw e;
        }
    }

    /**
     * 无原始数据时来源状态置为0；所有原始数据的来源状态一致时，取该状态，否则不修改
     * @param taxData   tax data
     * @param srcList   src list
     */
    private void calculateSrcStatus(DynamicObject taxData, List<DynamicObject> srcList) {
        // Example: statuses "1","1" give "1", while "1","2" leave the current value. When no
        // source rows were queried, srcList is null and the status becomes "0".
        DynamicObject taxDataBasic = taxData.getDynamicObject("taxdatabasic");
        if (CollectionUtils.isEmpty(srcList)) {
            taxDataBasic.set("srcstatus", "0");
        } else {
            String srcStatus = srcList.get(0).getString("taxdatabasic.srcstatus");
            if (srcList.size() > 1) {
                for (int i = 1; i < srcList.size(); i++) {
                    if (!Objects.equals(srcStatus, srcList.get(i).getString("taxdatabasic.srcstatus"))) {
                        return;
                    }
                }
            }
            taxDataBasic.set("srcstatus", srcStatus);
        }
    }

    private Map<String, Object> packageData(DynamicObject object) {
        // Status fields are converted on the object before any values are read from it.
        TaxTaskGuideOpEnum.convertStatus(object);
        // In step40 the item columns show calculated values; in every other step they show entered
        // item values.
        TaxDataItemWrapper wrapper = new TaxDataItemWrapper(object, "step40".equals(stepCaseInfo.getStepCode()) ? "calvalue" : "itemvalue");
        Map<String, Object> result = new HashMap<>(64);
        for (String prop : props) {
            Object value = wrapper.getValue(prop);
            Map<String, String> combMap = combMapMap.get(prop);
            if (combMap != null) {
                // A value with no entry in the combo map becomes null.
                value = combMap.get(value);
            } else if (value instanceof ILocaleString) {
                value = value.toString();
            }
            // 勾稽字段特殊处理
            if (prop.equals("hasdifference")) {
                // The difference flag is shown as a localized yes or no text instead of a boolean.
                if ((Boolean) value) {
                    value = ResManager.loadKDString("是", "TaxExportHelper_3", "sit-itc-business", new Object[0]);
                } else {
                    value = ResManager.loadKDString("否", "TaxExportHelper_4", "sit-itc-business", new Object[0]);
                }
            }
            IDataEntityProperty property = desensitizeMap.get(prop);
            if (property != null) {
                // Masked values use the current language and the EXPORT scene; the unmasked value
                // is not written.
                Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(), "EXPORT", object, value);
                result.put(prop, desensitizeValue);
            } else {
                result.put(prop, value);
            }
        }
        return result;
    }

    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        LOGGER.info("TaxTaskGuideDownLoadTask.handleData");
        List<Map<String, Object>> dataList = dataBatch.getDataList();
        // 修改customSeq
        int customSeqBatch = customSeqIndex.getAndAdd(customSeqMap.get(dataBatch.getBatchIndex()));
        for (Map<String, Object> map : dataList) {
            Object customSeq = map.get("customseq");
            if (customSeq instanceof Integer) {
                map.put("customseq", ((Integer) customSeq) + customSeqBatch);
            } else if (customSeq instanceof String) {
                String seq = (String)customSeq;
                int index = seq.indexOf('.');
                // Only the part before the dot is shifted; the sub-row suffix stays as it is.
                map.put("customseq", Integer.parseInt(seq.substring(0, index)) + customSeqBatch + seq.substring(index));
            }
        }
        int startIndexBatch = startIndex.getAndAdd(dataList.size());
        // The start row counts every written row, sub-rows included.
        dataBatch.setStartIndex(startIndexBatch);
        try {
            ExcelHelper.writeData(this.workbookInfo, dataBatch, exportResult);
        } catch (Exception e) {
            exportResult.addMessage(e.getMessage());
            // A write error is recorded and the batch is reported as failed instead of rethrowing.
            return new BatchResult<>(false, dataList);
        }
        return new BatchResult<>(true, dataList);
    }

    @Override
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        LOGGER.info("TaxTaskGuideDownLoadTask.handleData");
        Map<String, Object> cond = new HashMap<>(2);
        String message = exportResult.generateMessage(255);
        // The file is stored only when status is 0 and a workbook exists; otherwise the dialog
        // receives the error message and the log gets no url.
        if (status == 0 && workbookInfo.getWorkbook() != null) {
            String url = ExcelHelper.storeFile(workbookInfo.getWorkbook(), workbookInfo.fullName());
            cond.put("url", url);
            exportLog(getTotalSize(), url, message);
        } else {
            exportLog(0, "", message);
            cond.put("errorMessage", message);
        }
        processHandler.close(cond);
        // Clears GlobalParam once the job is over.
        GlobalParam.remove();
        return BaseResult.success(null);
    }

    public void excludeSrcData() {
        this.containRawData = false;
    }

    private void exportLog(int complete, String url, String data) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
        DynamicObject dyn = BusinessDataReader.loadSingle(exportLogId, objType);
        List<Map<String, Object>> successResult = finalResult.getSuccessResult();
        // Total is the number of successful rows plus the number of failed rows, and complete is
        // the number of successful rows.
        dyn.set("total", successResult.size() + finalResult.getFailResultOriginal().size());
        dyn.set("complete", successResult.size());
        dyn.set("downloadurl", url);
        dyn.set("logs", data);
        // The export status is set to the same value whether the export succeeded or failed.
        dyn.set("exportstatus", "1");
        dyn.set("finishtime", new Date());
        BusinessDataWriter.save(objType, new Object[]{dyn});
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        processHandler = new BaseProcessHandler();
        // cond carries the field values, the callback name and the dialog title to the progress
        // handler.
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "downloadClose");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在导出个税记录，完成后将自动下载", "TaxTaskGuideDownLoadTask_4", "sit-itc-business", new Object[0]));
        processHandler.open(view, ResManager.loadKDString("导出进度", "TaxTaskGuideDownLoadTask_1", "sit-itc-business", new Object[0]), cond);
        return processHandler;
    }

    @Override
    protected long dealNum() {
        // Returns 0 until beforePrepareDataBatch has created exportResult.
        if (exportResult == null) {
            return 0;
        }
        return exportResult.dealNum();
    }

    @Override
    protected void appendLog(String msg) {
        // Messages go into the same result that afterHandleDataBatch turns into the final message.
        exportResult.addMessage(msg);
    }
}
