/*
 * Builds Excel import templates and export data for tax file query entities. getTemplateInfo walks
 * a query entity's main entity, its joined entities, the join conditions and the select fields to
 * produce ImportEntity and ImportField descriptions. getImportTemplate passes those descriptions
 * into a workbook layout, writes the workbook to the file service and returns its URL. For export,
 * getDynamicPropertyMap resolves each dotted field to its leaf property, and getData pages through
 * the query DataSet, with parseValue formatting each value by property type. Two static maps,
 * language labels and decimal scales, are filled once at class load and only read afterwards.
 */
package kd.sit.itc.business.taxfile.imports;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.ListOperationColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.imports.entity.ImportEntity;
import kd.sit.itc.business.taxfile.imports.entity.ImportField;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Every member is static, so callers share the lookup maps below and no other state.
 */
public class TaxExportHelper {

    protected final static Log logger = LogFactory.getLog(TaxExportHelper.class);

    private static final String IMPORT_NUMBER_FORMAT = "IMPORT_%s_%s";

    /**
     * Full aliases, entity prefix included, of base data name columns that become drop-downs.
     * getImportField checks this set only when the second-to-last segment is base data.
     * dealDropDownBaseData then fills the list from that base data's enabled records.
     */
    private static final Set<String> dropDownFields = Sets.newHashSet("itc_taxfile.depcytype.name",
            "itc_employment.taxpayertype.name", "itc_employment.emptype.name", "itc_investor.duty.name",
            "itc_overseasperson.taxreason.name", "itc_overseasperson.otheridtype.name");

    /**
     * Maps a locale tag, in the form Lang.get().toString() yields, to the label appended to
     * multilingual column names. Only these three tags have an entry.
     */
    private static final Map<String, String> langMap = new HashMap<>(3);

    /**
     * Maps a precision record id, read by createFieldProp from dataprecision.id, to a decimal
     * scale. Keys step by 10 from 1010 to 1110 and values step by one from 0 to 10, so 1030 gives
     * scale 2.
     */
    private static Map<Long, Integer> dataprecisionMap = new HashMap<>(16);

    static {
        // Labels are resolved once, when the class loads, and every later call reuses these
        // strings.
        langMap.put("zh_CN", ResManager.loadKDString("简体中文", "TaxExportHelper_0", "sit-itc-business", new Object[0]));
        langMap.put("en_US", ResManager.loadKDString("English", "TaxExportHelper_1", "sit-itc-business", new Object[0]));
        langMap.put("zh_TW", ResManager.loadKDString("繁体中文", "TaxExportHelper_2", "sit-itc-business", new Object[0]));
        dataprecisionMap.put(1010l,0);
        dataprecisionMap.put(1020l,1);
        dataprecisionMap.put(1030l,2);
        dataprecisionMap.put(1040l,3);
        dataprecisionMap.put(1050l,4);
        dataprecisionMap.put(1060l,5);
        dataprecisionMap.put(1070l,6);
        dataprecisionMap.put(1080l,7);
        dataprecisionMap.put(1090l,8);
        dataprecisionMap.put(1100l,9);
        dataprecisionMap.put(1110l,10);
    }

    /**
     * Returns an empty string for an empty query id. Otherwise it builds the column layout with
     * isExport false, so mandatory flags and multilingual locale suffixes are applied. It then
     * writes a workbook that has headers but an empty data list.
     */
    public static String getImportTemplate(String queryId) {

        String downUrl = "";
        if (StringUtils.isEmpty(queryId)) {
            return downUrl;
        }

        List<ImportEntity> importEntities = getTemplateInfo(queryId, false);

        Map<String, Object> param = new HashMap<>(16);
        param.put("template", importEntities);
        // The layout named sitTaxFileExport receives the entity list under the key template.
        WorkbookInfo workbookInfo = WorkbookInfoGenerator.generateWith("sitTaxFileExport", param);

        // 生成excel
        Workbook wb = null;
        // The workbook is closed in finally whether writing succeeded or not. A close failure is
        // only logged, so it does not replace the returned URL or an exception thrown earlier.
        try {
            // 填充自定义单元格属性
            wb = ExcelHelper.writeData(workbookInfo, Lists.newArrayList(), new ExportResult(0));
            // 写入文件服务器
            downUrl = ExcelHelper.writeFile(wb, getFileName());
        } finally {
            if (null != wb) {
                try {
                    wb.close();
                } catch (IOException e) {
                    logger.error(" TaxExportHelper getImportTemplate close wb error:", e);
                }
            }
        }
        return  downUrl;
    }

