/*
 * Exports the itc_taxdatabasic rows shown in a tax task guide list to an Excel workbook, one page
 * at a time, on top of the PageMultiThreadTask base class. beforePrepareDataBatch runs once and
 * fills the shared fields: filters, query fields, sort order, workbook layout, masking and enum
 * lookup maps, and the export log record. queryData and handleData read those fields for every
 * page. queryData turns each loaded row into a map, and handleData numbers the rows and writes
 * them to the workbook. afterHandleDataBatch stores the file, updates the export log and closes
 * the progress dialog that openProcessHandler opened.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.ListOperationColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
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
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.page.PageMultiThreadTask;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * Each batch element is one exported row, held as a map from a list field key to its cell value.
 */
public class TaskGuideStep0RawDataDownLoadTask extends PageMultiThreadTask<Map<String, Object>> {

    private final IFormView view;

    private final BillList billList;

    private final TaxTaskEntity taxTaskEntity;

    private WorkbookInfo workbookInfo;

    private ExportResult exportResult;

    /**
     * Per field key, a map from stored value to display text from resolveCombValues; packageData
     * applies it to fields that are not masked.
     */
    private Map<String, Map<String, String>> combMapMap;

    /**
     * Id of the bos_exportlog record created in beforePrepareDataBatch; exportLog reloads and
     * updates that record.
     */
    private Object exportLogId;

    /**
     * Value property of each content column in the sheet, in column order; it decides which fields
     * packageData copies into a row.
     */
    private List<String> props;

    /**
     * Fields that need privacy masking on export, keyed by the same property names as props.
     */
    private Map<String, IDataEntityProperty> desensitizeMap;

    private String queryProps;

    /**
     * Either the ids of the selected rows or the list's current filters, plus any data permission
     * filters.
     */
    private List<QFilter> filters;

    /**
     * Always ends with an id term, so paging stays stable when rows have equal leading sort keys.
     */
    private String orderBy;

    public TaskGuideStep0RawDataDownLoadTask(TaxTaskEntity taxTaskEntity, BillList billList) {
        this.view = billList.getView();
        this.billList = billList;
        this.taxTaskEntity = taxTaskEntity;
    }

    @Override
    protected BaseResult<?> beforePrepareDataBatch() {

        String tabName = getTabName();
        // 设置导出结果警告和成功
        exportResult = new ExportResult(0);
        // 文件名:导出数据_页签名_日期
        String suffix = BaseDataConverter.formats(new Date(), "yyyyMMdd");
        String fileName = ResManager.loadKDString("导出数据_{0}_{1}", "TaskGuideStep0RawDataDownLoadTask_0",
                "sit-itc-business", tabName, suffix);

        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        filters = new ArrayList<>(10);

        // With rows selected, only those ids are exported; otherwise the export repeats the list's
        // query filters kept in the page cache.
        if (!CollectionUtils.isEmpty(selectedRows)) {
            filters.add(new QFilter("id", "in", selectedRows.getPrimaryKeyValues()));
        } else {
            filters = TaxTaskGuideViewHelper.fetchListDataProviderQFilters(view.getPageCache());
        }
        List<QFilter> dataPermFilters = billList.getDataPermQFilters();
        if (!CollectionUtils.isEmpty(dataPermFilters)) {
            // The data permission filters are appended to a new list, so the list returned by the
            // helper is left unchanged.
            filters = new ArrayList<>(filters);
            filters.addAll(dataPermFilters);
        }

        PropertiesQueryInfo info = new PropertiesQueryInfo("itc_taxdatabasic")
                .subProp("fseq", "taxperson.name", "taxperson.number", "status", "declarestatus");
        info.ignoreProp("multilanguagetext");
        queryProps = SitDataServiceHelper.toQueryProperties(info, null);
        // 排序
        orderBy = TaxTaskGuideViewHelper.fetchListDataProviderOrderBy(view.getPageCache());
        // Example: an empty order or "id" becomes "taxfile.taxunit.id asc, id desc". "number asc"
        // becomes "number asc, id desc". "number asc,id desc" is kept as it is.
        if (StringUtils.isEmpty(orderBy) || "id".equals(orderBy)) {
            orderBy = "taxfile.taxunit.id asc, id desc";
        } else if (!orderBy.contains(",id")
                && !orderBy.contains(", id")) {
            orderBy += ", id desc";
        }

        Map<String, Object> params = new HashMap<>(4);
        params.put("fileName", fileName);
        // 设置列表参数
        Map<String, BillList> sheetInfos = new HashMap<>(2);
        params.put("sheetInfos", sheetInfos);
        // 设置忽略字段
        Map<String, List<String>> ignoreFields = new HashMap<>(2);
        // Only the first key of the inherited dataItemMap is used, so the workbook has one sheet.
        // If that map is empty, next() throws NoSuchElementException.
        String key = dataItemMap.entrySet().iterator().next().getKey();
        sheetInfos.put(key, billList);
        // The viewlogap column is left out of the exported sheet.
        ignoreFields.put(key, Collections.singletonList("viewlogap"));
        params.put("ignoreFields", ignoreFields);

        workbookInfo = WorkbookInfoGenerator.generateWith("billListExport", params);

        // The row keys are taken from the generated header cells, so every map built by
        // packageData lines up with the sheet columns.
        props = workbookInfo.getSheetInfo(key).getHeadCellBar().getContentHeadCellInfoList().stream().map(HeadCellInfo::getValueProp).collect(Collectors.toList());
        desensitizeMap = SitDataServiceHelper.generateDesensitizeMap(billList.getEntityType(), props);
        combMapMap = SitDataServiceHelper.resolveCombValues("itc_taxdatabasic", props);


        // 创建bos_exportlog导出日志记录，以实体、任务和当前页签标识
        Tab tab = view.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // The log name joins the entity, the task id and the current tab key; getTotalSize is
        // recorded as the expected row count.
        exportLogId = ExportLogHelper.create("", "itc_taxdatabasic" + taxTaskEntity.getId() + currentTab, getTotalSize(), "1");

        return BaseResult.success(null);
    }

