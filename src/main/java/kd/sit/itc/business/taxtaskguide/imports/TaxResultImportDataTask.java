/*
 * Runs one side of a spreadsheet import for a tax task, picked by the action string: either it
 * reads the uploaded workbook through a sheet handler, or it takes parsed rows from the queue held
 * in the shared TaxResultImportConfig. The consuming side takes rows in batches. For each row it
 * checks required values, formats, duplicates and the tax period, then matches the row by name and
 * ID number to tax records of the task. The matched records pass through status filters before
 * cell values are written into their entry rows and saved, either as tax data with its salary
 * source data or as special additional deduction records. Every rejection is logged against the
 * row in the import logger, and each saved row is added to the logger's delete list. Progress is
 * reported after each batch and once at the end, when a file of failed rows may also be written.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sit.itc.business.common.SitCommonServiceHelper;
import kd.sit.itc.business.common.model.TaxtemplateEntity;
import kd.sit.itc.business.taxdata.TaxDataServiceHelper;
import kd.sit.itc.business.taxfile.imports.entity.ImportRowInfo;
import kd.sit.itc.business.taxfile.imports.sheethandler.TaxResultImportFailedSheetHandler;
import kd.sit.itc.business.taxfile.imports.sheethandler.TaxResultImportSheetHandler;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.model.SrcStatus;
import kd.sit.itc.common.constants.TaxGuideImportConstants;
import kd.sit.itc.common.enums.SrcRefNumEnums;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.algo.TaxDataAlgoServiceHelper;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.KeyGenerator;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.AlgoHandlerEnum;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.enums.TaxPayerTypeEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SitDateUtil;
import kd.sit.sitbp.common.util.dataround.BaseDataRoundHandler;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance does one job, fixed at construction, and is run once. Because cacheMap lives on
 * the instance, duplicate detection covers every batch that one importing instance processes, but
 * nothing is shared between separate instances.
 */
