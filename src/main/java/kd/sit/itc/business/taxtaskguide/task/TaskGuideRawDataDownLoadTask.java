/*
 * Exports the tax raw data records (itc_taxrawdata) of one tax task and tax category to an Excel
 * workbook, page by page, on top of a paged multi-threaded task base. beforePrepareDataBatch fixes
 * the selection, sort order, query fields, workbook layout, masking and combo maps, and creates an
 * export log record. queryData then loads each page, and packageData flattens every record into a
 * column-to-value map. handleData writes each batch into the shared workbook, and
 * afterHandleDataBatch stores the file, rewrites the export log and closes the progress dialog
 * that openProcessHandler opened. Later steps read the fields that beforePrepareDataBatch sets, so
 * it has to run first.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.alibaba.fastjson.JSONObject;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.common.model.TaxDataItemWrapper;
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

public class TaskGuideRawDataDownLoadTask extends PageMultiThreadTask<Map<String, Object>> {

    private final IFormView view;
    private final BillList billList;
    private final TaxTaskEntity taxTaskEntity;

    private WorkbookInfo workbookInfo;
    private ExportResult exportResult;
    private Map<String, Map<String, String>> combMapMap;
    private Object exportLogId;

    private List<QFilter> filters;
    private String orderBy;

    private String type;
    private Long categoryId;

    private List<String> props;
    private String queryProps;
    private List<Object> ids;

    /**
     * getAndAdd gives each batch its own contiguous starting row in the sheet, even when
     * handleData runs for several batches at once.
     */
    private final AtomicInteger startIndex = new AtomicInteger();
    private TaxTaskGuideStepCaseInfo stepCaseInfo;

    /**
     * Maps each exported property path to the property whose value must be masked on export; paths
     * not in the map are written unchanged.
     */
    private Map<String, IDataEntityProperty> desensitizeMap;

    public TaskGuideRawDataDownLoadTask(TaxTaskEntity taxTaskEntity, IFormView view, BillList billList) {
        this.view = view;
        this.billList = billList;
        this.taxTaskEntity = taxTaskEntity;
        // The tax category comes from the form's custom parameter and is cast to Long; it names
        // the workbook and fills the step case info.
        this.categoryId = (Long) view.getFormShowParameter().getCustomParam("taxCategoryId");
        this.type = taxTaskEntity.getTaxCategory(this.categoryId).getNameLocaleString().getLocaleValue();
        stepCaseInfo = new TaxTaskGuideStepCaseInfo();
        stepCaseInfo.setStepCode("step40");
        stepCaseInfo.setTabType("ct");
        stepCaseInfo.setTabValue(this.categoryId);
    }

    protected BaseResult<?> beforePrepareDataBatch() {
        this.exportResult = new ExportResult(0);
        this.filters = new ArrayList<>(10);

        // When rows are selected, only their primary keys are exported and filters stays empty;
        // otherwise the current list filters from the page cache decide the rows.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            this.ids = Arrays.asList(selectedRows.getPrimaryKeyValues());
        } else {
            this.filters = TaxTaskGuideViewHelper.fetchListDataProviderQFilters(this.view.getPageCache());
        }
        this.orderBy = TaxTaskGuideViewHelper.fetchListDataProviderOrderBy(this.view.getPageCache());
        // Paging needs a stable order, so id is always added as a tiebreaker. For example,
        // "taxfile.name asc" becomes "taxfile.name asc, id desc", and an empty order or plain "id"
        // becomes the default per-tax-unit order.
        if (StringUtils.isEmpty(this.orderBy) || "id".equals(this.orderBy)) {
            this.orderBy = "taxfile.taxunit.id asc, id desc";
        } else if (!this.orderBy.contains(",id") && !this.orderBy.contains(", id")){
            this.orderBy = this.orderBy + ", id desc";
        }

        // Loads the header fields plus the tax item, category, value and calculated value of every
        // entry row, which packageData later reads.
        PropertiesQueryInfo info = new PropertiesQueryInfo("itc_taxrawdata")
                .subProp("entryentity", new String[] { "taxitem", "taxcategory", "taxcategory.group", "itemvalue", "calvalue" });
        this.queryProps = SitDataServiceHelper.toQueryProperties(info, null);

        String suffix = BaseDataConverter.formats(new Date(), "MMdd");
        // The file name joins the category name with a month-day suffix, such as 0315.
        String fileName = ResManager.loadKDString("导出个税源数据_{0}_{1}", "TaxTaskGuideDownLoadTask_4", "sit-itc-formplugin", type, suffix);
        Map<String, Object> params = new HashMap<>(4);
        params.put("fileName", fileName);
        Map<String, BillList> sheetInfos = new HashMap<>(2);
        params.put("sheetInfos", sheetInfos);

        // The sheet is keyed by the first key of dataItemMap, and that key must match the one used
        // to read the sheet's header below.
        String dataKey = dataItemMap.entrySet().iterator().next().getKey();
        sheetInfos.put(dataKey, billList);

        this.workbookInfo = WorkbookInfoGenerator.generateWith("billListExport", params);

        // Columns follow the list's visible header, except the fseq sequence column, which
        // queryData fills itself.
        this.props = workbookInfo.getSheetInfo(dataKey).getHeadCellBar().getContentHeadCellInfoList()
                .stream()
                .map(HeadCellInfo::getValueProp)
                .filter(e -> !"fseq".equals(e))
                .collect(Collectors.toList());
        // These entry fields are not header columns but are added so the wrapper resolves them for
        // each record.
        this.props.add("entryentity.taxitem");
        this.props.add("entryentity.itemvalue");
        this.props.add("entryentity.calvalue");

        this.desensitizeMap = SitDataServiceHelper.generateDesensitizeMap(this.billList.getEntityType(), this.props);

        this.combMapMap = SitDataServiceHelper.resolveCombValues("itc_taxrawdata", this.props);

        // The log is created with the total size up front; exportLog later reloads it by this id.
        this.exportLogId = ExportLogHelper.create("", "itc_taxrawdata" + taxTaskEntity.getId() , this.getTotalSize(), "1");

        return BaseResult.success(null);
    }

    protected List<Map<String, Object>> queryData(String key, int pageIndex, int pageSize) {
        // pageIndex is zero-based. With pageSize 500 and pageIndex 2, rows 1000 up to min(1500,
        // number of selected ids) are taken from the selected ids.
        int fromIndex = pageIndex * pageSize;
        DynamicObject[] objects;
        if (this.ids != null) {
            int toIndex = (pageIndex + 1) * pageSize;
            toIndex = Math.min(toIndex, ids.size());
            List<Object> ids = this.ids.subList(fromIndex, toIndex);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxrawdata");
            QFilter idFilter = new QFilter("id", "in", ids);
            // Selected ids are narrowed to the task's year and month, so a page can hold fewer
            // rows than its id slice.
            QFilter yearMonthFilter = new QFilter("yearmonth", "=", this.taxTaskEntity.yearMonth());
            objects = serviceHelper.query(queryProps, new QFilter[] { idFilter, yearMonthFilter }, this.orderBy);
        } else {
            // Without a selection, the platform pages the query itself using the same filters and
            // order.
            objects = BusinessDataServiceHelper.load("itc_taxrawdata", this.queryProps,
                    this.filters.toArray(new QFilter[0]), this.orderBy, pageIndex, pageSize);
        }
        List<Map<String, Object>> result = Lists.newArrayListWithCapacity(objects.length);
        // Sequence numbers are one-based and continue across pages: page 2 of size 500 starts at
        // 1001.
        int fromSeq = fromIndex + 1;
        for(int i = 0; i < objects.length; i ++) {
            DynamicObject object = objects[i];
            Map<String, Object> map = packageData(object);
            result.add(map);
            map.put("fseq", i + fromSeq);
            // The income item comes from the task's definition of the record's own tax category,
            // not from the category the task was opened with.
            String incomeItem = this.taxTaskEntity.getTaxCategory(object.getLong("taxcategory.id")).getIncomeItemLocaleString();
            map.put("incomeitem", incomeItem);
        }

        return result;
    }

    private Map<String, Object> packageData(DynamicObject object) {
        // 转换状态
        TaxTaskGuideOpEnum.convertStatus(object);

        // The wrapper is built on the calvalue field, so entry values are read from the calculated
        // amount.
        TaxDataItemWrapper wrapper = new TaxDataItemWrapper(object, "calvalue");
        Map<String, Object> result = new HashMap<>(64);

        TaxTaskGuideOpEnum.convertStatus(object);
        for (String prop : props) {
            Object value = wrapper.getValue(prop);

            Map<String, String> combMap = this.combMapMap.get(prop);
            // A combo field's stored value is replaced by its display text from combMapMap; a
            // value missing from that map becomes null.
            if (combMap != null) {
                value = combMap.get(value);
            } else if (value instanceof ILocaleString) {
                value = value.toString();
            }

            IDataEntityProperty property = this.desensitizeMap.get(prop);

            // Masking runs per row in the current language under the EXPORT scene, with the whole
            // record passed in.
            if (property != null) {
                // 行内脱敏
                value = PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(),
                        "EXPORT", object, value);
                result.put(prop, value);
            } else {
                result.put(prop, value);
            }
        }

        // The basic data's description holds JSON. Each of its keys is lowercased and added as an
        // extra column, replacing any property already written under the same key.
        String description = object.getString("taxdatabasic.description");
        JSONObject jsonObject = JSONObject.parseObject(description);
        if(!CollectionUtils.isEmpty(jsonObject)) {
            for(Map.Entry<String, Object> entry: jsonObject.entrySet()) {
                result.put(entry.getKey().toLowerCase(), entry.getValue());
            }
        }

        return result;
    }

    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        // The start row is reserved before writing, so the batch's rows are placed after every
        // batch reserved earlier.
        dataBatch.setStartIndex(this.startIndex.getAndAdd(dataBatch.getDataList().size()));
        try {
            ExcelHelper.writeData(this.workbookInfo, dataBatch, this.exportResult);
        } catch (Exception e) {
            this.exportResult.addMessage(e.getMessage());
            return new BatchResult<>(false, dataBatch.getDataList());
        }
        return new BatchResult<>(true, null);
    }

    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        Map<String, Object> cond = new HashMap<>(2);
        // Status 0 with a workbook counts as success: the file is stored and its URL is sent to
        // the dialog's close callback. Otherwise the log shows zero completed rows and no URL.
        if (status == 0 && this.workbookInfo.getWorkbook() != null) {
            String url = ExcelHelper.storeFile(this.workbookInfo.getWorkbook(), this.workbookInfo.fullName());
            cond.put("url", url);
            // 导出进度日志
            exportLog(this.getTotalSize(), url, exportResult.generateMessage(255));
        } else {
            exportLog(0, "", exportResult.generateMessage(255));
        }

        // Closing with cond hands the download URL, when there is one, to the downloadClose
        // callback set in openProcessHandler.
        processHandler.close(cond);
        GlobalParam.remove();
        return BaseResult.success(null);
    }

    /**
     * Reloads the log record created in beforePrepareDataBatch and overwrites its counts, URL,
     * messages, status and finish time. Both the success and failure paths call it and set the
     * same status value.
     */
    private void exportLog(int complete, String url, String data) {
        //回写导出日志
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
        DynamicObject dyn = BusinessDataReader.loadSingle(this.exportLogId, objType);
        dyn.set("total", this.getTotalSize());
        dyn.set("complete", complete);
        dyn.set("downloadurl", url);
        dyn.set("logs", data);
        dyn.set("exportstatus", "1");
        dyn.set("finishtime", new Date());
        BusinessDataWriter.save(objType, new Object[] { dyn });
    }

    protected ProcessHandler openProcessHandler() {
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        // The downloadClose callback receives the cond map passed to close in
        // afterHandleDataBatch.
        cond.put("callback", "downloadClose");

        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title",
                ResManager.loadKDString("正在导出个税源数据，完成后将自动下载", "TaxTaskGuideDownLoadTask_2", "sit-itc-business"));
        processHandler.open(view, ResManager.loadKDString("导出进度", "TaxTaskGuideDownLoadTask_1", "sit-itc-formplugin"),
                cond);
        return processHandler;
    }

    @Override
    protected long dealNum() {
        // Returns zero before beforePrepareDataBatch has created the export result, so progress
        // can be asked for early.
        if (this.exportResult == null) {
            return 0L;
        }
        return this.exportResult.dealNum();
    }

    /**
     * Requires beforePrepareDataBatch to have run, since exportResult is created there.
     */
    protected void appendLog(String msg) {
        this.exportResult.addMessage(msg);
    }
}