    /**
     * Gives the localized label of the current tab for the file name. For any other tab key it
     * returns "", which leaves that name segment empty.
     */
    private String getTabName() {
        Tab tab = view.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        String tabName = "";
        if ("changedtab".equals(currentTab)) {
            tabName = ResManager.loadKDString("本期变动", "TaxFileTreeList4GuidePlugin_0", "sit-itc-formplugin");
        } else if ("unchangedtab".equals(currentTab)) {
            tabName = ResManager.loadKDString("未变动", "TaxFileTreeList4GuidePlugin_1", "sit-itc-formplugin");
        } else if ("alltab".equals(currentTab)) {
            tabName = ResManager.loadKDString("全部", "TaxFileTreeList4GuidePlugin_2", "sit-itc-formplugin");
        }
        return tabName;
    }

    @Override
    protected List<Map<String, Object>> queryData(String dataKey, int pageIndex, int pageSize) {


        // The page index and page size from the base class go straight to the load, which uses the
        // filters and order fixed in beforePrepareDataBatch.
        DynamicObject[] taxFiles = BusinessDataServiceHelper.load("itc_taxdatabasic", queryProps, filters.toArray(new QFilter[0]), orderBy, pageIndex, pageSize);

        List<Map<String, Object>> dataList = new ArrayList<>(16);

        for (DynamicObject taxFile : taxFiles) {
            dataList.add(packageData(taxFile));
        }

        return dataList;
    }

    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        List<Map<String, Object>> dataList = dataBatch.getDataList();

        try {
            int startIndex = dataBatch.getStartIndex();

            for (int i = 0; i < dataList.size(); i++) {
                // The sequence runs on across batches and starts at 1. Example: startIndex 200
                // gives the first row of the batch fseq 201.
                dataList.get(i).put("fseq", startIndex + i + 1);
            }

            // 写入文件
            ExcelHelper.writeData(workbookInfo, dataBatch, exportResult);

        } catch (Exception e) {
            // Any failure while numbering or writing marks the whole batch as failed; its message
            // is kept in exportResult for the log.
            exportResult.addMessage(e.getMessage());
            return new BatchResult<>(false, dataList);
        }

