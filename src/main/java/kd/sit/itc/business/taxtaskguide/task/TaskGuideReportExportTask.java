/*
 * Exports individual-income-tax declaration report data to Excel, producing one workbook per group
 * key of tax data ids. prepareDataItem registers each group and its row count, and
 * beforePrepareDataBatch creates the export log and loads the template, field definitions,
 * file-name values and sort order. queryData then pages through a group's ids and merges tax-item
 * values and related entity fields into one map per tax file. handleData writes each batch into
 * that group's cached WorkbookInfo and updates the exported tax data's business status.
 * afterHandleDataBatch stores one file or a zip, writes the outcome to the page cache and closes
 * the progress dialog. Errors from any step accumulate in finalResult, which later steps check
 * before doing more work.
 */
package kd.sit.itc.business.taxtaskguide.task;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.export.AbstractExportTask;
import kd.sit.itc.business.taxfile.exportDTO.TaxReportExportDTO;
import kd.sit.itc.business.taxfile.imports.TaxExportHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

import org.apache.curator.shaded.com.google.common.collect.Lists;
import org.apache.poi.ss.usermodel.Workbook;
import org.elasticsearch.common.Strings;

/**
 * 执行步骤的导出申报表任务
 */
public class TaskGuideReportExportTask extends AbstractTaxPersonDeclareAndReportExport {

    private static final Log LOGGER = LogFactory.getLog(TaskGuideReportExportTask.class);

    /**
     * 表单视图
     */
    private IFormView view;

    /**
     * Form plugin that receives the "afterExportingTaxReport" close callback when the progress
     * dialog closes.
     */
    private AbstractFormPlugin plugin;

    /**
     * Page cache of the view: templateId is read from it, and url, export_result and opkey are
     * written to it when the export closes.
     */
    private IPageCache pageCache;

    /**
     * 执行步骤的申报表任务
     */
    private TaxTaskEntity taxTaskEntity;

    /**
     * Its tab value selects the tax category for the file name; it is also passed to the helpers
     * that filter tax data and set its export status.
     */
    private TaxTaskGuideStepCaseInfo stepCaseInfo;

    /**
     * 导出文件名函数用到的参数
     */
    private Map<String, Object> nameMap;

    /**
     * 分页大小
     */
    private int pageSize = 500;

    /**
     * 导出模板
     */
    private DynamicObject exportTemplate;

    /**
     * 查询实体
     */
    private QueryEntityType queryEntityType;

    /**
     * 导出的excel字段
     */
    private Map<String, Object> exportFieldsMap;

    /**
     * 报表导出DTO
     */
    private TaxReportExportDTO taxReportExportDTO;

    /**
     * 排序字段
     */
    private String orderBy;

    /**
     * 参数:申报数据分组
     */
    private Map<String, List<Long>> declaredTaxUnitDataMap = new HashMap<>(16);

    /**
     * Id returned by ExportLogHelper.create, passed back to AbstractExportTask.logAll at close to
     * record the final outcome.
     */
    private Object exportLogId;

    /**
     * Sum of the sizes of all id lists, set in prepareDataItem; the export log is created with the
     * value total holds at that moment, so prepareDataItem should run before
     * beforePrepareDataBatch.
     */
    private int total;

    /**
     * 按数据项缓存已创建的WorkbookInfo
     */
    private Map<String, WorkbookInfo> workbookInfoMap = new ConcurrentHashMap<>(16);

    /**
     * Only stores its arguments and takes the view's page cache; no data is read until
     * beforePrepareDataBatch.
     */
    public TaskGuideReportExportTask(IFormView view, TaxTaskEntity taxTaskEntity,
                                     TaxTaskGuideStepCaseInfo stepCaseInfo,
                                     AbstractFormPlugin plugin) {
        this.view = view;
        this.plugin = plugin;
        this.taxTaskEntity = taxTaskEntity;
        this.stepCaseInfo = stepCaseInfo;
        pageCache = view.getPageCache();
    }