public class TaxResultImportDataTask implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(TaxResultImportDataTask.class);
    /**
     * Request context captured when the task is built; run installs a copy of it on the worker
     * thread so the service and cache calls inside run under that context.
     */
    private final RequestContext ctx;
    /**
     * Shared state for the whole import. The resolving path adds to conf's data queue and sets its
     * complete flag, and the importing path reads both. Template columns, tax items, the tax task,
     * the tax unit, the logger and the progress callback all come from here as well.
     */
    private final TaxResultImportConfig conf;
    /**
     * Selects the work done in run: "resolveExcel" or "importData". Any other value falls to the
     * empty default branch, so run only installs and then clears the request context.
     */
    private final String action;
    //导入每批次条数
    public static final int BATCH_IMPORT_SIZE = 500;
    /**
     * Separator placed between tax unit names when getTaxUnitSelectErrMsg lists the units in which
     * one person has several tax files.
     */
    private static final char SPLIT_CHAR = '\u3001';
    // 行唯一键 -> 首次出现的行号，用于判断重复数据
    private Map<String,Integer> cacheMap = new ConcurrentHashMap<>(16);

    /**
     * Only stores its arguments; nothing is read or queried until run is called.
     */
    public TaxResultImportDataTask(RequestContext ctx, TaxResultImportConfig conf, String action) {
        this.ctx = ctx;
        this.conf = conf;
        this.action = action;
    }

    /**
     * Installs the captured request context, dispatches on action and logs start time, end time
     * and elapsed milliseconds. Any exception is logged and rethrown wrapped in RuntimeException.
     * The finally block clears the thread's request context whether the work succeeded or failed,
     * so a reused worker thread does not carry this import's context into later tasks.
     */
    @Override
    public void run() {
        try {
            RequestContext.copyAndSet(this.ctx);
            switch (this.action) {
                case "resolveExcel": {
                    long startTime = System.currentTimeMillis();
                    LOGGER.info("Resolve startTime：{}",
                            HRDateTimeUtils.format(new Date(startTime), "yyyy-MM-dd HH:mm:ss"));
                    resolve();
                    LOGGER.info("Resolve endTime：{} cost：{}",
                            HRDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"),
                            System.currentTimeMillis() - startTime);
                    break;
                }
                case "importData": {
                    long importStartTime = System.currentTimeMillis();
                    LOGGER.info("Import startTime：{}",
                            HRDateTimeUtils.format(new Date(importStartTime), "yyyy-MM-dd HH:mm:ss"));
                    importData();
                    LOGGER.info("Import endTime：{} cost：{}",
                            HRDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"),
                            System.currentTimeMillis() - importStartTime);
                    break;
                }
                default:
            }
        } catch (Exception e) {
            LOGGER.error(e);
            throw new RuntimeException(e);
        } finally {
            RequestContext.set(null);
        }
    }

    /**
     * Streams the attachment at conf's URL into ExcelReader with a TaxResultImportSheetHandler
     * built on conf. The try-with-resources closes the input stream on success and on failure
     * alike.
     */
    private void resolve() {
        ImportLogger importLogger = conf.getImportLogger();
        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader excelReader = new ExcelReader();
        String path = conf.getUrl();
        try (InputStream in = service.getInputStream(path)) {
            //上传文件解析
            excelReader.read(in, new TaxResultImportSheetHandler(this.conf));
        } catch (Exception e) {
            // A KDBizException wrapped as the cause carries a readable business message, so that
            // message is logged at row 0. Any other failure is logged as a formatted exception.
            Throwable cause = e.getCause();
            if (cause instanceof KDBizException) {
                importLogger.log(0, cause.getMessage());
            } else {
                importLogger.log(0, ImportLogger.formatException(e));
            }
            LOGGER.error(e);
            LOGGER.error("path: {}", path);
            // Queues an empty ImportBillData and marks the config complete, so the consumer loop
            // in doImport sees the end of input instead of waiting for rows that will not arrive.
            // doImport treats an empty entry as an idle poll and skips it.
            conf.getDataQueue().add(new ImportBillData(new JSONObject(), 0, 0, null));
            conf.setComplete(true);
        }
    }

    /**
     * Consumer side of the import: loads tax items, runs the batch loop, then always reports the
     * outcome. An exception turns into a -1 progress report with its message. Normal completion
     * writes the import log, may produce a failed-rows file and reports 100 percent with failed
     * and successful counts.
     */
    private void importData() {
        LinkedBlockingQueue<ImportBillData> dataQueue = conf.getDataQueue();
        ImportLogger importLogger = conf.getImportLogger();
        String errMsg = "";
        try {
            // The tax items for the configured item ids are loaded once, before any batch reads
            // conf's item map through the check and fill methods below.
            SitCommonServiceHelper.loadTaxItems(1000001L, conf.getItemMap().keySet());
            doImport(importLogger, dataQueue);
        } catch (Exception e) {
            LOGGER.error("TaxResultImportDataTask----importData error...", e);
            // A null exception message is replaced by "error" so that the finally block still sees
            // a non-empty errMsg and takes the failure branch rather than reporting success.
            errMsg = null == e.getMessage() ? "error" : e.getMessage();
        } finally { // 任何时候都要反馈进度
            if (!StringUtils.isEmpty(errMsg)) {
                conf.feedbackProgress(-1, importLogger, errMsg, 0, 0, false);
            } else {
                Map<String, Object> retData = new HashMap<>(16);
                Map<String, Object> dataMap = new HashMap<>(16);
                dataMap.put(conf.getUrl(), importLogger);
                retData.put("complete", Boolean.TRUE);
                retData.put("info", dataMap);
                // If the logger's row index has not reached lastRowIndex - 1, the loop stopped
                // early, so every row not in the delete list counts as failed. Otherwise the
                // logger's own failed count is used. Example: total 100, 60 delete rows, row index
                // 50, last row index 101 gives 50 <= 100, so failQty = 100 - 60 = 40.
                int failQty = importLogger.getRowIndex() <= importLogger.getLastRowIndex() - 1 ? importLogger.getTotal() - importLogger.getDelRows().size() : importLogger.getFailed();
                // Shifts log keys from rowIndex (startIndex + 1) back to startIndex before the
                // failed-rows sheet handler and the log summary read the logger.
                resetErrorMsgIndex(importLogger);
                // A failed-rows file is produced when any row failed or when the loop stopped
                // before the last row. If the output step throws, the exception is only logged and
                // the summary and final progress still follow.
                if (failQty > 0 || importLogger.getRowIndex() < importLogger.getLastRowIndex() - 1) {
                    outputFailedData();
                }
                // Persists the summary under conf's log id: complete flag, a map from the file URL
                // to the logger, and the total and failed counts.
                ImportLogHelper.logAll(conf.getLogId(), JSON.toJSONString(retData), importLogger.getTotal(),
                        importLogger.getFailed());
                // Final report at 100 percent. The success figure passed here is the size of the
                // delete list that setDel fills with imported rows.
                conf.feedbackProgress(100, importLogger, errMsg, failQty, importLogger.getDelRows().size(), false);
            }
        }
    }

    /**
     * Batch loop: runs while input is still expected or rows are queued. Each pass checks for
     * suspension, waits for a row, collects a batch, validates it, imports it and reports
     * progress. It returns whether it stopped because of idle polls; a suspension also exits the
     * loop but returns false.
     */
    private boolean doImport(ImportLogger importLogger, LinkedBlockingQueue<ImportBillData> dataQueue)
            throws InterruptedException {
        LOGGER.info("TaxResultImportDataTask----importTaxData...");
        boolean isTimeOut = false;
        int timeout = 0;
        while (!this.conf.isComplete() || !dataQueue.isEmpty()) {
            // The timeout counter increases on each poll that returns nothing or an empty row and
            // is reset by every real batch. After six idle polls in a row, each up to one minute,
            // the next pass stops the loop.
            if (timeout > 5) {
                isTimeOut = true;
                break;
            }
            // Suspension flag: when the application cache of itc_taxdata's app holds the key
            // string itself as the value, the loop stops, and rows still queued are not processed.
            String appId = EntityMetadataCache.getDataEntityType("itc_taxdata").getAppId();
            String suspendCache = AppCache.get(appId).get("IMPT_SUSPEND_itc_taxdata", String.class);
            if (StringUtils.isNotBlank(suspendCache) && "IMPT_SUSPEND_itc_taxdata".equals(suspendCache)) {
                break;
            }
            List<ImportBillData> rowdatas = new ArrayList<>(10);
            // Blocks up to one minute. A null result or an empty ImportBillData, such as resolve's
            // failure marker, counts as idle.
            ImportBillData rowData = dataQueue.poll(1L, TimeUnit.MINUTES);
            if (null != rowData && !rowData.isEmpty()) {
                rowdatas.add(rowData);
                // drainTo adds up to BATCH_IMPORT_SIZE more rows without waiting, so one batch
                // holds at most 501 entries. Empty entries are then filtered out.
                dataQueue.drainTo(rowdatas, BATCH_IMPORT_SIZE);
                rowdatas = rowdatas.stream().filter(data -> !data.isEmpty()).collect(Collectors.toList());
                timeout = 0;
                // Order matters. Row infos skip rows that already have errors, checkRowData drops
                // rows failing validation, and only the survivors reach the import or deduction
                // path. IMPORT goes to tax data and every other op enum goes to deductions.
                // Progress is reported even when every row in the batch was rejected.
                List<ImportRowInfo> rowInfos = getImportRowInfo(rowdatas, importLogger);
                rowInfos = checkRowData(rowInfos, importLogger);
                if (TaxTaskGuideOpEnum.IMPORT == this.conf.getOpEnum()) {
                    importTaxData(rowInfos, importLogger);
                } else {
                    importTaxDeduct(rowInfos, importLogger);
                }
                syncFeedbackProgress(rowdatas, importLogger);
            } else {
                timeout++;
            }
        }
        return isTimeOut;
    }

    /**
     * Deduction import for one batch: finds tax data basic records by ID number and name, matches
     * rows to records, narrows the records through five status checks, then fills and saves
     * deduction records and marks the surviving rows as imported. Each rejection is logged against
     * its row, and the method returns as soon as nothing is left.
     */
    private void importTaxDeduct(List<ImportRowInfo> rowInfos, ImportLogger importLogger) {
        Map<Integer, TaxtemplateEntity> templateMap = this.conf.getTemplateMap();
        Map<Long, TaxItemEntity> itemMap = this.conf.getItemMap();
        // 获取匹配条件
        Set<String> idNumbers = new HashSet<>(16);
        Set<String> names = new HashSet<>(16);
        Set<Long> categoryIds = new HashSet<>(16);
        // Match conditions are gathered from every row first so a single query serves the whole
        // batch.
        for (ImportRowInfo rowInfo : rowInfos) {
            JSONObject data = rowInfo.getData();
            Map<Integer, String> map = (Map<Integer, String>) data.get(rowInfo.getRowIndex() - 1);
            getCondition(map, templateMap, itemMap, idNumbers, names, categoryIds);
        }
        //查询匹配到的数据
        DynamicObject[] taxDataBasicDys = TaxTaskGuideImportDBServiceHelper.queryTaxFileByCondition(idNumbers, names, this.conf.getTaxTask(), this.conf.getTaxUnitId());
        // With no record found for the task and tax unit, every row in the batch gets the same
        // no-match message.
        if (taxDataBasicDys.length == 0) {
            for (ImportRowInfo rowInfo : rowInfos) {
                String msg = ResManager.loadKDString("当前纳税单位未匹配到相应的个税数据，请检查上传的数据是否有误，或者是否有引入数据的权限。", "TaxResultImportDataTask_24", "sit-itc-business", new Object[0]);
                importLogger.logAll(rowInfo.getRowIndex(), new String[]{msg});
            }
            return;
        }
        List<DynamicObject> taxDataBasicList = Lists.newArrayList(taxDataBasicDys);
        HashMap<Long, ImportRowInfo> map = new HashMap<>();
        // Groups records by name_IDnumber and then by tax unit; matchData then fills map with
        // record id to row for each row it can pair.
        HashMap<String, Map<Long, List<DynamicObject>>> groupDataMap = getGroupDataByPersonNameAndPercreNumber(taxDataBasicList);
        for (ImportRowInfo rowInfo : rowInfos) {
            matchData(rowInfo, groupDataMap, importLogger, map);
        }
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        // Check order as written: drop unmatched records, then tax status, declaration, taxpayer
        // type, prepare status and salary calculation status. Each check logs the reason on the
        // matched row and removes the record.
        taxDataBasicList = removeNotMatchedData(map, taxDataBasicList);
        if (CollectionUtils.isEmpty(taxDataBasicList)) {
            return;
        }
        // 校验 人员个税档案在个税任务期间算税状态 = 是
        taxDataBasicList = checkTaxFileTaxStatus(taxDataBasicList, map, importLogger);
        if (CollectionUtils.isEmpty(taxDataBasicList)) {
            return;
        }
        // 检查人员是否报送
        taxDataBasicList = checkPersonDeclare(taxDataBasicList, map, importLogger);
        if (CollectionUtils.isEmpty(taxDataBasicList)) {
            return;
        }
        // 检查人员是否非居民
        taxDataBasicList = checkTaxPayerType(taxDataBasicList, map, importLogger);
        // 校验数据准备完成状态不能是已完成
        taxDataBasicList = checkPrepareStatus(taxDataBasicList, map, importLogger);
        if (CollectionUtils.isEmpty(taxDataBasicList)) {
            return;
        }
        // 校验算薪状态
        taxDataBasicList = checkCalStatus(taxDataBasicList, map, importLogger);
        if (CollectionUtils.isEmpty(taxDataBasicList)) {
            return;
        }
        // Ids of the surviving records and a map from each one to its tax file id, used when a
        // deduction record has to be created for it.
        Set<Long> taxDataBasicIds = taxDataBasicList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        Map<Long, Long> taxFileMap = taxDataBasicList.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("taxfile.id")));
        // 查询系统专项附加扣除
        DynamicObject[] taxDeductDys = TaxTaskGuideImportDBServiceHelper.getTaxDeductByTaxDataBasic(taxDataBasicIds,this.conf.getTaxTask());
        // Fewer deduction records than surviving ids means some records have none yet. Example: 3
        // ids with 2 existing deductions yields 1 new record, and the combined list of 3 is filled
        // and saved.
        if (taxDeductDys.length != taxDataBasicIds.size()) {
            List<DynamicObject> list = createTaxDeductDysByTaxDataBasic(taxDeductDys, taxDataBasicIds, taxFileMap, taxDataBasicList);
            list.addAll(Arrays.asList(taxDeductDys));
            fillDeductEntity(list, map);
            doSaveDeductData(list, taxDataBasicList);
            // Rows are marked as imported from taxDataBasicList, that is, every record that passed
            // the checks.
            setDel(taxDataBasicList, map, importLogger);
            return;
        }
        // Every surviving record already has a deduction record, so only the existing ones are
        // filled and saved.
        fillDeductEntity(Arrays.asList(taxDeductDys), map);
        doSaveDeductData(Arrays.asList(taxDeductDys), taxDataBasicList);
        setDel(taxDataBasicList, map, importLogger);
    }

    /**
     * Keeps only records whose tax file status equals the YES code. Each other record logs the
     * stopped-calculation message on its matched row, if there is one.
     */
    private List<DynamicObject> checkTaxFileTaxStatus(List<DynamicObject> taxDataBasicList, HashMap<Long, ImportRowInfo> map, ImportLogger importLogger) {
        List<DynamicObject> list = new ArrayList<>(taxDataBasicList.size());
        String msg = ResManager.loadKDString("人员个税档案在个税任务期间算税状态=停止算税，无法导入。", "TaxResultImportDataTask_23", "sit-itc-business",
                new Object[0]);
        for (DynamicObject dynamicObject : taxDataBasicList) {
            if (!YesOrNoEnum.YES.getCode().equals(dynamicObject.getString("taxfile.taxstatus"))) {
                ImportRowInfo rowInfo = map.get(dynamicObject.getLong("id"));
                if (null != rowInfo) {
                    importLogger.logAll(rowInfo.getRowIndex(), new String[]{msg});
                }
            } else {
                list.add(dynamicObject);
            }
        }
        return list;
    }

    /**
     * Queries itc_taxdatabasic records for the given task id, excluding status D and E, with the
     * default query properties.
     */
    private List<DynamicObject> getTaxDataBasicDyList(TaxTaskEntity taxTaskEntity) {
        HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        QFilter taxTaskFilter = new QFilter("taxtask.id", "=", taxTaskEntity.getId());
        QFilter statusFilter = new QFilter("status", "not in", Arrays.asList("D", "E"));
        List<QFilter> filters = Lists.newArrayList(taxTaskFilter, statusFilter);
        String fieldsOfTaxDataBasic = SitDataServiceHelper.toQueryProperties(new PropertiesQueryInfo("itc_taxdatabasic"),
                SitDataServiceHelper.DEFAULT_FILTER);
        DynamicObject[] taxDataBasicDys = taxDataBasicHelper.query(fieldsOfTaxDataBasic, filters.toArray(new QFilter[0]));
        return Lists.newArrayList(taxDataBasicDys);
    }

    /**
     * Deduction records are looked up by their taxdatabasic id, because map is keyed by tax data
     * basic ids. Records without a matched row are left as they are.
     */
    private void fillDeductEntity(List<DynamicObject> taxDeductDys, HashMap<Long, ImportRowInfo> map) {
        Map<Integer, TaxtemplateEntity> templateMap = this.conf.getTemplateMap();
        Map<Long, TaxItemEntity> itemMap = this.conf.getItemMap();
        for (DynamicObject dy : taxDeductDys) {
            ImportRowInfo info = map.get(dy.getLong("taxdatabasic.id"));
            if (null == info) {
                continue;
            }
            doFillDeduct(dy, templateMap, info, itemMap);
        }
    }

    /**
     * Builds a new empty itc_taxdeduct for each id in taxDataBasicIds that no existing record in
     * dys references. Each new record is linked to its basic record, the task, the tax file and
     * the task's year-month, with the category constant from TaxGuideImportConstants. The returned
     * list is a mutable ArrayList, so the caller can append the existing records to it.
     */
    private List<DynamicObject> createTaxDeductDysByTaxDataBasic(DynamicObject[] dys, Set<Long> taxDataBasicIds, Map<Long, Long> taxFileMap, List<DynamicObject> taxDataBasicList) {
        Map<Long, DynamicObject> map = taxDataBasicList.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        List<DynamicObject> list = new ArrayList<>();
        Set<Long> set = Arrays.stream(dys).map(dy -> dy.getLong("taxdatabasic.id")).collect(Collectors.toSet());
        for (Long id : taxDataBasicIds) {
            if (!set.contains(id)) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdeduct");
                DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
                dynamicObject.set("taxdatabasic", map.get(id));
                dynamicObject.set("taxtask", this.conf.getTaxTask().getId());
                dynamicObject.set("taxfile", taxFileMap.get(id));
                dynamicObject.set("yearmonth", this.conf.getTaxTask().yearMonth());
                dynamicObject.set("taxcategory", TaxGuideImportConstants.NORMAL_SALARY_INCOME_ID);
                list.add(dynamicObject);
            }
        }
        return list;
    }

    /**
     * Writes one row's item values into a deduction record's entries. Existing entries are
     * overwritten, and entries are added for items in the row that the record lacks.
     */
    private void doFillDeduct(DynamicObject dy, Map<Integer, TaxtemplateEntity> templateMap, ImportRowInfo rowInfo,
                              Map<Long, TaxItemEntity> itemMap) {
        JSONObject data = rowInfo.getData();
        Map<Integer, String> map = (Map<Integer, String>) data.get(rowInfo.getRowIndex() - 1);
        HashMap<Long, Object> taxItemMap = new HashMap<>(16);
        Set<Long> entryId = new HashSet<>(16);
        String globalId = "1000001_0_0_dy";
        Map<Long, DynamicObject> result = (Map<Long, DynamicObject>) GlobalParam.get(globalId);
        // Only template columns with a blank field key are item columns; their cell values are
        // keyed by item id. If two columns map to the same item, the one iterated later wins.
        for (Map.Entry<Integer, TaxtemplateEntity> entry : templateMap.entrySet()) {
            TaxtemplateEntity template = entry.getValue();
            String fieldKey = template.getFieldkey();
            if (StringUtils.isNotBlank(fieldKey)) {
                continue;
            }
            taxItemMap.put(template.getTaxitemid(), map.get(entry.getKey()));
        }
        DynamicObjectCollection entryEntities = dy.getDynamicObjectCollection("entryentity");
        // Each existing entry takes the row's value, or null when the row has no column for its
        // item. Entries whose item is missing from itemMap are cleared to null and not counted as
        // present.
        for (DynamicObject entryEntity : entryEntities) {
            Long taxItemId = entryEntity.getLong("taxitem.id");
            Object value = taxItemMap.get(taxItemId);

            TaxItemEntity taxItemEntity = itemMap.get(taxItemId);
            if (null == taxItemEntity) {
                entryEntity.set("itemvalue", null);
                continue;
            }
            entryEntity.set("itemvalue", value);
            entryId.add(taxItemId);
        }
        // Adds entries for row items not yet present and known to itemMap, using the item object
        // from the global map. Item and value are set only when that map has the item.
        if (taxItemMap.size() > 0) {
            for (Map.Entry<Long, Object> entry : taxItemMap.entrySet()) {
                Object taxItemValue = entry.getValue();
                Long taxItemId = entry.getKey();
                if (entryId.contains(taxItemId) || !itemMap.containsKey(taxItemId)) {
                    continue;
                }
                DynamicObject newEntryEntity = entryEntities.addNew();
                DynamicObject taxItemDy = result.get(taxItemId);
                if (null != taxItemDy) {
                    newEntryEntity.set("taxitem", taxItemDy);
                    newEntryEntity.set("itemvalue", taxItemValue);
                }
            }
        }
    }

    /**
     * Returns null for no input. Otherwise it returns a group per tax data id holding that record
     * and its source data, loaded with status not equal to E. Every id gets a group even when it
     * has no source data.
     */
    private Map<Long, TaxDataSrcGroup<Long, DynamicObject>> getSrcTaxData(DynamicObject[] dys) {
        if (null == dys || dys.length == 0) {
            return null;
        }
        Set<Long> ids = Arrays.asList(dys).stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("taxdata", "in", ids));
        qFilters.add(new QFilter("status", "!=", "E"));
        DynamicObject[] taxSrcDataArr = TaxTaskGuideServiceHelper.loadTaxSrcData(qFilters);
        Map<Long, TaxDataSrcGroup<Long, DynamicObject>> dataSrcGroupMap = new HashMap<>(dys.length);
        Arrays.asList(dys).forEach(e -> {
            TaxDataSrcGroup<Long, DynamicObject> taxDataSrcGroup = new TaxDataSrcGroup<>(e,
                    KeyGenerator.DYNAMIC_OBJ_GENERATOR);
            dataSrcGroupMap.put(e.getLong("id"), taxDataSrcGroup);
        });
        // Source records whose taxdata id is not among the inputs are ignored.
        for (DynamicObject srcData : taxSrcDataArr) {
            TaxDataSrcGroup<Long, DynamicObject> taxDataSrcGroup = dataSrcGroupMap.get(srcData.getLong("taxdata"));
            if (taxDataSrcGroup != null) {
                taxDataSrcGroup.addTaxSrcData(srcData);
            }
        }
        return dataSrcGroupMap;
    }

    /**
     * Saves the given tax data as one all-success batch under the IMPORT op, passing srcMap so the
     * source data is saved with it. Empty input is a no-op.
     */
    private void doImportData(List<DynamicObject> dys, Map<Long, List<DynamicObject>> srcMap) {
        if (CollectionUtils.isEmpty(dys)) {
            return;
        }
        TaxTaskEntity taxTaskEntity = this.conf.getTaxTask();
        TaxTaskGuideStepCaseInfo stepCaseInfo = this.conf.getStepCaseInfo();
        BatchResult<DynamicObject> result = new BatchResult<>(true, dys);
        TaxDataServiceHelper.saveTaxData(result, taxTaskEntity, stepCaseInfo,
                TaxTaskGuideOpEnum.IMPORT, srcMap, true);
    }

    /**
     * Saves deduction records as one all-success batch under the IMPORT_SAD op, together with the
     * basic records they belong to. Empty input is a no-op.
     */
    private void doSaveDeductData(List<DynamicObject> deductDys, List<DynamicObject> taxDataBasicList) {
        if (CollectionUtils.isEmpty(deductDys)) {
            return;
        }
        TaxTaskEntity taxTaskEntity = this.conf.getTaxTask();
        TaxTaskGuideStepCaseInfo stepCaseInfo = this.conf.getStepCaseInfo();
        BatchResult<DynamicObject> result = new BatchResult<>(true, deductDys);
        TaxTaskGuideImportDBServiceHelper.saveTaxDeduct(result, taxDataBasicList, taxTaskEntity, stepCaseInfo,
                TaxTaskGuideOpEnum.IMPORT_SAD, true);
    }

    /**
     * Tax-result import for one batch: query, match, filter, fill entries, run the split
     * algorithm, then save the successes and mark their rows.
     */
    private void importTaxData(List<ImportRowInfo> rowInfos, ImportLogger importLogger) {
        if (CollectionUtils.isEmpty(rowInfos)) {
            return;
        }
        // 1. 获得匹配的个税数据
        DynamicObject[] dys = getTaxData(rowInfos);
        if (HRArrayUtils.isEmpty(dys)) {
            for (ImportRowInfo rowInfo : rowInfos) {
                String msg = ResManager.loadKDString("当前纳税单位未匹配到相应的个税数据，请检查上传的数据是否有误，或者是否有引入数据的权限。", "TaxResultImportDataTask_24", "sit-itc-business", new Object[0]);
                importLogger.logAll(rowInfo.getRowIndex(), new String[]{msg});
                LOGGER.info("TaxResultImportDataTask----importTaxData...{}", msg);
            }
            return;
        }
        HashMap<Long, ImportRowInfo> map = new HashMap<>();
        HashMap<String, Map<Long, List<DynamicObject>>> groupDataMap = getGroupDataByPersonNameAndPercreNumber(Arrays.asList(dys));
        // 2. 导入行与个税数据匹配
        for (ImportRowInfo rowInfo : rowInfos) {
            matchData(rowInfo, groupDataMap, importLogger, map);
        }
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        // 3. 移除未匹配的个税数据
        List<DynamicObject> list = removeNotMatchedData(map, Arrays.asList(dys));
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // From here dys holds only records that have a matched row.
        dys = list.toArray(new DynamicObject[]{});
        // 4. 检查是否锁定
        dys = checkLockStatus(dys, map, importLogger);
        // 5. 获取薪资来源数据
        Map<Long, TaxDataSrcGroup<Long, DynamicObject>> srcTaxData = getSrcTaxData(dys);
        // getSrcTaxData returns null only for an empty array, meaning every record was rejected by
        // the lock check.
        if (srcTaxData == null) {
            return;
        }
        //5. 是否已经标记申报
        if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(conf.getTaxTask().getTaxTaskType())) {
            dys = checkDeclareStatus(dys, map, importLogger);
        } else {
            dys = checkSrcStatus(dys, srcTaxData, map, importLogger);
        }
        // 6.填充分录
        fillEntityDynamicObject(dys, map);
        BatchResult<DynamicObject> taxDataResult = new BatchResult<>(true, new ArrayList<>(Arrays.asList(dys)));
        // Flattens each group's source map into a list keyed by tax data id. On the local
        // calculation path, declared-status rejections are still present in srcTaxData and
        // therefore in srcMap.
        Map<Long, List<DynamicObject>> srcMap = new HashMap<>(16);
        for (Map.Entry<Long, TaxDataSrcGroup<Long, DynamicObject>> entry : srcTaxData.entrySet()) {
            TaxDataSrcGroup<Long, DynamicObject> value = entry.getValue();
            Map<Long, DynamicObject> srcDataMap = value.getSrcDataMap();
            List<DynamicObject> values = new ArrayList<>(srcDataMap.values());
            srcMap.put(entry.getKey(), values);
        }
        // 6 存储拆分、反算
        AlgoHandlerEnum splitEnum = AlgoHandlerEnum.IMPORT_TAX_SPLIT;
        //本地算税
        if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(conf.getTaxTask().getTaxTaskType())) {
            splitEnum = AlgoHandlerEnum.LOCAL_CAL_IMPORT_TAX_SPLIT;
        }
        BatchResult<DynamicObject> result = TaxDataAlgoServiceHelper.batchDealTaxDataAndSrc(
                this.conf.getTaxTask(), taxDataResult.getSuccessResult(),
                srcMap, splitEnum);
        // Records the algorithm failed on move from success to fail in taxDataResult, keeping its
        // message.
        result.getFailResultOriginal().forEach(obj -> taxDataResult.successItemToFail(obj.getData(), obj.getMessage()));
        // Logs each failure on its row and drops its source list, so only successful records and
        // their sources are saved.
        getSuccessResult(taxDataResult, srcMap, map, importLogger);
        doImportData(taxDataResult.getSuccessResult(), srcMap);
        setDel(taxDataResult.getSuccessResult(), map, importLogger);
    }

    /**
     * 设置本次应纳税额
     * @param dys
     */
    private void setThisTimeTax(DynamicObject[] dys) {
        // For each record, finds the entry the code comment calls this-time tax payable and the
        // one it calls tax payable, then copies the second's item value into the first. calvalue
        // is also set when the task type is TAX_IMPORT. Records without the tax payable entry are
        // unchanged.
        for (DynamicObject dy : dys) {
            DynamicObjectCollection entities = dy.getDynamicObjectCollection("entryentity");
            DynamicObject thisTimeTaxDy = null;
            DynamicObject allTaxDy = null;
            for (DynamicObject entity : entities) {
                // 查询本次应纳税额
                long taxItemId = entity.getLong("taxitem.id");
                if (1231713881429134336L == taxItemId) {
                    thisTimeTaxDy = entity;
                }
                // 查询应纳税额
                if (1123912108812036096L == taxItemId) {
                    allTaxDy = entity;
                }
            }
            // 获取本次应纳税额=应纳税额的值
            if (null != allTaxDy) {
                String globalId = "1000001_0_0_dy";
                Map<Long,DynamicObject> itemDys = (Map<Long, DynamicObject>) GlobalParam.get(globalId);
                String itemValue = allTaxDy.getString("itemvalue");
                // With no this-time entry present, one is added using the cached item object for
                // that id, together with the task's year-month.
                if (thisTimeTaxDy == null) {
                    DynamicObject dynamicObject = entities.addNew();
                    dynamicObject.set("taxitem", itemDys.get(1231713881429134336L));
                    dynamicObject.set("itemvalue",itemValue);
                    dynamicObject.set("entryyearmonth",conf.getTaxTask().yearMonth());
                    if (TaxTaskTypeEnum.TAX_IMPORT.getCode().equals(conf.getTaxTask().getTaxTaskType())) {
                        dynamicObject.set("calvalue",itemValue);
                    }
                } else {
                    thisTimeTaxDy.set("itemvalue", itemValue);
                    if (TaxTaskTypeEnum.TAX_IMPORT.getCode().equals(conf.getTaxTask().getTaxTaskType())) {
                        thisTimeTaxDy.set("calvalue", itemValue);
                    }
                }
            }
        }
    }

    /**
     * Handles the failed items despite the name: each failure's message is logged on its row and
     * its id is removed from srcMap. Successes are left as they are.
     */
    private void getSuccessResult(BatchResult<DynamicObject> result, Map<Long, List<DynamicObject>> srcMap, HashMap<Long, ImportRowInfo> map, ImportLogger importLogger) {
        List<ResultItem<DynamicObject>> failResultOriginal = result.getFailResultOriginal();
        if (CollectionUtils.isEmpty(failResultOriginal)) {
            return;
        }
        for (ResultItem<DynamicObject> failResult : failResultOriginal) {
            DynamicObject data = failResult.getData();
            String message = failResult.getMessage();
            long id = data.getLong("id");
            ImportRowInfo rowInfo = map.get(id);
            if (null != rowInfo) {
                importLogger.logAll(rowInfo.getRowIndex(), new String[]{message});
            }
            srcMap.remove(id);
        }
    }

    /**
     * Keeps records whose business status is at or below IMPORT. Higher statuses are kept only if
     * some source record has not reached RECEIVED. Rejected records are logged and removed from
     * srcTaxData.
     */
    private DynamicObject[] checkSrcStatus(DynamicObject[] dys, Map<Long, TaxDataSrcGroup<Long, DynamicObject>> srcTaxData, HashMap<Long, ImportRowInfo> map, ImportLogger importLogger) {
        if (null == dys || dys.length == 0) {
            return new DynamicObject[0];
        }
        List<DynamicObject> list = new ArrayList<>(16);
        for (DynamicObject dy : dys) {
            String taxDataBizStatus = dy.getString("bizstatus");
            if (TaxDataBizStatusEnum.IMPORT.isGreaterEqThan(taxDataBizStatus)) {
                list.add(dy);
                continue;
            }
            long id = dy.getLong("id");
            TaxDataSrcGroup<Long, DynamicObject> srcMap = srcTaxData.get(id);
            Map<Long, DynamicObject> srcDataMap = srcMap.getSrcDataMap();
            boolean hasNotReceived = false;
            // Example: two sources, one below RECEIVED, so the record is kept. Both received, or
            // no sources at all, so the record is rejected with the already-obtained message.
            for (Map.Entry<Long, DynamicObject> entry : srcDataMap.entrySet()) {
                DynamicObject srcData = entry.getValue();
                if (SrcStatus.RECEIVED.isGreaterThan(srcData.getString("taxdatabasic.srcstatus"))) {
                    hasNotReceived = true;
                    break;
                }
            }
            if (!hasNotReceived) {
                ImportRowInfo rowInfo = map.get(dy.getLong("id"));
                if (null != rowInfo) {
                    String msg = MessageFormat.format(ResManager.loadKDString("{0}{1}个税记录对应的薪资核算记录已获取个税数据，无法重新导入", "TaxResultImportDataTask_7", "sit-itc-business",
                            new Object[0]), dy.getString("taxfile.number"), dy.getString("taxperson.name"));
                    importLogger.logAll(rowInfo.getRowIndex(), new String[]{msg});
                }
                srcTaxData.remove(id);
                continue;
            }
            list.add(dy);
        }
        return list.toArray(new DynamicObject[]{});
    }

    /**
     * Collects ID numbers, names and category ids from all rows and runs one query for matching
     * tax data within the task and tax unit.
     */
    private DynamicObject[] getTaxData(List<ImportRowInfo> rowInfos) {
        Map<Integer, TaxtemplateEntity> templateMap = this.conf.getTemplateMap();
        Map<Long, TaxItemEntity> itemMap = this.conf.getItemMap();
        // 获取匹配条件
        Set<String> ids = new HashSet<>(16);
        Set<String> names = new HashSet<>(16);
        Set<Long> categoryIds = new HashSet<>(16);
        for (ImportRowInfo rowInfo : rowInfos) {
            JSONObject data = rowInfo.getData();
            Map<Integer, String> map = (Map<Integer, String>) data.get(rowInfo.getRowIndex() - 1);
            getCondition(map, templateMap, itemMap, ids, names, categoryIds);
        }
        return TaxTaskGuideImportDBServiceHelper.queryTaxDataByCondition(ids, names, categoryIds, this.conf.getTaxTask(), this.conf.getTaxUnitId());
    }

    /**
     * Rejects a record when LOCK ranks above its business status, so only locked records or later
     * statuses pass.
     */
    private DynamicObject[] checkLockStatus(DynamicObject[] dys, HashMap<Long, ImportRowInfo> map, ImportLogger importLogger) {
        List<DynamicObject> list = new ArrayList<>(16);
        for (DynamicObject dy : dys) {
            String taxDataBizStatus = dy.getString("bizstatus");
            if (TaxDataBizStatusEnum.LOCK.isGreaterThan(taxDataBizStatus)) {
                ImportRowInfo rowInfo = map.get(dy.getLong("id"));
                if (null != rowInfo) {
                    String msg = ResManager.loadKDString("个税数据导入错误，请锁定数据后再试。", "TaxResultImportDataTask_3",
                            "sit-itc-business", new Object[0]);
                    importLogger.logAll(rowInfo.getRowIndex(), new String[]{msg});
                }
            } else {
                list.add(dy);
            }
        }
        return list.toArray(new DynamicObject[]{});
    }

    /**
     * Fills each matched record from its row. Records without a row still go through
     * setThisTimeTax.
     */
    private void fillEntityDynamicObject(DynamicObject[] dys, HashMap<Long, ImportRowInfo> map) {
        Map<Integer, TaxtemplateEntity> templateMap = this.conf.getTemplateMap();
        Map<Long, TaxItemEntity> itemMap = this.conf.getItemMap();
        for (DynamicObject dy : dys) {
            ImportRowInfo info = map.get(dy.getLong("id"));
            if (null == info) {
                continue;
            }
            doFill(dy, templateMap, info, itemMap);
        }
        // 设置本次应纳税额
        setThisTimeTax(dys);
    }

    /**
     * Writes one row into a tax data record. Only items whose calculation type is RETURN or whose
     * template column is must-input are overwritten. New entries are added only for RETURN items.
     * calvalue is also set when the task type is TAX_IMPORT.
     */
    private void doFill(DynamicObject dy, Map<Integer, TaxtemplateEntity> templateMap, ImportRowInfo rowInfo,
                        Map<Long, TaxItemEntity> itemMap) {
        JSONObject data = rowInfo.getData();
        Map<Integer, String> map = (Map<Integer, String>) data.get(rowInfo.getRowIndex() - 1);
        HashMap<Long, Object> taxItemMap = new HashMap<>(16);
        Set<Long> entryId = new HashSet<>(16);
        Set<Long> mustInputId = new HashSet<>(16);
        TaxTaskEntity taxTask = this.conf.getTaxTask();
        int yearMonth = taxTask.yearMonth();
        String globalId = "1000001_0_0_dy";
        Map<Long, DynamicObject> result = (Map<Long, DynamicObject>) GlobalParam.get(globalId);
        // Item columns are those with a blank field key. Must-input ids are collected here because
        // they widen which existing entries may be overwritten.
        for (Map.Entry<Integer, TaxtemplateEntity> entry : templateMap.entrySet()) {
            TaxtemplateEntity template = entry.getValue();
            String fieldKey = template.getFieldkey();
            if (StringUtils.isNotBlank(fieldKey)) {
                continue;
            }
            Long taxItemId = template.getTaxitemid();
            if (template.isMustInput()) {
                mustInputId.add(taxItemId);
            }
            Object value = map.get(entry.getKey());
            taxItemMap.put(taxItemId, value);
        }
        DynamicObjectCollection entities = dy.getDynamicObjectCollection("entryentity");
        for (DynamicObject entity : entities) {
            Long taxItemId = entity.getLong("taxitem.id");
            Object value = taxItemMap.get(taxItemId);
            TaxItemEntity taxItemEntity = itemMap.get(taxItemId);
            if (null == taxItemEntity) {
                entity.set("itemvalue", null);
                continue;
            }
            // Example: an existing entry for a non-RETURN item that is not must-input keeps its
            // stored value even when the row has a cell for it. A must-input item is overwritten,
            // even with null when the row has no cell.
            long caltaxtypeId = taxItemEntity.getCaltaxtypeId();
            if (CalTaxTypeEnum.RETURN.getId() != caltaxtypeId &&
                    !mustInputId.contains(taxItemId)) {
                continue;
            }
            entity.set("itemvalue", value);
            if (TaxTaskTypeEnum.TAX_IMPORT.getCode().equals(conf.getTaxTask().getTaxTaskType())) {
                entity.set("calvalue", value);
            }
            entity.set("entryyearmonth", yearMonth);
            entryId.add(taxItemId);
        }
        // Missing items are added only if they are RETURN items in itemMap. A missing must-input
        // item of another type gets no new entry.
        if (taxItemMap.size() > 0) {
            for (Map.Entry<Long, Object> entry : taxItemMap.entrySet()) {
                Object taxItemValue = entry.getValue();
                Long taxItemId = entry.getKey();
                if (entryId.contains(taxItemId)) {
                    continue;
                }
                TaxItemEntity taxItemEntity = itemMap.get(taxItemId);
                if (null != taxItemEntity && CalTaxTypeEnum.RETURN.getId() == taxItemEntity.getCaltaxtypeId()) {
                    DynamicObject newEntryEntity = entities.addNew();
                    DynamicObject taxItemDy = result.get(taxItemId);
                    newEntryEntity.set("taxitem", taxItemDy);
                    newEntryEntity.set("itemvalue", taxItemValue);
                    if (TaxTaskTypeEnum.TAX_IMPORT.getCode().equals(conf.getTaxTask().getTaxTaskType())) {
                        newEntryEntity.set("calvalue", taxItemValue);
                    }
                    newEntryEntity.set("entryyearmonth", yearMonth);
                }
            }
        }
    }

    /**
     * Pairs one row with a record and stores record id to row in map, or logs why it cannot. Both
     * name and ID number are required. Without a chosen tax unit the person must have files in
     * only one unit, and for IMPORT the row's income category must also match the record.
     */
    private void matchData(ImportRowInfo rowInfo, HashMap<String, Map<Long, List<DynamicObject>>> groupMap,
                           ImportLogger importLogger, HashMap<Long, ImportRowInfo> map) {
        if (CollectionUtils.isEmpty(groupMap)) {
            String msg = ResManager.loadKDString("未匹配到相应的个税数据请检查上传的数据是否有误。", "TaxResultImportDataTask_14",
                    "sit-itc-business", new Object[0]);
            importLogger.logAll(rowInfo.getRowIndex(), new String[]{msg});
            LOGGER.info("TaxResultImportDataTask --- not match any group data");
            return;
        }
        JSONObject data = rowInfo.getData();
        Map<Integer, TaxtemplateEntity> templateMap = this.conf.getTemplateMap();
        Map<Long, TaxItemEntity> itemMap = this.conf.getItemMap();
        Map<Integer, String> rowData = (Map<Integer, String>) data.get(rowInfo.getRowIndex() - 1);
        String rowIdNumber = null;
        String rowName = null;
        String cateGoryName = null;
        Set<Long> categoryIdSet = new HashSet<>(16);
        Set<Integer> onlyFields = this.conf.getOnlyFields();
        // Only-fields are read by field key: ID number, name, and any other key taken as the
        // category name. All categories found are added, but only the last category value is kept
        // for the message.
        for (Integer integer : onlyFields) {
            String value = rowData.get(integer);
            TaxtemplateEntity template = templateMap.get(integer);
            String fieldKey = template.getFieldkey();
            switch (fieldKey) {
                case "percre.number":
                    rowIdNumber = value;
                    break;
                case "taxperson.name":
                    rowName = value;
                    break;
                default:
                    cateGoryName = value;
                    getCategoriesId(value, itemMap, categoryIdSet);
            }
        }
        boolean isMatch = false;
        boolean categoryMatch = false;
        // Lookup key is name_IDnumber, the same form getGroupDataByPersonNameAndPercreNumber
        // builds.
        if (null != rowName && null != rowIdNumber) {
            String key = rowName.concat("_").concat(rowIdNumber);
            Map<Long, List<DynamicObject>> groupData = groupMap.get(key);
            if (CollectionUtils.isEmpty(groupData)) {
                String msg = ResManager.loadKDString("当前纳税单位未匹配到相应的个税数据，请检查上传的数据是否有误，或者是否有引入数据的权限。", "TaxResultImportDataTask_24", "sit-itc-business", new Object[0]);
                importLogger.logAll(rowInfo.getRowIndex(), new String[]{msg});
                LOGGER.info("TaxResultImportDataTask --- groupData is empty");
                return;
            }
            // With no tax unit chosen (id 0) and records in several units, the row is rejected
            // with the person's name, the first record's person number and the list of unit names.
            if (0L == this.conf.getTaxUnitId() && groupData.size() > 1) {
                List<List<DynamicObject>> values = new ArrayList<>(groupData.values());
                String personNumber = values.get(0).get(0).getString("taxperson.number");
                String selectErrMsg = getTaxUnitSelectErrMsg(groupData);
                String msg = ResManager.loadKDString("{0}{1}在{2}中存在多个人员个税档案，无法导入。", "TaxResultImportDataTask_21", "sit-itc-business",
                        new Object[]{rowName, personNumber, selectErrMsg});
                importLogger.logAll(rowInfo.getRowIndex(), new String[]{msg});
                return;
            }
            List<DynamicObject> list = getGroupDataByTaxUnit(groupData);
            if (CollectionUtils.isEmpty(list)) {
                String msg = ResManager.loadKDString("当前纳税单位未匹配到相应的个税数据，请检查上传的数据是否有误，或者是否有引入数据的权限。", "TaxResultImportDataTask_24", "sit-itc-business", new Object[0]);
                importLogger.logAll(rowInfo.getRowIndex(), new String[]{msg});
                LOGGER.info("TaxResultImportDataTask --- taxunit not match any data in groupdata");
                return;
            }
            // ID number is compared exactly and name without case. A later row that matches the
            // same record replaces the earlier one in map.
            for (DynamicObject dy : list) {
                String idNumber = dy.getString("percre.number");
                String name = dy.getString("taxperson.name");
                if (!idNumber.equals(rowIdNumber) || !StringUtils.equalsIgnoreCase(rowName, name)) {
                    continue;
                }
                isMatch = true;
                // For ops other than IMPORT the first record with matching name and number is
                // taken.
                if (TaxTaskGuideOpEnum.IMPORT != this.conf.getOpEnum()) {
                    map.put(dy.getLong("id"), rowInfo);
                    break;
                }
                // For IMPORT the record's tax category must also be among the row's category ids;
                // otherwise scanning goes on.
                if (TaxTaskGuideOpEnum.IMPORT == this.conf.getOpEnum() &&
                        categoryIdSet.contains(dy.getLong("taxcategory.id"))) {
                    map.put(dy.getLong("id"), rowInfo);
                    categoryMatch = true;
                    break;
                }
            }
            if (!isMatch) {
                String msg = ResManager.loadKDString("证件号码与姓名不匹配，或当前姓名、证件号码没有匹配到相应的个税数据。",
                        "TaxResultImportDataTask_27",
                        "sit-itc-business", new Object[0]);
                importLogger.logAll(rowInfo.getRowIndex(), new String[]{msg});
                return;
            }
            // A name and number match without a category match logs the missing income item, and
            // the row adds nothing to map.
            if (TaxTaskGuideOpEnum.IMPORT == this.conf.getOpEnum() && !categoryMatch) {
                String msg = ResManager.loadKDString("待导入的所得项目“{0}”在税局数据导入列表中不存在。", "TaxResultImportDataTask_10",
                        "sit-itc-business", new Object[]{cateGoryName});
                importLogger.logAll(rowInfo.getRowIndex(), new String[]{msg});
            }
            return;
        }
        // Reached only when name or ID number is null.
        String nameAndIdNumberError = ResManager.loadKDString("姓名、工号不能为空。", "TaxResultImportDataTask_22",
                "sit-itc-business", new Object[0]);
        importLogger.logAll(rowInfo.getRowIndex(), new String[]{nameAndIdNumberError});
    }

    /**
     * Adds one row's ID number, name and category ids to the batch-wide sets. As in matchData, any
     * only-field that is not ID number or name is read as a category name.
     */
    private void getCondition(Map<Integer, String> map, Map<Integer, TaxtemplateEntity> templateMap,
                              Map<Long, TaxItemEntity> itemMap, Set<String> idNumbers, Set<String> names, Set<Long> categoryIds) {
        Set<Integer> onlyFields = this.conf.getOnlyFields();
        // 获取匹配条件
        for (Integer integer : onlyFields) {
            String value = map.get(integer);
            TaxtemplateEntity template = templateMap.get(integer);
            String fieldKey = template.getFieldkey();
            switch (fieldKey) {
                case "percre.number":
                    idNumbers.add(value);
                    break;
                case "taxperson.name":
                    names.add(value);
                    break;
                default:
                    getCategoriesId(value, itemMap, categoryIds);
            }
        }
    }

    /**
     * Adds the categories of every item whose locale name equals the value; several items with the
     * same name all contribute.
     */
    private void getCategoriesId(Object value, Map<Long, TaxItemEntity> itemMap, Set<Long> categoryId) {
        for (Map.Entry<Long, TaxItemEntity> entry : itemMap.entrySet()) {
            TaxItemEntity taxItem = entry.getValue();
            String fromMap = LocaleString.fromMap(taxItem.getName()).getLocaleValue();
            if (fromMap.equals(value)) {
                List<Long> categories = taxItem.getCategories();
                categoryId.addAll(categories);
            }
        }
    }

    /**
     * Runs doCheck and doCheckPeriod on each row and collects the messages in a set, so identical
     * messages appear once. A row with any message is logged and left out of the result.
     */
    private List<ImportRowInfo> checkRowData(List<ImportRowInfo> rowInfos, ImportLogger importLogger) {
        Map<Integer, TaxtemplateEntity> templateMap = this.conf.getTemplateMap();
        Map<Long, TaxItemEntity> itemMap = this.conf.getItemMap();
        TaxPeriodEntity taxPeriodEntity = this.conf.getTaxTask().getTaxPeriodEntity();
        List<ImportRowInfo> result = new ArrayList<>(16);
        for (ImportRowInfo rowInfo : rowInfos) {
            Set<String> logs = new HashSet<>();
            JSONObject data = rowInfo.getData();
            Map<Integer, String> map = (Map<Integer, String>) data.get(rowInfo.getRowIndex() - 1);
            // 校验必填，格式，唯一（本次导入）
            doCheck(map, templateMap, itemMap, logs, rowInfo);
            doCheckPeriod(map, taxPeriodEntity, templateMap, logs);
            if (!logs.isEmpty()) {
                List<ImportLogger.ImportLog> msg = new ArrayList<>(logs.size());
                logs.forEach(obj -> msg.add(new ImportLogger.ImportLog("", obj)));
                importLogger.logAll(rowInfo.getRowIndex(), msg);
                continue;
            }
            // doCheck rewrote the row's cell map inside this same JSONObject, so later steps read
            // the converted values.
            rowInfo.setData(data);
            result.add(rowInfo);
        }
        return result;
    }

    /**
     * Validates one row in place and builds its duplicate key from the period and only-field
     * values, joined with '&'. Item columns are converted by data type and written back as
     * strings.
     */
    private void doCheck(Map<Integer, String> map, Map<Integer, TaxtemplateEntity> templateMap,
                         Map<Long, TaxItemEntity> itemMap, Set<String> logs, ImportRowInfo rowInfo) {
        StringBuilder bu = new StringBuilder();
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            TaxtemplateEntity template = templateMap.get(entry.getKey());
            if (null == template) {
                continue;
            }
            Object value = entry.getValue();
            String fieldKey = template.getFieldkey();
            Long taxItemId = template.getTaxitemid();
            // Period dates only join the duplicate key; doCheckPeriod validates them.
            if ("itc_taxtask.taxstartdate".equals(fieldKey)) {
                bu.append(value).append('&');
                continue;
            }
            if ("itc_taxtask.taxenddate".equals(fieldKey)) {
                bu.append(value).append('&');
                continue;
            }
            String isOnly = template.getIsonly();
            // Columns bound to a field but not marked as only-fields need no check.
            if (StringUtils.isNotBlank(fieldKey) && StringUtils.equals("0", isOnly)) {
                continue;
            }
            if (StringUtils.equals("1", isOnly)) {
                checkOnlyField(fieldKey, template.getImportfield(), value, itemMap, logs);
                bu.append(value).append('&');
                continue;
            }
            TaxItemEntity taxItemEntity = itemMap.get(taxItemId);
            if (null == taxItemEntity) {
                continue;
            }
            // Conversion errors the resolvers do not catch are rethrown as KDBizException. That
            // ends the whole batch loop through importData's catch, not just this row.
            try {
                value = checkTaxItemDataType(taxItemEntity, value, logs, template.getImportfield());
            } catch (Exception e) {
                LOGGER.error(e);
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
            // The converted value is stored through String.valueOf; for example a rounded
            // BigDecimal becomes its plain string form.
            entry.setValue(String.valueOf(value));
        }
        // putIfAbsent keeps the first row index for each key, across batches of this instance.
        // Example: rows 5 and 9 with the same key make row 9 report a duplicate of row 5, while
        // row 5 passes.
        if (bu.length() > 0 && null != this.cacheMap.putIfAbsent(bu.toString(),rowInfo.getRowIndex())) {
            logs.add(MessageFormat.format(ResManager.loadKDString("与第{0}行申报数据重复。",
                    "TaxResultImportDataTask_4",
                    "sit-itc-business", new Object[0]), this.cacheMap.get(bu.toString())));
        }
    }

    /**
     * Finds the period start and end columns through the template and requires both dates to equal
     * the task period's start and end on the day.
     */
    private void doCheckPeriod(Map<Integer, String> map, TaxPeriodEntity taxPeriodEntity,
                               Map<Integer, TaxtemplateEntity> templateMap, Set<String> logs) {
        String startDateStr = null;
        String endDateStr = null;
        String startImportField = null;
        String endImportField = null;
        for (Map.Entry<Integer, TaxtemplateEntity> entry : templateMap.entrySet()) {
            TaxtemplateEntity template = entry.getValue();
            String fieldKey = template.getFieldkey();
            if ("itc_taxtask.taxstartdate".equals(fieldKey)) {
                startDateStr = map.get(entry.getKey());
                startImportField = template.getImportfield();
            }
            if ("itc_taxtask.taxenddate".equals(fieldKey)) {
                endDateStr = map.get(entry.getKey());
                endImportField = template.getImportfield();
            }
        }
        // A missing start or end cell is reported as a period mismatch and ends the check.
        if (StringUtils.isBlank(startDateStr) || StringUtils.isBlank(endDateStr)) {
            String msg = ResManager.loadKDString("税款所属期起止时间与个税任务期间不匹配，请检查导入文件是否正确后再试。", "TaxResultImportDataTask_2",
                    "sit-itc-business", new Object[0]);
            logs.add(msg);
            return;
        }
        boolean startDateEq;
        boolean endDateEq;
        Date endDate = null;
        Date startDate = null;
        // Each date is parsed separately, so both format errors can be reported for one row.
        try {
            startDate = SitDateUtil.parseDate(startDateStr, "yyyy-MM-dd");
        } catch (ParseException e) {
            logs.add(MessageFormat.format(
                    ResManager.loadKDString("字段{0}，格式错误，请填写正确的日期。", "TaxResultImportDataTask_9", "sit-itc-business",
                            new Object[0]), startImportField));
            LOGGER.error(e);
        }
        try {
            endDate = SitDateUtil.parseDate(endDateStr, "yyyy-MM-dd");
        } catch (ParseException e) {
            logs.add(MessageFormat.format(
                    ResManager.loadKDString("字段{0}，格式错误，请填写正确的日期。", "TaxResultImportDataTask_9", "sit-itc-business",
                            new Object[0]), endImportField));
            LOGGER.error(e);
        }
        // Both sides go through SitDateUtil.ceil before dayEquals compares them.
        startDateEq = SITDateTimeUtils.dayEquals(SitDateUtil.ceil(taxPeriodEntity.getStartDate()),
                SitDateUtil.ceil(startDate));
        endDateEq = SITDateTimeUtils.dayEquals(SitDateUtil.ceil(taxPeriodEntity.getEndDate()),
                SitDateUtil.ceil(endDate));
        if (!startDateEq || !endDateEq) {
            String msg = ResManager.loadKDString("税款所属期起止时间与个税任务期间不匹配，请检查导入文件是否正确后再试。", "TaxResultImportDataTask_2",
                    "sit-itc-business", new Object[0]);
            logs.add(msg);
        }

    }

    /**
     * Name and ID number only need to be non-null. Every other only-field must name an income item
     * that has categories.
     */
    private void checkOnlyField(String fieldKey, String importField, Object value, Map<Long, TaxItemEntity> itemMap,
                                Set<String> logs) {
        switch (fieldKey) {
            case "percre.number":
            case "taxperson.name":
                if (null == value) {
                    logs.add(MessageFormat.format(
                            ResManager.loadKDString("字段{0}不能为空。", "TaxResultImportDataTask_12", "sit-itc-business",
                                    new Object[0]),
                            importField));
                }
                break;
            default:
                checkCategoryByTaxItem(value, itemMap, importField, logs);
        }
    }

    /**
     * Takes the categories of the last item whose locale name equals the value. The row fails when
     * none is found or that list is empty; the message joins the column name and the value.
     */
    private void checkCategoryByTaxItem(Object value, Map<Long, TaxItemEntity> itemMap, String importField,
                                        Set<String> logs) {
        List<Long> categories = new ArrayList<>(16);
        for (Map.Entry<Long, TaxItemEntity> entry : itemMap.entrySet()) {
            TaxItemEntity taxItem = entry.getValue();
            String fromMap = LocaleString.fromMap(taxItem.getName()).getLocaleValue();
            if (fromMap.equals(value)) {
                categories = taxItem.getCategories();
            }
        }
        if (!CollectionUtils.isEmpty(categories)) {
            return;
        }
        logs.add(MessageFormat.format(
                ResManager.loadKDString("{0}_{1}:有误。", "TaxResultImportDataTask_13", "sit-itc-business",
                        new Object[0]),
                importField, value));
    }

    /**
     * Keeps records whose business status ranks below DECLARE. Others are logged as already marked
     * for declaration and dropped.
     */
    private DynamicObject[] checkDeclareStatus(DynamicObject[] dys, HashMap<Long, ImportRowInfo> map, ImportLogger importLogger) {
        List<DynamicObject> list = new ArrayList<>(16);
        for (DynamicObject dy : dys) {
            String taxDataBizStatus = dy.getString("bizstatus");
            if (!TaxDataBizStatusEnum.DECLARE.isLessEqThan(taxDataBizStatus)) {
                list.add(dy);
                continue;
            }
            ImportRowInfo rowInfo = map.get(dy.getLong("id"));
            if (null != rowInfo) {
                String msg = ResManager.loadKDString("个税数据导入错误，已经标记申报的数据无法再次导入。",
                        "TaxResultImportDataTask_11",
                        "sit-itc-business", new Object[0]);
                importLogger.logAll(rowInfo.getRowIndex(), new String[]{msg});
            }
        }
        return list.toArray(new DynamicObject[]{});
    }

    /**
     * Converts by the item's data type: amount and number are rounded, integer and date are
     * parsed, and boolean and other types are left as they are. On failure a message is added and
     * the original value returned.
     */
    private Object checkTaxItemDataType(TaxItemEntity taxItemEntity, Object value, Set<String> logs, String importField) {
        SitDataTypeEnum dataTypeEnum = SitDataTypeEnum.getEnumById(taxItemEntity.getDatatypeId());
        switch (dataTypeEnum) {
            case AMOUNT:
                value = resolveAmount(taxItemEntity, value, importField, logs);
                break;
            case NUMBER:
                value = resolveBigDecimal(taxItemEntity, value, importField, logs);
                break;
            case INTEGER:
                value = resolveInteger(value, importField, logs);
                break;
            case DATE:
                value = resolveDate(value, importField, logs);
                break;
            case BOOLEAN:
                value = resolveBoolean(value, importField, logs);
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Returns the value unchanged.
     */
    private static Object resolveBoolean(Object val, String field, Set<String> logs) {
        return val;
    }

    /**
     * Same handling as resolveAmount: rounding happens only for a non-zero rounding id. With a
     * zero id the value passes through unconverted and unchecked.
     */
    private static Object resolveBigDecimal(TaxItemEntity taxItem, Object val, String fieldName, Set<String> logs) {
        try {
            long dataRoundId = taxItem.getDataRoundId();
            if (dataRoundId != 0L) {
                BigDecimal itemAmount = BaseDataConverter.convert(val, BigDecimal.class);
                int scale = taxItem.getDataPrecisionScale();
                String dataRound = DataRoundEnum.nameById(dataRoundId);
                val = BaseDataRoundHandler.handle(itemAmount, dataRound, scale);
            }
        } catch (NumberFormatException e) {
            logs.add(MessageFormat.format(
                    ResManager.loadKDString("字段{0}，格式错误，请填写数字。", "TaxResultImportDataTask_5", "sit-itc-business",
                            new Object[0]),
                    fieldName));
        }
        return val;
    }

    /**
     * 数据字典为金额、数字 且 个税项目的数值修约id!=0，对数据金额进行修约
     *
     * @param taxItem 个税项目
     * @param value   原数据值
     * @return 处理修约金额
     */
    private static Object resolveAmount(TaxItemEntity taxItem, Object value, String fieldName, Set<String> logs) {
        // With a zero rounding id the value is returned unconverted. If the conversion throws
        // NumberFormatException, a message is added and the original value returned.
        try {
            long dataRoundId = taxItem.getDataRoundId();
            if (dataRoundId != 0L) {
                BigDecimal itemAmount = BaseDataConverter.convert(value, BigDecimal.class);
                int scale = taxItem.getDataPrecisionScale();
                String dataRound = DataRoundEnum.nameById(dataRoundId);
                value = BaseDataRoundHandler.handle(itemAmount, dataRound, scale);
            }
        } catch (NumberFormatException e) {
            logs.add(MessageFormat.format(
                    ResManager.loadKDString("字段{0}，格式错误，请填写数字。", "TaxResultImportDataTask_5", "sit-itc-business",
                            new Object[0]),
                    fieldName));
        }
        return value;
    }

    /**
     * Parses the text form of the value. "12" becomes 12; "12.5" or "null" adds the integer-format
     * message and keeps the original value.
     */
    private static Object resolveInteger(Object val, String fieldName, Set<String> logs) {
        try {
            val = Integer.valueOf(String.valueOf(val));
        } catch (NumberFormatException e) {
            logs.add(MessageFormat.format(
                    ResManager.loadKDString("字段{0}，格式错误，请填写整数。", "TaxResultImportDataTask_6", "sit-itc-business",
                            new Object[0]),
                    fieldName));
        }
        return val;
    }

    /**
     * Parses with pattern yyyy-MM-dd. On ParseException the message is added and the text kept.
     */
    private static Object resolveDate(Object val, String fieldName, Set<String> logs) {
        try {
            val = SitDateUtil.parseDate((String) val, "yyyy-MM-dd");
        } catch (ParseException e) {
            logs.add(MessageFormat.format(
                    ResManager.loadKDString("字段{0}，格式错误，请填写正确的日期。", "TaxResultImportDataTask_9", "sit-itc-business",
                            new Object[0]),
                    fieldName));
        }
        return val;
    }

    /**
     * Percentage is the last row's end index times 100 divided by the last row index, capped at 99
     * so only the final report shows 100. Example: 250 * 100 / 1000 = 25. failQty uses the same
     * rule as importData.
     */
    private void syncFeedbackProgress(List<ImportBillData> rowDatas, ImportLogger importLogger) {
        int lastEndIndex = rowDatas.get(rowDatas.size() - 1).getEndIndex();
        int lastRowIndex = importLogger.getLastRowIndex();
        int failQty = importLogger.getRowIndex() <= importLogger.getLastRowIndex() -
                1 ? importLogger.getTotal() - importLogger.getDelRows().size() : importLogger.getFailed();
        conf.feedbackProgress(Math.min(99, lastEndIndex * 100 / lastRowIndex), importLogger, null, failQty, importLogger.getDelRows().size(), true);
    }

    /**
     * Row index is startIndex + 1, which is the key the logger uses for this row. Every row ticks
     * the logger, but rows already holding log entries are not processed again.
     */
    private List<ImportRowInfo> getImportRowInfo(List<ImportBillData> rowDates, ImportLogger importLogger) {
        Set<Integer> errorRowIndex = importLogger.getLogCache().keySet();
        List<ImportRowInfo> rowInfos = new ArrayList<>(16);
        for (ImportBillData rowData : rowDates) {
            ImportRowInfo rowInfo = new ImportRowInfo(rowData.getStartIndex() + 1, rowData.getData());
            importLogger.tick();
            if (!errorRowIndex.contains(rowInfo.getRowIndex())) {
                rowInfos.add(rowInfo);
            }
        }
        return rowInfos;
    }

    /**
     * Reads the uploaded file again with the failed-rows handler. Exceptions are only logged, so
     * the final summary and progress still run.
     */
    private void outputFailedData() {
        // 输出明细导入失败数据
        FileService service = FileServiceFactory.getAttachmentFileService();
        try {
            String url = conf.getUrl();
            ExcelReader excelReader = new ExcelReader();
            excelReader.read(service.getInputStream(url), new TaxResultImportFailedSheetHandler(conf, service));
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    /**
     * Moves every log entry from key k to k - 1. Example: messages logged for row index 12 end up
     * under 11. An empty cache is left as it is.
     */
    private void resetErrorMsgIndex(ImportLogger importLogger) {
        Map<Integer, List<ImportLogger.ImportLog>> importLogs = importLogger.getLogCache();
        if (CollectionUtils.isEmpty(importLogs)) {
            return;
        }
        Map<Integer, List<ImportLogger.ImportLog>> tempImportLogs = new HashMap<>(16);
        for (Map.Entry<Integer, List<ImportLogger.ImportLog>> importLogEntry : importLogs.entrySet()) {
            tempImportLogs.put(importLogEntry.getKey() - 1, importLogEntry.getValue());
        }
        importLogger.setLogCache(tempImportLogs);
    }

    /**
     * Keeps records whose declare status equals the YES code. Others get the not-declared message
     * on their matched row.
     */
    private List<DynamicObject> checkPersonDeclare(List<DynamicObject> taxDataBasicList,
                                                   HashMap<Long, ImportRowInfo> map, ImportLogger importLogger) {
        List<DynamicObject> list = new ArrayList<>(taxDataBasicList.size());
        String msg = ResManager.loadKDString("人员未报送，无法导入专扣数据。", "TaxResultImportDataTask_15", "sit-itc-business",
                new Object[0]);
        for (DynamicObject dynamicObject : taxDataBasicList) {
            if (!YesOrNoEnum.YES.getCode().equals(dynamicObject.getString("declarestatus"))) {
                ImportRowInfo rowInfo = map.get(dynamicObject.getLong("id"));
                if (null != rowInfo) {
                    importLogger.logAll(rowInfo.getRowIndex(), new String[]{msg});
                }
            } else {
                list.add(dynamicObject);
            }
        }
        return list;
    }

    /**
     * Rejects records whose prepare status equals the YES code and keeps every other value.
     */
    private List<DynamicObject> checkPrepareStatus(List<DynamicObject> taxDataBasicList,
                                                   HashMap<Long, ImportRowInfo> map, ImportLogger importLogger) {
        List<DynamicObject> list = new ArrayList<>(taxDataBasicList.size());
        for (DynamicObject dynamicObject : taxDataBasicList) {
            if (YesOrNoEnum.YES.getCode().equals(dynamicObject.getString("preparestatus"))) {
                ImportRowInfo rowInfo = map.get(dynamicObject.getLong("id"));
                if (null != rowInfo) {
                    String msg = ResManager.loadKDString("数据准备完成状态为已完成，无法导入。",
                            "TaxResultImportDataTask_20", "sit-itc-business",
                            new Object[0]);
                    importLogger.logAll(rowInfo.getRowIndex(), new String[]{msg});
                }
            } else {
                list.add(dynamicObject);
            }
        }
        return list;
    }

    /**
     * Keeps only records whose source reference code equals NO_REF. Others get the
     * salary-data-already-imported message.
     */
    private List<DynamicObject> checkCalStatus(List<DynamicObject> taxDataBasicList,
                                               HashMap<Long, ImportRowInfo> map, ImportLogger importLogger) {
        List<DynamicObject> list = new ArrayList<>(taxDataBasicList.size());
        for (DynamicObject dynamicObject : taxDataBasicList) {
            if (SrcRefNumEnums.NO_REF.getCode().equals(dynamicObject.getString("srcrefnum"))) {
                list.add(dynamicObject);
            } else {
                ImportRowInfo rowInfo = map.get(dynamicObject.getLong("id"));
                if (null != rowInfo) {
                    String msg = ResManager.loadKDString("已导入算薪数据，无法导入数据。",
                            "TaxResultImportDataTask_16", "sit-itc-business",
                            new Object[0]);
                    importLogger.logAll(rowInfo.getRowIndex(), new String[]{msg});
                }
            }
        }
        return list;
    }

    /**
     * Records without an employment object are kept. With one, only taxpayer type
     * TAX_PAYER_TYPE_1010 passes, and any other type logs the non-resident message.
     */
    private List<DynamicObject> checkTaxPayerType(List<DynamicObject> taxDataBasicList,
                                                  HashMap<Long, ImportRowInfo> map, ImportLogger importLogger) {
        List<DynamicObject> list = new ArrayList<>(taxDataBasicList.size());
        for (DynamicObject dynamicObject : taxDataBasicList) {
            DynamicObject employmentDy = dynamicObject.getDynamicObject("employment");
            if (null == employmentDy) {
                list.add(dynamicObject);
            } else {
                long taxPayerTypeId = employmentDy.getLong("taxpayertype.id");
                if (TaxPayerTypeEnum.TAX_PAYER_TYPE_1010.getId() != taxPayerTypeId) {
                    ImportRowInfo rowInfo = map.get(dynamicObject.getLong("id"));
                    if (null != rowInfo) {
                        String msg = ResManager.loadKDString("纳税人类型为非居民，不允许导入专项附加扣除数据。",
                                "TaxResultImportDataTask_17", "sit-itc-business",
                                new Object[0]);
                        importLogger.logAll(rowInfo.getRowIndex(), new String[]{msg});
                    }
                } else {
                    list.add(dynamicObject);
                }
            }
        }
        return list;
    }

    /**
     * Adds a one-element array holding the row index for each record that has a matched row. The
     * list is created if the logger has none, and its size later serves as the success count.
     */
    private void setDel(List<DynamicObject> successResult, HashMap<Long, ImportRowInfo> map, ImportLogger importLogger) {
        if (CollectionUtils.isEmpty(successResult)) {
            return;
        }
        List<int[]> delRows = importLogger.getDelRows();
        if (CollectionUtils.isEmpty(delRows)) {
            List<int[]> list = new ArrayList<>(importLogger.getLastRowIndex());
            importLogger.setDelRows(list);
            delRows = list;
        }
        for (DynamicObject dynamicObject : successResult) {
            ImportRowInfo rowInfo = map.get(dynamicObject.getLong("id"));
            if (null == rowInfo) {
                continue;
            }
            int[] del = {rowInfo.getRowIndex()};
            delRows.add(del);
            importLogger.setDelRows(delRows);
        }
    }

    /**
     * 根据员工姓名、证件号码分组
     *
     * @param dys 个税档案记录
     * @return map key 姓名_证件号码  value（key:纳税单位，value 个税档案记录）
     */
    private HashMap<String, Map<Long, List<DynamicObject>>> getGroupDataByPersonNameAndPercreNumber(List<DynamicObject> dys) {
        // Builds a map from name_IDnumber to a map from tax unit id to records. When no tax unit
        // is chosen and the records are itc_taxdatabasic, only records whose tax file status
        // equals the YES code are grouped. Example: two such files for one person in different
        // units, with one stopped, leave a group with a single unit.
        HashMap<String, Map<Long, List<DynamicObject>>> map = Maps.newHashMapWithExpectedSize(dys.size());
        if (CollectionUtils.isEmpty(dys)) {
            return map;
        }
        // 根据人员姓名_证件号码_对个税档案记录进行分组
        for (DynamicObject dy : dys) {
            String str = dy.getString("taxperson.name").concat("_").concat(dy.getString("percre.number"));
            // 未选择纳税单位且dy为个税档案时，只分组算税状态为是的记录
            if (0L == this.conf.getTaxUnitId() && "itc_taxdatabasic".equals(dy.getDataEntityType().getName())) {
                // 排除算税状态为停止算税的
                if (YesOrNoEnum.YES.getCode().equals(dy.getString("taxfile.taxstatus"))) {
                    Map<Long, List<DynamicObject>> taxUnitMap = map.computeIfAbsent(str, key -> Maps.newHashMapWithExpectedSize(2));
                    List<DynamicObject> list = taxUnitMap.computeIfAbsent(dy.getLong("taxunit.id"), key -> Lists.newArrayListWithExpectedSize(2));
                    list.add(dy);
                }
                continue;
            }
            Map<Long, List<DynamicObject>> taxUnitMap = map.computeIfAbsent(str, key -> Maps.newHashMapWithExpectedSize(2));
            List<DynamicObject> list = taxUnitMap.computeIfAbsent(dy.getLong("taxunit.id"), key -> Lists.newArrayListWithExpectedSize(2));
            list.add(dy);
        }
        return map;
    }

    /**
     * 根据纳税单位过滤个税档案记录
     *
     * @param groupData 个税档案记录
     * @return 一个纳税单位对应的员工个税档案记录
     */
    private List<DynamicObject> getGroupDataByTaxUnit(Map<Long, List<DynamicObject>> groupData) {
        // 存在纳税单位，根据纳税单位从分组中获取对应的list
        if (0L != this.conf.getTaxUnitId()) {
            // With a tax unit chosen, only that unit's list is returned, and it is null when the
            // person has none there. Otherwise a single-unit group returns its list and several
            // units give an empty list.
            return groupData.get(this.conf.getTaxUnitId());
        }
        // 不存在纳税单位，如果有多个纳税单位返回空，如果只有一个直接返回
        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(1);
        if (1 == groupData.size()) {
            for (Map.Entry<Long, List<DynamicObject>> entry : groupData.entrySet()) {
                result = entry.getValue();
            }
        }
        return result;
    }

    /**
     * Lists the unit name of the first record in each non-empty unit group, joined by SPLIT_CHAR.
     */
    private String getTaxUnitSelectErrMsg(Map<Long, List<DynamicObject>> groupData) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Long, List<DynamicObject>> entry : groupData.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            if (!CollectionUtils.isEmpty(value)) {
                if (builder.length() > 0) {
                    builder.append(SPLIT_CHAR);
                }
                builder.append(value.get(0).getString("taxunit.name"));
            }
        }
        return builder.toString();
    }

    /**
     * 移除导入数据的时候列表中不包含的个税数据
     *
     * @param map             导入数据集合
     * @param taxDataBasicList 列表中的个税数据
     * @return 匹配上导入数据的个税数据
     */
    private List<DynamicObject> removeNotMatchedData(HashMap<Long, ImportRowInfo> map, List<DynamicObject> taxDataBasicList) {
        // Keeps the records whose id is a key in map, in their original order.
        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(taxDataBasicList.size());
        for (DynamicObject dynamicObject : taxDataBasicList) {
            if (map.containsKey(dynamicObject.getLong("id"))) {
                result.add(dynamicObject);
            }
        }
        return result;
    }
}