        return new BatchResult<>(true, dataList);
    }

    @Override
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {

        Map<String, Object> cond = new HashMap<>(2);

        // 返回文件地址
        if (status == 0 && workbookInfo.getWorkbook() != null) {
            String url = ExcelHelper.storeFile(workbookInfo.getWorkbook(), workbookInfo.fullName());
            cond.put("url", url);
            exportLog(getTotalSize(), url, exportResult.generateMessage(255));
        } else {
            exportLog(0, "", exportResult.generateMessage(255));
        }

        // The cond map, which holds the URL on success, is handed to the handler that
        // openProcessHandler opened with the downloadClose callback.
        processHandler.close(cond);

        return BaseResult.success(null);
    }


    @Override
    protected ProcessHandler openProcessHandler() {
        // This assigns the inherited processHandler field, which afterHandleDataBatch closes
        // later.
        processHandler = new BaseProcessHandler();

        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);

        // Names the callback to be run when the progress handler closes.
        cond.put("callback", "downloadClose");

        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在导出列表数据，完成后将自动下载",
                "TaskGuideStep0RawDataDownLoadTask_1", "sit-itc-business"));

        processHandler.open(view, ResManager.loadKDString("导出进度", "TaxTaskGuideDownLoadTask_1",
                "sit-itc-formplugin"), cond);

        return processHandler;
    }

    private Map<String, Object> packageData(DynamicObject taxFile) {

        Map<String, Object> cond = new HashMap<>(32);

        // 加上字段(按照列表字段解析),忽略字段{viewlog}
        for (String prop : props) {

            try {
                IDataEntityProperty property = desensitizeMap.get(prop);
                // A masked field gets the value from PrivacyCenterServiceHelper for the current
                // language and the EXPORT scene; other fields are copied unchanged.
                if (property != null) {
                    Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(), "EXPORT", taxFile, taxFile.get(prop));
                    cond.put(prop, desensitizeValue);
                } else {
                    cond.put(prop, taxFile.get(prop));
                }
            } catch (Exception e) {
                // ignore
            }
        }

        // 解析枚举
        for (Map.Entry<String, Map<String, String>> entry : combMapMap.entrySet()) {
            // Masked fields skip enum translation, since their values no longer match the stored
            // keys. A value with no entry in the lookup map is replaced by null.
            if (desensitizeMap.get(entry.getKey()) == null) {
                cond.put(entry.getKey(), entry.getValue().get(cond.get(entry.getKey())));
            }
        }
        return cond;
    }

    private void exportLog(int complete, String url, String data) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
        DynamicObject dyn = BusinessDataReader.loadSingle(exportLogId, objType);
        // Both counts come from finalResult: total is successful plus failed rows, and complete is
        // the successful rows.
        List<Map<String, Object>> successResult = finalResult.getSuccessResult();
        dyn.set("total", successResult.size() + finalResult.getFailResultOriginal().size());
        dyn.set("complete", successResult.size());
        dyn.set("downloadurl", url);
        // 注意日志有无存字符数限制
        dyn.set("logs", data);
        // The same export status is written on both the success path and the failure path.
        dyn.set("exportstatus", "1");
        dyn.set("finishtime", new Date());
        BusinessDataWriter.save(objType, new Object[]{dyn});
    }

    /**
     * Returns the list filter's explicit order if there is one. Otherwise it builds an order from
     * the grid columns, skipping operation columns and those marked NotOrder.
     */
    public static String getBillListOrderBy(IFormView view, BillList billList) {

        String orderBy = billList.generalFilterParameter().getOrderBy();
        if (!StringUtils.isBlank(orderBy)) {
            return orderBy;
        }
        StringBuilder defaultOrderBuilder = new StringBuilder();
        ListGridView listGridView = view.getControl(billList.getListGridViewKey());
        //所有字段
        List<Control> items = listGridView.getItems();
        for (int i = 0; i < items.size(); i++) {
            IListColumn column = (IListColumn) items.get(i);
            //操作列不算
            if (column instanceof ListOperationColumn) {
                continue;
            }

            //拼上排序方式
            String tempOrder = column.getOrder();
            if (!StringUtils.equals(tempOrder, "NotOrder")) {
                // Example: columns number asc, name NotOrder and date desc give "number asc,date
                // desc," before the trailing comma is cut.
                defaultOrderBuilder.append(column.getListFieldKey()).append(' ').append(tempOrder).append(',');
            }
        }
        String defaultOrder = defaultOrderBuilder.toString();
        //去掉最尾的逗号
        if (!StringUtils.isBlank(defaultOrder)) {
            // Removes the final comma; the builder's length equals the length of the string taken
            // from it.
            defaultOrder = defaultOrder.substring(0, defaultOrderBuilder.length() - 1);
        }
        return defaultOrder;
    }
}