    /**
     * Creates the export log, then loads all export settings; on any exception the message goes
     * into finalResult and the progress is closed at once, yet success is still returned, so
     * callers see the failure only through finalResult, which queryData checks.
     */
    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        try {
            Stopwatch stopwatch = Stopwatch.createStarted();
            LOGGER.info("1---thread is [{}], task number is [{}], begin beforePrepareDataBatch",
                Thread.currentThread().getName(),taxTaskEntity.getNumber());
            initCustomParams();
            LOGGER.info("2---thread is [{}], task number is [{}], after initCustomParams, time is [{}]",
                Thread.currentThread().getName(),taxTaskEntity.getNumber(),stopwatch.elapsed().toMillis());
            initExportInfo();
            LOGGER.info("3---thread is [{}], task number is [{}], after initExportInfo, time is [{}]",
                Thread.currentThread().getName(),taxTaskEntity.getNumber(),stopwatch.elapsed().toMillis());
            stopwatch.stop();
        } catch (Exception e) {
            LOGGER.error("Error occurs when beforePrepareDataBatch data", e);
            setErrorMsg(e.getMessage());
            // Ends the run early with status -2; closeParams builds the same parameters for every
            // status.
            afterHandleDataBatch(-2);
        }
        return BaseResult.success(null);
    }

    /**
     * Marks the shared result failed and joins messages, e.g. existing "A" plus new "B" gives "A ;
     * B"; an empty old message is simply replaced.
     */
    private void setErrorMsg(String message) {
        finalResult.setSuccess(false);
        String oldMessage = finalResult.getMessage();
        if (StringUtils.isEmpty(oldMessage)) {
            finalResult.setMessage(message);
        } else {
            finalResult.setMessage(oldMessage + " ; " + message);
        }
    }

    /**
     * The order matters: fields come from the template, the DTO needs both the fields and the
     * query entity type, and building the DTO removes the "baseExportFileds" entry from
     * exportFieldsMap.
     */
    private void initExportInfo() {
        exportTemplate = getExportTemplate();
        exportFieldsMap = parseExportFields(exportTemplate);
        queryEntityType = getQueryEntityType();
        taxReportExportDTO = getTaxReportExportDTO(queryEntityType, exportFieldsMap);
        nameMap = getFileNameParaMap(taxTaskEntity, stepCaseInfo);
        // The sort string is taken from the list view's data provider settings kept in the page
        // cache.
        orderBy = TaxTaskGuideViewHelper.fetchListDataProviderOrderBy(view.getPageCache());
        // 未指定排序时使用默认排序，否则补充按id排序
        if (StringUtils.isEmpty(orderBy) || "id".equals(orderBy)) {
            // Example: an empty sort or plain "id" becomes "taxfile.taxunit.id asc, id desc";
            // "number asc" becomes "number asc, id desc"; "number asc,id asc" is kept as is.
            orderBy = "taxfile.taxunit.id asc, id desc";
        } else {
            if (!orderBy.contains(",id") && !orderBy.contains(", id")) {
                orderBy = orderBy + ", id desc";
            }
        }
    }

    /**
     * Reads the task's period dates and category entries once; taxcategoryname is put only when an
     * entry's category id equals the step's tab value, so with no match the key is absent.
     */
    private Map<String, Object> getFileNameParaMap(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
        QFilter qFilter = new QFilter("id", "=", taxTaskEntity.getId());
        DynamicObject dy = helper.queryOne("id,taxstartdate,taxenddate,taxtaskcatgentry.taxcategory",
            new QFilter[]{qFilter});
        Map<String, Object> map = new HashMap<>();

        Date taxStartDate = dy.getDate("taxstartdate");
        map.put("taxstartdate", taxStartDate);
        Date taxEndDate = dy.getDate("taxenddate");
        map.put("taxenddate", taxEndDate);
        Long taxCategoryId = stepCaseInfo.getTabValue();
        DynamicObjectCollection taxtaskCatgEntry = dy.getDynamicObjectCollection("taxtaskcatgentry");
        for (DynamicObject dynamicObject : taxtaskCatgEntry) {
            if (taxCategoryId == dynamicObject.getLong("taxcategory.id")){
                map.put("taxcategoryname",dynamicObject.getString("taxcategory.name"));
            }
        }
        return map;
    }

    /**
     * Builds the DTO: plain fields are resolved to their property definition by walking the dotted
     * path, and tax items get a FieldProp built from the item, all kept in template order.
     */
    private TaxReportExportDTO getTaxReportExportDTO(QueryEntityType queryEntityType, Map<String, Object> exportFields) {
        Map<String, IDataEntityProperty> allFiledProperty = queryEntityType.getAllFields();
        TaxReportExportDTO taxReportExportDTO = new TaxReportExportDTO();
        List<DynamicObject> taxItemDys = new ArrayList<>();

        // Comma-separated plain field keys with a trailing comma; removed so the loop below sees
        // only fields and tax items.
        String baseExportFileds = (String)exportFields.remove("baseExportFileds");
        taxReportExportDTO.setExportNotTaxItemFileds(baseExportFileds);
        // key是导出字段名称或指标ID，value是对应的属性定义
        Map<String, DynamicProperty> dynamicPropertyMap = new LinkedHashMap<>();
        // These three locals are declared outside the loop and not reset per entry, so a value
        // found for one entry stays set for the next.
        Object property = null;
        BasedataEntityType basedataEntityType = null;
        DynamicProperty dynamicProperty = null;
        String[] fieldCodes;
        for (Map.Entry<String, Object> entry : exportFields.entrySet()) {
            //key是字段名或指标ID，value为空或指标对象
            if (entry.getValue() == null) {// 普通字段
                // Example "taxfile.taxunit.name": "taxfile" is looked up in the query entity's
                // fields; while a segment is a BasedataProp, the next one is looked up in its base
                // data type; the first other DynamicProperty ends the walk.
                fieldCodes = entry.getKey().split("\\.");
                for (int i = 0; i < fieldCodes.length; i++) {
                    String field = fieldCodes[i];
                    if (i == 0) {
                        property = allFiledProperty.get(field);
                    } else if (basedataEntityType != null) {
                        property = basedataEntityType.getProperty(field);
                    }
                    if (property instanceof BasedataProp) {
                        basedataEntityType = (BasedataEntityType)((BasedataProp)property).getComplexType();
                    } else if (property instanceof DynamicProperty) {
                        dynamicProperty = (DynamicProperty)property;
                        break;
                    }
                }
                dynamicPropertyMap.put(entry.getKey(), dynamicProperty);
            } else {
                // A tax item is keyed by its id string, the same key the merge loop in queryData
                // uses for its converted value.
                DynamicObject taxItemDy = (DynamicObject)entry.getValue();
                FieldProp fieldProp = TaxExportHelper.createFieldProp(taxItemDy);
                dynamicPropertyMap.put(taxItemDy.getString("id"), fieldProp);
                taxItemDys.add(taxItemDy);
            }
        }
        taxReportExportDTO.setDynamicPropertyMap(dynamicPropertyMap);
        taxReportExportDTO.setTaxItemDyLists(taxItemDys);
        return taxReportExportDTO;
    }

    /**
     * 通过个税申报表查询的实体的全属性实体
     */
    private QueryEntityType getQueryEntityType() {
        // Also stores the result in the field; a missing query configuration raises a business
        // exception naming the entity.
        queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType("itc_taxfiledeclarequery");
        if (queryEntityType == null) {
            String msg = String.format(Locale.ROOT, ResManager.loadKDString("查询配置已被删除：%s", "TaskGuideReportExportTask_0",
                "sit-itc-business", new Object[0]), "itc_taxfiledeclarequery");
            throw new KDBizException(msg);
        }
        return queryEntityType;
    }

    /**
     * 获取导出字段：有指标直接添加指标，无指标保存字段
     */
    private Map<String, Object> parseExportFields(DynamicObject exportTemplate) {
        // Reads template rows in the "index" order used by the query; only rows flagged isexport
        // count. A non-empty fieldkey is a plain field mapped to null, otherwise the row's tax
        // item is stored under its id.
        DynamicObjectCollection entryEntity = exportTemplate.getDynamicObjectCollection("entryentity");
        StringBuilder fieldKeys = new StringBuilder();
        Map<String, Object> exportFieldsMap = new LinkedHashMap<>();
        for (DynamicObject entity : entryEntity) {
            if ((entity.getBoolean("isexport"))) {
                //普通字段
                if (!(entity.get("fieldkey")).equals("")) {
                    // Each key gets a trailing comma, e.g. "name,taxfile.number,", which lets
                    // queryData append "taxfile.id" directly.
                    fieldKeys.append(entity.get("fieldkey")).append(',');
                    exportFieldsMap.put(entity.getString("fieldkey"), null);
                } else {//指标
                    DynamicObject taxitem = (DynamicObject)entity.get("taxitem");
                    exportFieldsMap.put(taxitem.getString("id"), taxitem);
                }
            }
        }
        // Carried in the same map under a reserved key and taken out again by
        // getTaxReportExportDTO.
        exportFieldsMap.put("baseExportFileds", fieldKeys.toString());
        return exportFieldsMap;
    }

    /**
     * 获得导出模板实体信息
     *
     * @return DynamicObject
     */
    private DynamicObject getExportTemplate() {
        // A missing cached id becomes 0, and when no template is found the business exception
        // names the id that was looked up.
        Long templateId = getTemplateId();
        exportTemplate = queryExportTemplate(templateId);
        if (exportTemplate == null) {
            String msg = String.format(Locale.ROOT, ResManager.loadKDString("导出模板已被删除：%s", "TaskGuideReportExportTask_1",
                "sit-itc-business", new Object[0]), templateId);
            throw new KDBizException(msg);
        }
        return exportTemplate;
    }

    private DynamicObject queryExportTemplate(Long templateId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxtemplate");
        String selectFileds = "fieldkey,isexport,exportfield,ismustinput,asteriskposition,index,taxitem," +
            "taxitem.currency,taxitem.dataprecision,taxitem.datatype";
        QFilter qFilter = new QFilter("id", "=", templateId);
        // The third argument sorts the template's entry rows by "index", which fixes the column
        // order of the export.
        DynamicObject templateObject = serviceHelper.queryOne(selectFileds, new QFilter[]{qFilter}, "index");
        return templateObject;
    }

    /**
     * 获取导出模板ID
     *
     * @return Long
     */
    public Long getTemplateId() {
        // An absent cache entry gives 0; a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        String templateId = pageCache.get("templateId");
        return templateId == null ? 0L : Long.parseLong(templateId);
    }

    /**
     * 创建导出日志
     */
    private void initCustomParams() {
        // The log cache key combines the localized entity name with the current time's string
        // form, and total is passed as the expected row count.
        String entityName = ResManager.loadKDString("个税申报表", "TaskGuideReportExportTask_2",
            "sit-itc-business", new Object[0]);
        exportLogId = ExportLogHelper.create(AbstractExportTask.getCacheKey(entityName, (new Date()).toString()),
            entityName, total, "3");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List<Map<String, Object>> queryData(String key, int pageIndex, int pageSize) {
        // Once an earlier step has failed, null is returned so no more data is fetched.
        if(! finalResult.isSuccess()) {
            return null;
        }

        Stopwatch stopwatch = Stopwatch.createStarted();
        LOGGER.info("1---thread is [{}], task number is [{}], begin queryData",
            Thread.currentThread().getName(),taxTaskEntity.getNumber());
        List<Map<String, Object>> dataList = new ArrayList<>(pageSize);
        List<Long> pageIds = new ArrayList<>(10);
        DataSet rows = null;
        DataSet rowsCopy = null;
        DataSet dataSet = null;
        try{
            List<Long> taxDataIds = declaredTaxUnitDataMap.get(key);
            int listSize = taxDataIds.size();
            // Example: pageSize 500, pageIndex 2 and 1200 ids give start 1000, end min(1500, 1200)
            // = 1200, so this page holds 200 ids.
            int start = pageSize * pageIndex;
            int end = pageSize * (pageIndex + 1);
            end = Math.min(end, listSize);
            pageIds = taxDataIds.subList(start, end);
            QFilter taxDataFilter = new QFilter("id","in",pageIds);
            StringBuilder queryProperties = new StringBuilder(
                "id,entryentity.taxitem.id,entryentity.taxitem.datatype.id,entryentity.calvalue,taxfile.id");

            // 排序字段不在查询字段中时，补充到查询字段
            if (!Strings.isNullOrEmpty(orderBy)) {
                // Example: for "taxfile.taxunit.id asc, id desc" the field "taxfile.taxunit.id" is
                // added to the selection, while "id" is already selected.
                Set<String> split = new HashSet<>(Arrays.asList(queryProperties.toString().split(",")));
                String[] orderFields = orderBy.split(",");
                for (String orderField : orderFields) {
                    String[] fieldOrder = orderField.trim().split(" ");
                    String field = fieldOrder[0].trim();
                    if (!split.contains(field)) {
                        queryProperties.append(',').append(field);
                    }
                }
            }

            // Selecting entry fields yields one row per entry line of each tax data record,
            // ordered by orderBy.
            rows = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "itc_taxdata",
                queryProperties.toString(),
                new QFilter[]{taxDataFilter},
                orderBy
            );

            LOGGER.info("2---thread is [{}], task number is [{}], after " +
                    "BusinessDataServiceHelper.load, time is [{}]",
                Thread.currentThread().getName(),taxTaskEntity.getNumber(),stopwatch.elapsed().toMillis());
            LOGGER.info("query properties is {}",queryProperties);
            LOGGER.info("pageIds in taxDataFilters is {}", pageIds.toString());

            // 收集个税档案ID
            rowsCopy = rows.copy();
            Set<Long> taxFileIds = Sets.newHashSetWithExpectedSize(pageSize);
            for (Row row : rowsCopy) {
                Long taxFileId = row.getLong("taxfile.id");
                taxFileIds.add(taxFileId);
            }
            rowsCopy.close();// 通过前面的复制，这里提前关闭，释放资源
            QFilter taxFileFilter = new QFilter("taxfile.id", "in", taxFileIds);

            LOGGER.info("3---thread is [{}], task number is [{}], before queryEntityType.getQueryDataSet, " +
                    "time is [{}]",Thread.currentThread().getName(),taxTaskEntity.getNumber(),stopwatch.elapsed().toMillis());
            LOGGER.info("3.1---thread is [{}], task number is [{}], taxFileIds is[{}]",Thread.currentThread().getName(),
                taxTaskEntity.getNumber(),taxFileIds.toString());

            // The trailing comma of the base field list makes this a valid list ending with
            // "taxfile.id".
            String oldQueryStr = taxReportExportDTO.getExportNotTaxItemFileds() + "taxfile.id";

            // 不同的实体分组，存储相应的导出字段
            Map<String, List<String>> queryStrMap = Maps.newHashMapWithExpectedSize(7);
            // 存储taxdatabasic实体的所有字段，用于后面的提前筛选
            queryStrMap.put("taxdatabasic", Lists.newArrayListWithCapacity(50));
            // Field names are grouped by the entity they belong to, with a mapping back to the
            // template's names so results can be keyed by the export field name.
            String[] oldFieldNames = oldQueryStr.split(",");
            // 保存新名称（实体.字段.字段）和老名称（字段.字段）对应关系，用于后续根据实体获取值的时候，
            // 整理导出名称为键
            Map<String, Map<String, String>> newFieldNameToOldNameMap = Maps.newHashMapWithExpectedSize(oldFieldNames.length);
            // 初始化变量
            initQueryStrMapAndNewFieldNameToOldNameMap(queryStrMap, newFieldNameToOldNameMap, oldFieldNames);

            // 获取taxDataBasic的查询结果，提前进行筛选和过滤
            QFilter taxTaskQFilter = new QFilter("taxtask.id", "=", taxTaskEntity.getId());
            // 排除状态为D、E的数据
            QFilter statusQFilter = new QFilter("status", "not in", Arrays.asList("D", "E"));
            // Basic data is limited to this page's tax files within the current task, excluding
            // status D and E.
            QFilter[] qFilters = new QFilter[]{taxFileFilter, taxTaskQFilter, statusQFilter};
            dataSet = queryTaxDataBasicData(queryStrMap, qFilters, null);

            LOGGER.info("4---thread is [{}], task number is [{}], after queryTaxDataBasic, time is [{}]",
                Thread.currentThread().getName(),taxTaskEntity.getNumber(),stopwatch.elapsed().toMillis());
            LOGGER.info("4.1---thread is [{}], task number is [{}], taxtask.id is[{}]",
                Thread.currentThread().getName(),taxTaskEntity.getNumber(),taxTaskEntity.getId());


            // 用于保存实体的查询id集合
            Map<String, List<Long>> entityQueryIdMap = Maps.newHashMapWithExpectedSize(queryStrMap.size());
            // 用于保存实体的查询id与关联id的对应关系
            Map<String, Map<Long, Long>> idsRelateMap = Maps.newHashMapWithExpectedSize(queryStrMap.size());
            // 初始化两个变量
            initEntityQueryIdMapAndIdsRelateMap(queryStrMap, entityQueryIdMap, idsRelateMap, pageSize);
            // 档案id对应的数据信息，用于后面组装数据
            Map<Long, Object> taxFileIdToDataMap = Maps.newLinkedHashMapWithExpectedSize(pageSize);
            Map<String, DynamicProperty> dynamicPropertyMap = taxReportExportDTO.getDynamicPropertyMap();

            List<String> taxDataBasicFieldList = queryStrMap.get("taxdatabasic");
            initEntityQueryIdMapAndIdsRelateMapAndTaxFileIdToDataMap(dataSet, taxDataBasicFieldList,
                entityQueryIdMap, idsRelateMap, dynamicPropertyMap, taxFileIdToDataMap);

            LOGGER.info("4.1---thread is [{}], task number is [{}], taxFileIdToDataMap is[{}]",
                Thread.currentThread().getName(),taxTaskEntity.getNumber(),taxFileIdToDataMap.toString());

            LOGGER.info("5---thread is [{}], task number is [{}], before completableFutureQuery, time is [{}]",
                Thread.currentThread().getName(),taxTaskEntity.getNumber(),stopwatch.elapsed().toMillis());
            // Related entities are queried concurrently; join waits for every future so
            // taxFileIdToDataMap is complete before merging.
            CompletableFuture<?>[] completableFutures = queryEntitiesData(entityQueryIdMap, queryStrMap, idsRelateMap,
                newFieldNameToOldNameMap, dynamicPropertyMap, taxFileIdToDataMap);
            CompletableFuture.allOf(completableFutures).join();

            LOGGER.info("6---thread is [{}], task number is [{}], after completableFutureQuery, time is [{}]",
                Thread.currentThread().getName(),taxTaskEntity.getNumber(),stopwatch.elapsed().toMillis());
            // 只导出模板中配置的指标，所以这里要筛选
            List<Long> taxitemIds = taxReportExportDTO.getTaxItemDyLists().stream()
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());
            // 保存中间结果
            Map<Long, Object> tempMap = Maps.newLinkedHashMapWithExpectedSize(16);
            // For each entry row, the tax file's map is taken from tempMap, or from
            // taxFileIdToDataMap on first sight, so all rows of one file update the same map.
            for (Row row : rows) {
                Map<String, Object> dataMap = null;
                Object dataMapFromTempMap = tempMap.get(row.getLong("taxfile.id"));
                if (Objects.isNull(dataMapFromTempMap)) {
                    dataMap = (Map<String, Object>) taxFileIdToDataMap.get(row.getLong("taxfile.id"));
                } else {
                    dataMap = (Map<String, Object>) dataMapFromTempMap;
                }
                long taxitemId = row.getLong("entryentity.taxitem.id");
                if (taxitemIds.contains(taxitemId)) {
                    Long dataTypeId = row.getLong("entryentity.taxitem.datatype.id");
                    SitDataTypeEnum dataType = SitDataTypeEnum.getEnumById(dataTypeId);
                    // The raw calculated value is converted by its item's data type; null
                    // conversions are skipped, leaving no key for that item.
                    if (null != dataType.convert(row.get("entryentity.calvalue"))) {
                        dataMap.put(row.getString("entryentity.taxitem.id"), dataType.convert(row.get("entryentity" +
                            ".calvalue")));
                    }
                }
                // Holds the tax data id, so the last row read for a file decides it; handleData
                // later uses it to update business status.
                dataMap.put("id", row.getLong("id"));
                tempMap.put(row.getLong("taxfile.id"), dataMap);
            }

            // Yields one map per tax file in the order files first appeared in the sorted rows.
            tempMap.values().forEach(v -> {
                Map<String, Object> value = (Map<String, Object>) v;
                dataList.add(value);
            });

            LOGGER.info("7---thread is [{}], task number is [{}], after assemble data, time is [{}]",
                Thread.currentThread().getName(),taxTaskEntity.getNumber(),stopwatch.elapsed().toMillis());
            stopwatch.stop();
        }catch(Exception e){
            LOGGER.error("Error occurs when queryData data, error info: ", e);
            LOGGER.error("Error occurs when queryData data, error message: ", e.getMessage());
            setErrorMsg(e.getMessage());
            if (! CollectionUtils.isEmpty(pageIds)) {
                StringBuilder ids = new StringBuilder("Error occurs when queryData data, error ids: ");
                pageIds.forEach(obj -> ids.append(obj).append(','));
                LOGGER.warn(ids.toString());
            }
        } finally {
            // All DataSets are closed here whether or not the query succeeded.
            if(rows != null) {
                rows.close();
            }
            if (rowsCopy != null) {
                rowsCopy.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return dataList;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        BatchResult result = new BatchResult<>(true, null);
        List<Map<String, Object>> dataList = dataBatch.getDataList();
        if (CollectionUtils.isEmpty(dataList)) {
            return result;
        }
        try {
            Stopwatch stopwatch = Stopwatch.createStarted();
            LOGGER.info("1---thread is [{}], task number is [{}], begin handleData",
                Thread.currentThread().getName(),taxTaskEntity.getNumber());
            String dataKey = dataBatch.getDataKey();
            WorkbookInfo workbookInfo = getWorkbookInfo(dataKey);
            ExportResult exportResult = new ExportResult(dataList.size());
            ExcelHelper.writeData(workbookInfo, dataBatch, exportResult);
            String message = exportResult.generateMessage(255);
            LOGGER.info("2---thread is [{}], task number is [{}], finish handleData, time is [{}]",
                Thread.currentThread().getName(),taxTaskEntity.getNumber(),stopwatch.elapsed().toMillis());
            stopwatch.stop();
            if (! StringUtils.isEmpty(message)) {
                throw new KDBizException(message);
            }
            setTaxDataBizStatus2Export(dataList);
        } catch (Exception e) {
            LOGGER.error("Error occurs when handleData data", e);
            String message = e.getMessage();
            // On failure every row of the batch is reported failed, with its number, person name
            // and the error text joined as the reason.
            dataList.forEach(obj -> result.addFailItem(obj, String.valueOf(obj.get("number")) + obj.get("person.name") + message));
            return result;
        }
        return result.addSuccessResult(dataList);
    }

    /**
     * 根据dataList的数据，获取所有的taxdataId，根据taxdataId修改个税数据集的业务状态
     */
    private void setTaxDataBizStatus2Export(List<Map<String, Object>> dataList) {
        Object[] taxDataIds = dataList.stream().map(obj -> obj.get("id")).toArray();
        List<QFilter> qFilters = new ArrayList<>(10);
        TaxTaskGuideServiceHelper.packageFiltersForData(qFilters, taxTaskEntity, stepCaseInfo, taxDataIds);
        List<DynamicObject> taxDataDys = TaxTaskGuideServiceHelper.loadTaxData(qFilters);
        BatchResult<DynamicObject> result = new BatchResult<>(true, taxDataDys);
        TaxTaskGuideServiceHelper.doSetTaxDataBizStatus2Export(taxTaskEntity, stepCaseInfo, result);
    }

    /**
     * 获取 WorkbookInfo 实例，由于是并发调用，按数据项加锁创建
     */
    private WorkbookInfo getWorkbookInfo(String dataKey) {
        DataItem<Map<String, Object>> dataItem = dataItemMap.get(dataKey);
        WorkbookInfo workbookInfo;
        synchronized (dataItem) {
            workbookInfo = workbookInfoMap.get(dataKey);
            if (workbookInfo == null) {
                Map<String, Object> param = new HashMap<>(16);
                param.put("name", dataKey);
                param.put("template", exportTemplate);
                param.put("DTO", taxReportExportDTO);
                param.put("nameMap", nameMap);
                // The generator receives the group name, template, DTO and file-name values
                // through this parameter map.
                workbookInfo = WorkbookInfoGenerator.generateWith("sitTaxReportExport", param);
                workbookInfoMap.put(dataKey, workbookInfo);
            }
        }
        return workbookInfo;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        // 存储导出文件
        String url = "";
        try{
            if (finalResult.isSuccess() && ! CollectionUtils.isEmpty(workbookInfoMap)) {
                url = storeData();
            }
        }catch (Exception e){
            LOGGER.error("Error occurs when afterHandleDataBatch data" , e.getMessage());
            setErrorMsg(e.getMessage());
        }finally {
            // 记录批量处理数据
            LOGGER.info(" Export end：totalSize = {} , dealNum = {} ; ", total , dealNum());
            LOGGER.info(" report export task url = {}" , url);
            // 关闭正在处理流程
            closeProcess(url, status);
        }
        return BaseResult.success(null);
    }

    /**
     * Page cache values are saved before the progress handler closes so the close callback can
     * read the url and the serialized result; the export log is updated last.
     */
    private void closeProcess(String url, int status) {
        // 存储前端数据
        pageCache.put("url", url);
        pageCache.put("export_result", SerializationUtils.serializeToBase64(transferResult(finalResult)));
        pageCache.put("opkey", "reportexport");
        pageCache.saveChanges();
        processHandler.close(closeParams(status));
        // 记录最后导出结果
        AbstractExportTask.logAll(exportLogId, url, finalResult.getMessage(), (int)dealNum());

    }

    /**
     * Workbooks that were never created are skipped; exactly one gives a single file under its
     * full name, while zero or several go into a zip.
     */
    private String storeData() {
        String url = "";
        Map<String, Workbook> wbMap = Maps.newHashMapWithExpectedSize(workbookInfoMap.size());
        for (Map.Entry<String, WorkbookInfo> entry : workbookInfoMap.entrySet()) {
            WorkbookInfo workbookInfo = entry.getValue();
            Workbook workbook = workbookInfo.getWorkbook();
            if (workbook != null) {
                wbMap.put(workbookInfo.fullName(), workbook);
            }
        }

        if (wbMap.size() == 1) {
            for (Map.Entry<String, Workbook> entry: wbMap.entrySet()) {
                url = ExcelHelper.storeFile(entry.getValue(), entry.getKey());
            }
        } else {
            url = ExcelHelper.storeZipFile(wbMap, getZipName(nameMap));
        }

        return url;
    }

    /**
     * Builds "<category>_yyyyMMdd-yyyyMMdd.zip" from the task period, converting both dates in the
     * system time zone; an absent category name prints as "null".
     */
    private String getZipName(Map<String, Object> nameMap) {
        Date taxStartDate = (Date) nameMap.get("taxstartdate");
        Date taxEndDate = (Date) nameMap.get("taxenddate");
        String taxcategoryName = (String) nameMap.get("taxcategoryname");
        LocalDate taxStartDate1 = taxStartDate.toInstant().atZone(KDDateUtils.getSysTimeZone().toZoneId()).toLocalDate();
        LocalDate taxEndDate1 = taxEndDate.toInstant().atZone(KDDateUtils.getSysTimeZone().toZoneId()).toLocalDate();
        String taxStartDate2 = String.format(Locale.ROOT, "%04d", taxStartDate1.getYear()) +
                String.format(Locale.ROOT, "%02d", taxStartDate1.getMonthValue()) +
                String.format(Locale.ROOT, "%02d", taxStartDate1.getDayOfMonth());
        String taxEndDate2 = String.format(Locale.ROOT, "%04d", taxEndDate1.getYear()) +
                String.format(Locale.ROOT, "%02d", taxEndDate1.getMonthValue()) +
                String.format(Locale.ROOT, "%02d", taxEndDate1.getDayOfMonth());
        String fileName = String.format("%s_%s-%s.zip",taxcategoryName,taxStartDate2,taxEndDate2);

        return fileName;
    }

    /**
     * 打开导出数据的流程Handler
     * @return processHandler
     */
    @Override
    protected ProcessHandler openProcessHandler() {
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);

        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        // 注入监听方法
        cond.put("callback", "parentProcess");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title",ResManager.loadKDString("正在导出个税申报表，完成后将自动下载", "TaskGuideReportExportTask_3",
                "sit-itc-business", new Object[0]));

        cond.put("closeCallBack", new CloseCallBack(plugin, "afterExportingTaxReport"));

        processHandler.open(view, ResManager.loadKDString("导出进度","TaskGuideReportExportTask_4",
                "sit-itc-business", new Object[0]),cond);
        return processHandler;
    }

    /**
     * 定义方法入参：结束进度条事务的参数
     */
    @Override
    protected Map<String, Object> closeParams(int status) {
        Map<String, Object> result = new HashMap<>(2);
        //processCallbackOp-自定义一个参数，代表进度条关闭完毕后让函数接着运行进度回调方法afterProcessClose
        result.put("processCallbackOp", "afterProcessClose");
        return result;
    }

    /**
     * Replaces the group map, computes total, and registers each group key with its id count and
     * the 500-row page size, so queryData's pages line up with these counts.
     */
    public void prepareDataItem(Map<String, List<Long>> taxUnitDataMap) {
        declaredTaxUnitDataMap = taxUnitDataMap;
        total = count(declaredTaxUnitDataMap);
        for(Map.Entry<String, List<Long>> entry : declaredTaxUnitDataMap.entrySet()){
            List<Long> taxDataIds = entry.getValue();
            addData(entry.getKey(), taxDataIds.size(), pageSize, 1);
        }
    }

    /**
     * Adds the id-list sizes of all groups; an empty map gives 0.
     */
    private int count(Map<String, List<Long>> declaredTaxUnitDataMap) {
        int total = 0;
        for (Map.Entry<String, List<Long>> entry: declaredTaxUnitDataMap.entrySet()) {
            total += entry.getValue().size();
        }
        return total;
    }
}