    /**
     * Returns null for an empty id, and an empty list when the id has no metadata. The main entity
     * comes first, followed by each joined entity in join order. Any entity that ends with no
     * selected field is dropped before return, so joins that contribute no columns never appear.
     */
    public static List<ImportEntity> getTemplateInfo(String queryId, boolean isExport){

        if (StringUtils.isEmpty(queryId)) {
            return null;
        }
        List<ImportEntity> importEntities = new ArrayList<>(10);

        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType(queryId);
        if (queryEntityType != null) {
            // 获取dataEntityType对象
            List<JoinEntity> joinEntityList = queryEntityType.getJoinEntitys();
            int entityCount = joinEntityList.size();
            // 存放查询实体与对应实体
            Map<String, ImportEntity> joinEntityMap = new HashMap<>(entityCount);
            // 存放查询实体与实体类型
            Map<String, EntityType> joinEntityTypeMap = new HashMap<>(entityCount);

            // 构建主实体信息
            String entityCode = queryEntityType.getEntityName();
            EntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityCode);
            // Field lists start empty, presized by the entity's field count. Columns are appended
            // later from the select fields.
            ImportEntity mainEntity = new ImportEntity(entityCode,
                    mainEntityType.getDisplayName().getLocaleValue(),
                    new ArrayList<>(mainEntityType.getFields().size()));

            // 对主实体的导入操作做特殊处理
            if (StringUtils.equals(mainEntity.getEntityCode(), "itc_taxfile")) {
                mainEntity.setEntityOp("apisave");
            }
            importEntities.add(mainEntity);

            // 构建关联实体信息
            for (JoinEntity joinItem : joinEntityList) {
                entityCode = joinItem.getEntityName();
                EntityType joinEntityType = EntityMetadataCache.getDataEntityType(entityCode);
                ImportEntity joinEntity = new ImportEntity(entityCode,
                        joinEntityType.getDisplayName().getLocaleValue(),
                        new ArrayList<>(joinEntityType.getFields().size()));

                // Joined entities are keyed by entity name so that select-field aliases and join
                // conditions can find them by the first segment.
                joinEntityMap.put(entityCode, joinEntity);
                joinEntityTypeMap.put(entityCode, joinEntityType);

                importEntities.add(joinEntity);
            }
            // Only relations whose entity number equals the main entity are read. Each condition's
            // right item is split as entity.property, and that property is recorded on the joined
            // entity as pointing to the main entity. For example, a right item
            // itc_employment.taxfile would add taxfile mapped to the main entity code on
            // itc_employment.
            List<QuerySourceJoinRelation> joinRelations = queryEntityType.getJoinRelations();
            for(QuerySourceJoinRelation relation : joinRelations) {
                String entityNumber = relation.getEntityNumber();
                if (StringUtils.equals(entityNumber, mainEntity.getEntityCode())) {
                    List<QSConditionRow> conditionRows = relation.getCondition();
                    for(QSConditionRow conditionRow : conditionRows) {
                        String rightItem = conditionRow.getRightItem().toString();
                        String[] items = rightItem.split("\\.");
                        String rightEntityName = items[0];
                        String rightPropName = items[1];
                        ImportEntity importEntity = joinEntityMap.get(rightEntityName);
                        if (importEntity != null) {
                            Map<String,String> relationMap = importEntity.getEntityRelations();
                            // An existing relation map is reused so that several conditions
                            // accumulate. A new map is created only when the entity has none yet.
                            if (CollectionUtils.isEmpty(relationMap)) {
                                relationMap = new HashMap<>(conditionRows.size());
                            }
                            relationMap.put(rightPropName, entityNumber);
                            importEntity.setEntityRelations(relationMap);
                        }
                    }
                }
            }

            // 构建查询返回字段信息
            List<QuerySelectField> selectFields = queryEntityType.getSelectFields();
            // The select-field index becomes the column number, so columns follow the query's
            // order across all entities.
            for (int i = 0; i < selectFields.size(); i++) {
                QuerySelectField field = selectFields.get(i);
                ImportEntity entity = null;
                EntityType entityType = null;
                String fieldCode = field.getAlias();
                String fieldName = field.getDisplayName();
                // An alias whose first segment names a joined entity belongs to that entity.
                // Because indexOf must be above 0, an alias starting with a dot is excluded. Any
                // other alias belongs to the main entity and gets its code prefixed, so
                // getImportField can always skip segment 0. For example, alias name becomes
                // itc_taxfile.name.
                if (fieldCode.indexOf('.') > 0) {
                    String beginCode = fieldCode.substring(0, fieldCode.indexOf('.'));
                    entity = joinEntityMap.get(beginCode);
                    entityType = joinEntityTypeMap.get(beginCode);
                }
                if (entity == null) {
                    entity = mainEntity;
                    entityType = mainEntityType;
                    fieldCode = entity.getEntityCode() + '.' + fieldCode;
                } else {
                    // For joined fields, the joined entity's display name plus a dot is removed
                    // from the label, leaving only the field's own caption.
                    fieldName = fieldName.replace(entity.getEntityName() + ".", "");
                }
                ImportField importField = getImportField(entityType, fieldCode, fieldName, isExport);
                importField.setColNum(i);
                entity.getImportFieldList().add(importField);
            }

        }
        // 过滤掉不含有字段的实体信息
        importEntities = importEntities.stream()
                .filter(entity -> entity.getFieldSize() > 0)
                .collect(Collectors.toList());
        return importEntities;
    }

    /**
     * 根据字段编码，获取需要的导入字段参数
     *
     * @param entityType 实体类型
     * @param fieldCode 字段编码
     * @param fieldName 字段名称
     * @param isExport 是否导出模板
     */
    private static ImportField getImportField(EntityType entityType, String fieldCode, String fieldName,
                                               boolean isExport) {

        EntityType currentType = entityType;
        if (StringUtils.isEmpty(fieldCode) || currentType == null) {
            return null;
        }
        ImportField field = new ImportField(fieldCode, fieldName);

        // 字段编码分割为字段展开层级数组如["education.degree.name"]
        String[] codes = fieldCode.split("\\.");
        // 展开层级数组从第1个元素开始, 因为第0个元素是实体编码
        DynamicProperty property = null;
        // Each segment after the entity code is resolved against the current type, stepping into
        // the referenced type at each BasedataProp. With itc_taxfile.depcytype.name, segment 1
        // (depcytype) is base data at index codes.length - 2, so the field is marked as base data.
        // Because that alias is in dropDownFields, it is also marked as a drop-down. Segment 2
        // (name) is then read from the base data type and stored as the property.
        for (int i = 1; i < codes.length; i++) {
            String code = codes[i];
            // 按层级获取属性
            property = currentType.getProperty(code);

            if (property instanceof BasedataProp) {
                // The mandatory flag comes only from the first-level property, and only for import
                // templates.
                if (!isExport && i == 1) {
                    field.setMustInput(((BasedataProp) property).isMustInput());
                }
                // A field counts as base data only when the base data is the next-to-last segment,
                // meaning the column shows one attribute of it.
                if (i == codes.length - 2) {
                    // 如果是基础资料，则setBaseData为true
                    field.setBaseData(true);
                    if (dropDownFields.contains(fieldCode)) {
                        field.setDropDown(true);
                    }
                }
                // Later segments are looked up on the referenced base data entity type.
                currentType = (BasedataEntityType) ((BasedataProp) property).getComplexType();
            } else {
                // 非基础资料类型获取不到复杂类型,把属性值记录到字段信息中
                if (!isExport && i == 1) {
                    field.setMustInput(((FieldProp) property).isMustInput());
                }
                // Only the last segment's property is stored and can add drop-down values or a
                // locale suffix. Multilingual text gets the suffix only when building an import
                // template.
                if (i == codes.length - 1) {
                    field.setProperty(property);
                    if (property instanceof ComboProp) {
                        dealComboProp(field, property);
                    } else if (property instanceof BooleanProp) {
                        dealBooleanProp(field, property);
                    }
                    else if (!isExport && property instanceof MuliLangTextProp) {
                        dealMuliLangTextProp(field);
                    }
                }
            }
        }
        // Here property holds the last resolved segment. Its parent is the base data entity whose
        // records supply the drop-down names.
        if (field.isBaseData() && field.isDropDown()) {
            dealDropDownBaseData(field, property);
        }
        return field;
    }

    /**
     * 多语言字段处理
     */
    private static void dealMuliLangTextProp(ImportField field) {
        // With locale zh_CN, the code x.name becomes x.name.zh_CN, and the label gets the matching
        // language label appended after a dot.
        String langTag = Lang.get().toString();
        field.setFieldCode(field.getFieldCode() + "." + langTag);
        field.setFieldName(field.getFieldName() + "." + langMap.get(langTag));
    }

    /**
     * Queries the base data entity that owns the property, keeping records with enable 1 and
     * status C. Their names become drop-down values in query order. Only itc_taxreason is ordered
     * by number; every other entity passes an empty order.
     */
    private static void dealDropDownBaseData(ImportField field, DynamicProperty property) {
        String baseData = property.getParent().getName();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(baseData);
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        String orderBy = "";
        if (StringUtils.equals(baseData, "itc_taxreason")) {
            orderBy = "number";
        }
        DynamicObject[] dynamicObjects = serviceHelper.query(new QFilter[]{filter}, orderBy);
        ArrayList<String> dropDownMenu = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject object : dynamicObjects) {
            dropDownMenu.add(object.getString("name"));
        }
        field.setDropDownVals(dropDownMenu);
    }

    /**
     * Offers the localized yes label followed by the no label. parseValue writes the same texts
     * when exporting, so exported values match these choices.
     */
    private static void dealBooleanProp(ImportField field, DynamicProperty property) {
        field.setDropDown(true);
        ArrayList<String> dropDownMenu = new ArrayList<>(2);
        dropDownMenu.add(ResManager.loadKDString("是", "TaxExportHelper_3", "sit-itc-business", new Object[0]));
        dropDownMenu.add(ResManager.loadKDString("否", "TaxExportHelper_4", "sit-itc-business", new Object[0]));
        field.setDropDownVals(dropDownMenu);
    }

    /**
     * Lists the combo items' localized display names in their defined order. Stored item values
     * are not listed, so the column offers names only.
     */
    private static void dealComboProp(ImportField field, DynamicProperty property) {
        field.setDropDown(true);
        List<ValueMapItem> valueMapItemList = ((ComboProp) property).getComboItems();
        ArrayList<String> dropDownMenu = new ArrayList<>(valueMapItemList.size());
        valueMapItemList.forEach(obj -> {
            dropDownMenu.add(obj.getName().getLocaleValue());
        });
        field.setDropDownVals(dropDownMenu);
    }

    /**
     * Produces yyyyMMdd with zero padding. For example, month 3 and day 5 yield a suffix ending in
     * 0305 after the four-digit year. The date string replaces the %s in the localized name
     * pattern.
     */
    private static String getFileName() {
        LocalDate now = LocalDate.now();
        // 格式化年份，确保是4位数，并用0填充
        String date = String.format(Locale.ROOT, "%04d", now.getYear()) +
                // 格式化月份，确保是2位数，并用0填充
                String.format(Locale.ROOT, "%02d", now.getMonthValue()) +
                // 格式化日期，确保是2位数，并用0填充
                String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        return String.format(Locale.ROOT, ResManager.loadKDString("人员个税档案导入_%s.xlsx", "TaxExportHelper_5", "sit-itc-business", new Object[0]), date);
    }

    /**
     * Returns the text after the last slash. For a/b/file.xlsx this is file.xlsx. A string with no
     * slash is returned whole.
     */
    public static String getImportFileName (String url) {
        String[] splitUrl = url.split("\\/");
        return splitUrl[splitUrl.length - 1];
    }

    /**
     * The itc_import app cache holds, per current user id, a set of entityId_fileName keys. This
     * removes the key built from the entity id and the URL's last segment. It writes the set back
     * if other keys remain, and drops the user's cache entry once the set is empty.
     */
    public static void removeImportCache(String entityId, String url) {
        IAppCache appCache = AppCache.get("itc_import");
        String userId = RequestContext.get().getUserId();
        Set<String> fileNames = appCache.get(userId, Set.class);
        fileNames.remove(entityId + "_" + getImportFileName(url));
        if(!fileNames.isEmpty()) {
            appCache.put(userId, fileNames);
        } else {
            appCache.remove(userId);
        }
    }

    /**
     * 根据导出模板id查询导出模板对象
     */
    public static DynamicObject queryExportTemplate(Long templateId) {

        // Reads one sitbs_taxtemplate by id, selecting the entry columns that parseExportFields
        // and export use, with index passed as the order-by.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxtemplate");
        String selectFields = "asteriskposition,fieldkey,exportfield,ismustinput,index,isexport,name";
        QFilter qFilter = new QFilter("id", "=", templateId);
        DynamicObject templateObject = serviceHelper.queryOne(selectFields,new QFilter[]{qFilter},"index");
        return templateObject;
    }

    /**
     * 解析需要导出的字段
     * @param exportTemplate 导出模板
     */
    public static Set<String> parseExportFields(DynamicObject exportTemplate) {
        // Returns null when the template has no entry rows. Otherwise it returns the field keys of
        // rows flagged isexport, as an unordered set that may be empty.
        DynamicObjectCollection entryEntity = exportTemplate.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return null;
        }
        return entryEntity.stream().filter(obj -> obj.getBoolean("isexport")).map(obj -> obj.getString("fieldkey")).collect(Collectors.toSet());
    }

    /**
     * 获取查询实体类型里的字段属性
     *
     * @param queryEntityType 查询实体类型信息
     * @param selectFields 查询字段集合
     */
    public static Map<String, DynamicProperty> getDynamicPropertyMap(QueryEntityType queryEntityType, String selectFields) {
        // Each comma-separated field is walked from segment 0 on the query entity. Base data steps
        // into its referenced type, and the first property of any other kind ends the walk and is
        // recorded for that field. A segment that resolves to nothing throws KDBizException naming
        // the query entity and the whole field.
        String[] exportFieldArray = selectFields.split(",");
        Map<String, DynamicProperty> dynamicPropertyMap = new HashMap<>(exportFieldArray.length);
        DynamicProperty property = null;
        BasedataEntityType basedataEntityType = null;
        DynamicProperty dynamicProperty = null;
        // 展开查询字段, 构建字段基础资料对象
        for (String exportField : exportFieldArray) {
            String[] fieldCodes = exportField.split("\\.");
            for (int i = 0; i < fieldCodes.length; i++) {
                String field = fieldCodes[i];
                if (i == 0) {
                    property = queryEntityType.getProperty(field);
                } else {
                    if (basedataEntityType != null) {
                        property = basedataEntityType.getProperty(field);
                    }
                }
                if (property == null) {
                    throw new KDBizException(MessageFormat.format(ResManager.loadKDString("实体“{0}”中找不到“{1}”字段。", "TaxExportHelper_6", "sit-itc-business", new Object[0]), queryEntityType.getName(), exportField));
                }
                if (property instanceof BasedataProp) {
                    basedataEntityType = ((BasedataEntityType) ((BasedataProp) property).getComplexType());
                } else if (property instanceof DynamicProperty) {
                    dynamicProperty = property;
                    break;
                }
            }

            dynamicPropertyMap.put(exportField, dynamicProperty);
        }
        return dynamicPropertyMap;
    }

    public static List<?> getData(QueryEntityType queryEntityType, Map<String, DynamicProperty> dynamicPropertyMap, String exportFields, QFilter[] qfilter, String orderBy, int pageSize, int pageNum){
        logger.info("按批获取数据开始");
        List<Map<String, Object>> dataList = null;
        DataSet exportDataSet = null;


        try {
            // pageNum is one-based. With pageSize 500 and pageNum 3, the query skips 1000 rows and
            // takes the next 500.
            pageNum = pageNum - 1;
            exportDataSet = queryEntityType.getQueryDataSet(exportFields, qfilter, orderBy, true, pageSize * pageNum, pageSize);

            String[] fieldCodes = exportFields.split(",");

            dataList = new ArrayList<>(pageSize);

            // Each row becomes a map from the full field code to its formatted value, and rows
            // keep the DataSet's order.
            for (Row row : exportDataSet) {
                Map<String,Object> dataMap = new HashMap<>(fieldCodes.length);
                //展开查询字段值, 并记录到dataMap中
                for (String fieldCode : fieldCodes) {
                    // A field missing from the property map yields null, which sends parseValue to
                    // its string branch.
                    DynamicProperty dynProperty = dynamicPropertyMap.get(fieldCode);
                    Object value = parseValue(row, fieldCode, dynProperty);
                    dataMap.put(fieldCode,value);


                }
                dataList.add(dataMap);
            }
        } catch (Exception e) {
            logger.error(e);
            throw e;
        } finally {
            if(exportDataSet != null) {
                exportDataSet.close();
            }
        }
        logger.info("按批获取数据完成");

        return dataList;
    }



    /**
     * Booleans become the localized yes or no text, with null treated as no. Combo values go
     * through getItemByName. Dates and times become yyyy-MM-dd text, dropping the time of day.
     * Integers are read as Long. Anything else, including a null property, is read as a string.
     */
    public static Object parseValue(Row row, String fieldCode, DynamicProperty dynProperty) {
        Object value = null;
        if (dynProperty instanceof BooleanProp) {
            value = row.getBoolean(fieldCode) == null || !row.getBoolean(fieldCode) ?
                    ResManager.loadKDString("否", "PersonDeclareExportTask_3", "sit-itc-business", new Object[0]) :
                    ResManager.loadKDString("是", "PersonDeclareExportTask_2", "sit-itc-business", new Object[0]);
        } else if (dynProperty instanceof ComboProp) {
            value = ((ComboProp) dynProperty).getItemByName(row.getString(fieldCode));
        } else if (dynProperty instanceof DateTimeProp || dynProperty instanceof TimeProp) {
            Date dateValue = row.getDate(fieldCode);
            // 日期值转成字符串导出
            if (dateValue != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                value = format.format(dateValue);
            }
        } else if (dynProperty instanceof IntegerProp) {
            value = row.getLong(fieldCode);
        } else if (dynProperty instanceof DecimalProp) {
            int scale = ((DecimalProp) dynProperty).getScale();
            BigDecimal decimalValue = row.getBigDecimal(fieldCode);
            if (decimalValue != null) {
                // HALF_UP to the property's scale. With scale 2, 12.345 becomes 12.35.
                decimalValue = decimalValue.setScale(scale, RoundingMode.HALF_UP);
                // Converting to double drops trailing zeros, so 12.50 is returned as 12.5.
                value = decimalValue.doubleValue();
            }
        }else {
            value = row.getString(fieldCode);
        }
        return value;
    }



    /**
     * Builds a new field property for a tax item, using the item id as the name and the item name
     * as the alias. The data type id selects decimal, text, integer, date or boolean. Any other
     * type falls through to a decimal whose scale is the currency's amount precision.
     */
    public static FieldProp createFieldProp(DynamicObject taxItemDy){
        Long dataTypeId = taxItemDy.getLong("datatype.id");
            if(SitDataTypeEnum.NUMBER.getId() == dataTypeId.longValue()){
                DecimalProp decimalProp = new DecimalProp();
                decimalProp.setName(taxItemDy.getString("id"));
                decimalProp.setAlias(taxItemDy.getString("name"));
                // Number items take their scale from dataprecisionMap; for example, precision id
                // 1030 gives 2.
                decimalProp.setScale(dataprecisionMap.get(taxItemDy.getLong("dataprecision.id")));
                return decimalProp;
            }

        if(SitDataTypeEnum.TEXT.getId()==dataTypeId.longValue()){
            TextProp textProp = new TextProp();
            textProp.setName(taxItemDy.getString("id"));
            textProp.setAlias(taxItemDy.getString("name"));
            return textProp;
        }

        if(SitDataTypeEnum.INTEGER.getId()==dataTypeId.longValue()){
            IntegerProp integerProp = new IntegerProp();
            integerProp.setName(taxItemDy.getString("id"));
            integerProp.setAlias(taxItemDy.getString("name"));
            return integerProp;
        }

        if(SitDataTypeEnum.DATE.getId()==dataTypeId.longValue()){
            DateTimeProp dateTimeProp = new DateTimeProp();
            dateTimeProp.setName(taxItemDy.getString("id"));
            dateTimeProp.setAlias(taxItemDy.getString("name"));
            return dateTimeProp;
        }

        if(SitDataTypeEnum.BOOLEAN.getId()==dataTypeId.longValue()){
            BooleanProp booleanProp = new BooleanProp();
            booleanProp.setName(taxItemDy.getString("id"));
            booleanProp.setAlias(taxItemDy.getString("name"));
            return booleanProp;
        }

        DecimalProp decimalProp = new DecimalProp();
        decimalProp.setName(taxItemDy.getString("id"));
        decimalProp.setAlias(taxItemDy.getString("name"));
        decimalProp.setScale(taxItemDy.getInt("currency.amtprecision"));
        return decimalProp;
    }

    /**
     * 检查税种模板中有没有导出字段
     */
    public static boolean checkTaxTemplateExportField(Long taxTemplateId) {

        // Loads only the isexport column of the template's entries. It returns true at the first
        // flagged row, and false when no row is flagged or there are no entries.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxtemplate");
        String selectFields = "isexport";
        QFilter qFilter = new QFilter("id", "=", taxTemplateId);
        DynamicObject templateObject = serviceHelper.queryOne(selectFields,new QFilter[]{qFilter},"index");
        DynamicObjectCollection entryEntity = templateObject.getDynamicObjectCollection("entryentity");
        boolean hasExportField = false;
        for (DynamicObject entity : entryEntity) {
            if(entity.getBoolean("isexport")){
                hasExportField = true;
                break;
            }
        }
        return hasExportField;
    }

    /**
     * 获取当前列表的排序信息，若未设置，则按列表各列的排序设置拼接默认顺序
     */
    public static String getBillListOrderBy(IFormView view, BillList billList) {
        // 获取查询参数中的排序方式
        String orderBy = billList.generalFilterParameter().getOrderBy();

        // An order already present in the list's filter parameters takes precedence over the
        // column defaults.
        if (!StringUtils.isEmpty(orderBy)) {
            return orderBy;
        }

        StringBuilder defaultOrderBuilder = new StringBuilder();

        ListGridView listGridView = view.getControl(billList.getListGridViewKey());

        List<Control> items = listGridView.getItems();
        // Columns are walked in grid order, skipping operation columns and columns whose order is
        // NotOrder. Each remaining column adds its key, a space, its order and a comma. Columns a
        // ASC and b DESC give a ASC,b DESC, before the trim below. If no column qualifies, the
        // result is an empty string.
        for (int i = 0; i < items.size(); i++) {
            IListColumn column = (IListColumn) items.get(i);
            if (!(column instanceof ListOperationColumn)) {
                String tempOrder = column.getOrder();
                if (!StringUtils.equals(tempOrder, "NotOrder")) {
                    defaultOrderBuilder.append(column.getListFieldKey()).append(' ').append(tempOrder).append(',');
                }
            }
        }

        String defaultOrder = defaultOrderBuilder.toString();
        if (!StringUtils.isEmpty(defaultOrder)) {
            // Cuts the trailing comma. The builder's length equals the string's length, so the
            // last character is removed.
            defaultOrder = defaultOrder.substring(0, defaultOrderBuilder.length() - 1);
        }

        return defaultOrder;
    }

}
