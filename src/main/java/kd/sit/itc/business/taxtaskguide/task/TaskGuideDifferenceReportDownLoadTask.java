/*
 * Exports a tax-data difference report from a bill list to an Excel workbook, one page at a time,
 * on a paged multi-thread task base. beforePrepareDataBatch builds the file name, picks either the
 * selected ids or the list filters, fixes the sort order, lays out the workbook columns and
 * creates an export log. queryData loads each page of tax data along with its source rows, and
 * packageData turns each record into a column-to-value map. handleData shifts sequence numbers by
 * the batch offset and writes the rows, then afterHandleDataBatch stores the file, updates the log
 * and closes the progress dialog. queryData and packageData read fields that the preparation step
 * sets, so that step must run first.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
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

public class TaskGuideDifferenceReportDownLoadTask extends PageMultiThreadTask<Map<String, Object>> {
    private final IFormView view;
    private final BillList billList;
    private final TaxTaskEntity taxTaskEntity;
    private final TaxTaskGuideStepCaseInfo stepCaseInfo;
    private WorkbookInfo workbookInfo;
    private ExportResult exportResult;
    private Map<String, Map<String, String>> combMapMap;
    private Object exportLogId;
    /**
     * Primary keys of the selected rows; when non-null, queryData slices this list for each page
     * instead of using filters.
     */
    private List<Object> ids;
    /**
     * List filters, set only when no rows are selected; exactly one of ids and filters is set.
     */
    private List<QFilter> filters;
    private List<String> props;
    private Map<String, IDataEntityProperty> desensitizeMap;
    private String queryProps;
    private String orderBy;
    /**
     * When true, each page also loads the source rows behind each tax data record.
     */
    private boolean containRawData = true;
    /**
     * Running count of rows handed to handleData; getAndAdd gives each batch its own offset even
     * when batches are handled concurrently.
     */
    private final AtomicInteger startIndex = new AtomicInteger();

    public TaskGuideDifferenceReportDownLoadTask(TaxTaskEntity taxTaskEntity, BillList billList, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        this.view = billList.getView();
        this.billList = billList;
        this.taxTaskEntity = taxTaskEntity;
        this.stepCaseInfo = stepCaseInfo;
    }

    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        this.exportResult = new ExportResult(0);
        String type;
        // The sheet label comes from the tax group or the tax category, depending on how the
        // current tab is keyed.
        if (this.stepCaseInfo.tabByGroup()) {
            type = this.taxTaskEntity.getTaxGroup(this.stepCaseInfo.getTabValue()).getNameLocaleString().getLocaleValue();
        } else {
            type = this.taxTaskEntity.getTaxCategory(this.stepCaseInfo.getTabValue()).getNameLocaleString().getLocaleValue();
        }
        String suffix = BaseDataConverter.formats(new Date(), "MMdd");
        String prefix = ResManager.loadKDString("导出数据_",
                "TaskGuideDifferenceReportDownLoadTask_0",
                "sit-itc-business",
                new Object[0]);
        // The file name is the prefix, the label and a four-digit month-day suffix, passed as both
        // a default text and format arguments.
        String fileName = ResManager.loadKDString(prefix + type + "_" + suffix,
                "TaskGuideDifferenceReportDownLoadTask_1",
                "sit-itc-business",
                new Object[]{type, suffix});
        Map<String, Object> params = new HashMap<>(4);
        params.put("fileName", fileName);

        ListSelectedRowCollection selectedRows = this.billList.getSelectedRows();
        // Selected rows take priority, so exporting a selection ignores the list's current
        // filters.
        if (!CollectionUtils.isEmpty(selectedRows)) {
            this.ids = Arrays.asList(selectedRows.getPrimaryKeyValues());
        } else {
            this.filters = TaxTaskGuideViewHelper.fetchListDataProviderQFilters(this.view.getPageCache());
        }
        this.orderBy = TaxTaskGuideViewHelper.fetchListDataProviderOrderBy(this.view.getPageCache());
        // Id is appended as a tie-break so page boundaries stay stable across queries; for example
        // "name asc" becomes "name asc, id desc", while an empty order or plain "id" falls back to
        // tax unit then id.
        if (StringUtils.isEmpty(this.orderBy) || "id".equals(this.orderBy)) {
            this.orderBy = "taxfile.taxunit.id asc, id desc";
        } else if (!this.orderBy.contains(",id") && !this.orderBy.contains(", id")) {
            this.orderBy = this.orderBy + ", id desc";
        }

        Map<String, BillList> sheetInfos = new HashMap<>(2);
        params.put("sheetInfos", sheetInfos);
        sheetInfos.put("defaultData", this.billList);

        Map<String, List<String>> ignoreFields = new HashMap<>(2);
        params.put("ignoreFields", ignoreFields);
        // The srcrefnum and id columns are left out of the default sheet.
        ignoreFields.put("defaultData", Arrays.asList("srcrefnum", "id"));

        this.workbookInfo = WorkbookInfoGenerator.generateWith("differencereportbillListExport", params);

        // Besides the header fields, each entry row's item, category, group and the three item
        // values are queried, which packageData needs for rp_ columns.
        PropertiesQueryInfo info = new PropertiesQueryInfo("itc_taxdataguidequery")
                .subProp("entryentity", new String[]{"taxitem", "taxcategory", "taxcategory.group", "itemvalue", "calvalue", "diffvalue"});
        this.queryProps = SitDataServiceHelper.toQueryProperties(info, null);

        List<HeadCellInfo> headCellInfoList = this.workbookInfo.getSheetInfo("defaultData").getHeadCellBar().getContentHeadCellInfoList();
        // With no header cells, props is empty and packageData produces empty maps.
        if (CollectionUtils.isEmpty(headCellInfoList)) {
            this.props = new ArrayList<>(10);
        } else {
            this.props = headCellInfoList.stream().map(HeadCellInfo::getValueProp).collect(Collectors.toList());
        }

        // Both maps are keyed by column property and looked up for each non-rp_ value in
        // packageData.
        this.desensitizeMap = SitDataServiceHelper.generateDesensitizeMap(this.billList.getEntityType(), this.props);
        this.combMapMap = SitDataServiceHelper.resolveCombValues("itc_taxdataguidequery", this.props);
        // The log starts with the expected total and is completed later by exportLog.
        this.exportLogId = ExportLogHelper.create("", "itc_taxdatadiffreport" + taxTaskEntity.getId(), getTotalSize(), "1");
        return BaseResult.success(null);
    }

    @Override
    protected List<Map<String, Object>> queryData(String key, int pageIndex, int pageSize) {
        DynamicObject[] objects;
        if (this.ids != null) {
            // Example: pageIndex 2, pageSize 100 and 250 ids give fromIndex 200 and toIndex
            // min(300, 250) = 250.
            int fromIndex = pageIndex * pageSize;
            int toIndex = (pageIndex + 1) * pageSize;
            toIndex = Math.min(toIndex, this.ids.size());
            List<Object> keys = this.ids.subList(fromIndex, toIndex);

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdata");
            QFilter idFilter = new QFilter("id", "in", keys);
            // Selected ids are further limited to the task's year-month.
            QFilter yearMonthFilter = new QFilter("yearmonth", "=", this.taxTaskEntity.yearMonth());

            objects = serviceHelper.query(this.queryProps, new QFilter[]{idFilter, yearMonthFilter}, this.orderBy);
        } else {
            // In the filter path, paging is done by the load call itself, using the same order.
            objects = BusinessDataServiceHelper.load("itc_taxdata",
                    this.queryProps,
                    this.filters.toArray(new QFilter[0]),
                    this.orderBy, pageIndex, pageSize);
        }

        Map<Long, List<DynamicObject>> srcDataMap = null;
        List<Map<String, Object>> result;
        if (this.containRawData) {
            // Source rows for this page are fetched in one call and grouped by the tax data id
            // they point to.
            DynamicObject[] taxSrcData = TaxDataServiceHelper.queryTaxSrcData(this.taxTaskEntity, Arrays.stream(objects).map(dataObj -> dataObj.getLong("id")).toArray(Long[]::new), this.queryProps);
            result = Lists.newArrayListWithCapacity(objects.length + taxSrcData.length);
            srcDataMap = Arrays.stream(taxSrcData).collect(Collectors.groupingBy(dataObj -> dataObj.getLong("taxdata")));
        } else {
            result = Lists.newArrayListWithCapacity(objects.length);
        }
        for (int i = 0; i < objects.length; i++) {
            DynamicObject object = objects[i];
            long id = object.getLong("id");
            Map<String, Object> map = packageData(object);
            result.add(map);
            // The sequence number is 1-based within this page's main records; handleData later
            // adds the batch offset.
            map.put("customseq", i + 1);
            String incomeItemName = this.taxTaskEntity.getTaxCategory(object.getLong("taxcategory.id")).getIncomeItemLocaleString();
            map.put("incomeitem", incomeItemName);
            if (srcDataMap != null) {
                List<DynamicObject> srcList = srcDataMap.get(id);
                // Source rows are listed under their main record only when there are at least two;
                // a single source row is not shown.
                if (srcList != null && srcList.size() >= 2) {
                    for (int j = 0; j < srcList.size(); j++) {
                        DynamicObject src = srcList.get(j);
                        Map<String, Object> map1 = packageData(src);
                        result.add(map1);
                        // Source rows reuse the main record's income item name.
                        map1.put("incomeitem", incomeItemName);
                        //customSeq加小数点后部分，整数部分同主数据
                        map1.put("customseq", (i + 1) + "." + (j + 1));
                    }
                }
            }
        }
        return result;
    }

    private Map<String, Object> packageData(DynamicObject object) {
        // convertStatus runs on the record before any value is read from it.
        TaxTaskGuideOpEnum.convertStatus(object);
        TaxDataItemWrapper wrapper = new TaxDataItemWrapper(object, "itemvalue");
        Map<String, Object> result = new HashMap<>(64);
        for (String prop : this.props) {
            // An rp_ column is split on underscores: the second part is the item id and the suffix
            // chooses the value, for example "rp_1001_t" gives item 1001's itemvalue and
            // "rp_1001_d" its difference.
            if (prop.startsWith("rp_")) {
                String[] keys = prop.split("_");
                DynamicObject itemData = wrapper.getItemData(BaseDataConverter.convert(keys[1], Long.class));
                Object value = null;
                // A record without that item leaves the cell null.
                if (itemData == null) {
                    result.put(prop, value);
                    continue;
                }
                if (prop.endsWith("_t")) {
                    value = itemData.get("itemvalue");
                } else if (prop.endsWith("_c")) {
                    value = itemData.get("calvalue");
                } else if (prop.endsWith("_d")) {
                    String itemvalue = itemData.getString("itemvalue");
                    String calvalue = itemData.getString("calvalue");
                    String diffvalue = itemData.getString("diffvalue");
                    // When both the item value and the calculated value are blank, the stored
                    // difference is passed through as is; otherwise a blank difference is shown as
                    // "0.00".
                    if (StringUtils.isBlank(itemvalue) && StringUtils.isBlank(calvalue)) {
                        value = diffvalue;
                    } else {
                        value = StringUtils.isBlank(diffvalue) ? "0.00" : diffvalue;
                    }
                }
                result.put(prop, value);
            } else {
                Object value = wrapper.getValue(prop);
                // Combo columns map the stored value to its display text, and locale strings
                // become plain text.
                Map<String, String> combMap = this.combMapMap.get(prop);
                if (combMap != null) {
                    value = combMap.get(value);
                } else if (value instanceof ILocaleString) {
                    value = value.toString();
                }
                IDataEntityProperty property = desensitizeMap.get(prop);
                // Columns marked for desensitizing are masked for the EXPORT scene in the current
                // language before they are written.
                if (property != null) {
                    Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(), "EXPORT", object, value);
                    result.put(prop, desensitizeValue);
                } else {
                    result.put(prop, value);
                }
            }
        }
        return result;
    }

    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        List<Map<String, Object>> dataList = dataBatch.getDataList();
        // Example: the first batch of 100 rows gets offset 0 and the next gets 100, so a sequence
        // of 5 becomes 105 and "5.2" becomes "105.2".
        int startIndex = this.startIndex.getAndAdd(dataList.size());
        dataBatch.setStartIndex(startIndex);
        for (Map<String, Object> map : dataList) {
            Object customSeq = map.get("customseq");
            if (customSeq instanceof Integer) {
                map.put("customseq", ((Integer) customSeq) + startIndex);
            } else if (customSeq instanceof String) {
                String seq = (String) customSeq;
                int index = seq.indexOf('.');
                // For a source row, only the whole-number part before the dot is shifted; the
                // fraction after it is kept.
                map.put("customseq", Integer.parseInt(seq.substring(0, index)) + startIndex + seq.substring(index));
            }
        }
        // A write failure adds its message to the export result and marks the whole batch as
        // failed.
        try {
            ExcelHelper.writeData(this.workbookInfo, dataBatch, this.exportResult);
        } catch (Exception e) {
            this.exportResult.addMessage(e.getMessage());
            return new BatchResult<>(false, dataBatch.getDataList());
        }
        return new BatchResult<>(true, dataBatch.getDataList());
    }

    @Override
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        Map<String, Object> cond = new HashMap<>(2);
        // The file is stored and its URL logged only when status is 0 and a workbook exists;
        // otherwise the log is closed with no URL.
        if (status == 0 && this.workbookInfo.getWorkbook() != null) {
            String url = ExcelHelper.storeFile(this.workbookInfo.getWorkbook(), this.workbookInfo.fullName());
            cond.put("url", url);
            this.exportLog(this.getTotalSize(), url, this.exportResult.generateMessage(255));
        } else {
            this.exportLog(0, "", this.exportResult.generateMessage(255));
        }
        // The URL is passed to the progress handler's close, along with the callback set in
        // openProcessHandler.
        this.processHandler.close(cond);
        GlobalParam.remove();
        return BaseResult.success(null);
    }

    /**
     * Updates the log created in beforePrepareDataBatch, taking the totals from the task's final
     * success and fail results.
     */
    private void exportLog(int complete, String url, String data) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
        DynamicObject dyn = BusinessDataReader.loadSingle(this.exportLogId, objType);
        List<Map<String, Object>> successResult = this.finalResult.getSuccessResult();
        // Total counts both successful and failed rows; complete counts only the successful ones.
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
        // Opens the progress dialog on the list's view with the downloadClose callback and a
        // localized title, and keeps the handler for afterHandleDataBatch to close.
        this.processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "downloadClose");

        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        // 正在导出差值报表，完成后将自动下载
        labelVal.put("title", ResManager.loadKDString("正在导出差值报表，完成后将自动下载",
                "TaskGuideDifferenceReportDownLoadTask_2",
                "sit-itc-business",
                new Object[0]));
        this.processHandler.open(this.view, ResManager.loadKDString("导出进度", "TaskGuideDifferenceReportDownLoadTask_3", "sit-itc-business", new Object[0]), cond);
        return this.processHandler;
    }

    @Override
    protected long dealNum() {
        // Before preparation has created exportResult, no rows count as processed.
        if (this.exportResult == null) {
            return 0L;
        }
        return this.exportResult.dealNum();
    }

    @Override
    protected void appendLog(String msg) {
        // Log messages are added to the export result, so they appear in the export log text.
        this.exportResult.addMessage(msg);
    }
}
