/*
 * Customizes the history-model batch import for tax files so that each spreadsheet record yields
 * one tax file and the related entities follow the main entity's settings. Before each save,
 * records spanning several lines are cut back to their first line, with the extra lines logged as
 * failures, and records whose number was already seen are logged and dropped. The main form's
 * field update type is then copied in the hbp cache to the six related entity codes. Around the
 * parent save, the fields left null in each related entity's first instance are cached per user,
 * keyed by tax file number, and removed once the save returns. The update-type keys are removed
 * only when the spreadsheet is fully resolved and no data is queued, and each phase is timed
 * through the effect logger.
 */
package kd.sit.itc.business.taxfile.imports;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.formplugin.web.newhismodel.impt.HisBatchImportPlugin;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.model.EffectLogger;

public class TaxFileBatchImportPlugin extends HisBatchImportPlugin {
    private static final Log LOGGER = LogFactory.getLog(TaxFileBatchImportPlugin.class);
    /**
     * One timer is shared by all phases, and each start label is paired with an end call that uses
     * the same text, so the overrides below keep those strings identical.
     */
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);
    /**
     * 相关性实体标识
     */
    private final List<String> entityCodes = Lists.newArrayList("itc_taxcontact",
            "itc_employment",
            "itc_bankcard",
            "itc_investor",
            "itc_overseasperson",
            "itc_specialinfo");
    /**
     * 记录已经存在于excel列表里的number
     */
    private final Set<String> numbers = new HashSet<>(16);
    /**
     * 配置number唯一性提示信息
     */
    private final String numberMsg = ResManager.loadKDString("{0}: excel中已存在档案编码为{1}的数据，请勿重复使用此档案编号。",
            "TaxFileBatchImportPlugin_0", "sit-itc-business");
    /**
     * 配置相连行的number唯一性信息
     */
    private final String rowNumberMsg = ResManager.loadKDString("请勿在相连两行维护同一个个税档案。",
            "TaxFileBatchImportPlugin_1", "sit-itc-business");

    /**
     * 导入重复校验字段为档案编号number
     */
    public String getDefaultKeyFields() {
        // Number is the key the import uses to match records, and validBillDatas checks the same
        // field for repeats within the spreadsheet.
        return "number";
    }

    /**
     * 默认为覆盖新增的模式
     *
     * @return String
     */
    public String getDefaultImportType() {
        return "overridenew";
    }

    /**
     * 核对excel数据并转换为importdata
     */
    @Override
    protected void resolveExcel() {
        effectLogger.start("TaxFileBatchImportPlugin resolveExcel");
        super.resolveExcel();
        effectLogger.end("TaxFileBatchImportPlugin resolveExcel");
    }

    /**
     * 每批次导入的数据量
     */
    protected int getBatchImportSize() {
        return 5000;
    }

    /**
     * 计税档案单据导入方法
     */
    @Override
    protected void importData() throws Throwable {
        effectLogger.start("TaxFileBatchImportPlugin importData");
        super.importData();
        effectLogger.end("TaxFileBatchImportPlugin importData");
    }

    /**
     * 保存前校验导入数据，并为各相关性分录写入字段更新方式缓存
     */
    @Override
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        effectLogger.start("TaxFileBatchImportPlugin importData beforeSave");
        // The parent checks run first, then validBillDatas edits billDatas in place so the caller
        // sees the trimmed and filtered list, and addCache copies the update type for this batch
        // before save is called.
        super.beforeSave(billDatas, logger);
        //每一行只能对应一条计税档案信息，过滤出无效的计税档案数据
        validBillDatas(billDatas,logger);
        //将单据码配置写入缓存
        addCache();
        effectLogger.end("TaxFileBatchImportPlugin importData beforeSave");
    }

    /**
     * 保存前缓存空值字段，保存后清理导入缓存
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        effectLogger.start("TaxFileBatchImportPlugin importData save");
        //缓存字段值为空的字段
        cacheNullField(rowdatas);
        // The null-field map is written just before the parent save and removed right after it, so
        // it exists only while this batch is being saved.
        ApiResult apiResult = super.save(rowdatas, logger);
        //去除所有配置
        clearImportCache();
        effectLogger.end("TaxFileBatchImportPlugin importData save");
        return apiResult;
    }

    private void cacheNullField(List<ImportBillData> rowDatas) {
        //收集空值字段
        Map<String, Map<String, Set<String>>> fileNullFieldMap = collectNullInfo(rowDatas);
        // collectNullInfo returns null for no rows and an empty map when no row has null fields,
        // and in either case nothing is cached.
        if (CollectionUtils.isEmpty(fileNullFieldMap)) {
            return;
        }
        ISITAppCache cache = SITAppCache.get("itc");
        Object userId = RequestContext.get().getCurrUserId();
        // The key is per user, e.g. user 42 gives ItcTaxFileImport_42_NullFieldMap;
        // clearImportCache builds the same string to remove it, so both formats must change
        // together.
        String cacheKey = String.format(Locale.ROOT,"ItcTaxFileImport_%s_NullFieldMap", userId);
        // The map of tax file number to related entity code to null field codes is stored as a
        // Base64 string and replaces any earlier entry for this user.
        cache.put(cacheKey, SerializationUtils.serializeToBase64(fileNullFieldMap));
    }

    /**
     * 收集为空的字段结果
     *
     * @param rowdatas 导入数据
     * @return 结果
     */
    private Map<String, Map<String, Set<String>>> collectNullInfo(List<ImportBillData> rowdatas) {
        if (CollectionUtils.isEmpty(rowdatas)) {
            return null;
        }
        // The column mapping is taken from the first row and used for every row, so all rows in a
        // batch are assumed to share one mapping.
        ImportBillData importBillData = rowdatas.get(0);
        Map<String, ImportEntityMapping> entries = importBillData.getEntityMapping().getEntries();
        Map<String, Map<String, Set<String>>> fileNullFieldMap = Maps.newHashMapWithExpectedSize(rowdatas.size());
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            //相关性分录实体-为空的字段
            Map<String, Set<String>> nullFieldMap = Maps.newHashMapWithExpectedSize(16);
            for (Map.Entry<String, ImportEntityMapping> mappingEntry : entries.entrySet()) {
                String subEntityCode = mappingEntry.getKey();
                //相关性分录实体
                Object subEntityObj = data.get(subEntityCode);
                // Related entities absent from the row, or present with no instances, add nothing.
                if (subEntityObj == null) {
                    continue;
                }
                // Related entity values must be JSON arrays, and only the first instance of each
                // is inspected.
                JSONArray subEntityJsonArr = (JSONArray) subEntityObj;
                if (subEntityJsonArr.size() == 0) {
                    continue;
                }
                //相关性分录实体首个数据行
                JSONObject subEntityJsonObj = (JSONObject) subEntityJsonArr.get(0);
                Map<String, ImportEntityMapping.ColInfo> cols = mappingEntry.getValue().getCols();
                for (Map.Entry<String, ImportEntityMapping.ColInfo> colInfoEntry : cols.entrySet()) {
                    String fieldCode = colInfoEntry.getKey();
                    ImportEntityMapping.ColInfo colInfo = colInfoEntry.getValue();
                    IDataEntityProperty property = null;
                    if (colInfo != null) {
                        property = colInfo.getProperty();
                    }
                    // A column absent from the instance is not counted; only a key that is present
                    // with a null value is recorded.
                    if (!subEntityJsonObj.containsKey(fieldCode)) {
                        continue;
                    }
                    Object fieldValue = subEntityJsonObj.get(fieldCode);
                    if (fieldValue == null) {
                        Set<String> nullFieldSet = nullFieldMap.computeIfAbsent(subEntityCode,
                                k -> Sets.newHashSetWithExpectedSize(cols.size()));
                        nullFieldSet.add(fieldCode);
                        continue;
                    }
                    // Multilingual text arrives as a map of language to text, and the field is
                    // recorded if any language is null, e.g. {zh_CN: "x", en_US: null} records the
                    // field.
                    if (property instanceof MuliLangTextProp && fieldValue != null) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> fieldValueMap = (Map<String, Object>) fieldValue;
                        for (Map.Entry<String, Object> valueEntry : fieldValueMap.entrySet()) {
                            Object value = valueEntry.getValue();
                            if (value == null) {
                                Set<String> nullFieldSet = nullFieldMap.computeIfAbsent(subEntityCode,
                                        k -> Sets.newHashSetWithExpectedSize(cols.size()));
                                nullFieldSet.add(fieldCode);
                            }
                        }
                    }
                }
            }
            if (!CollectionUtils.isEmpty(nullFieldMap)) {
                // Results are keyed by tax file number; rows without one are only logged, and a
                // later row with the same number replaces the earlier entry.
                String taxFileNumber = data.getString("number");
                if (StringUtils.isEmpty(taxFileNumber)) {
                    log.info("TaxFileBatchImportPlugin cacheNullField : taxFileNumber is null, index is " + rowdata.getDataIndex());
                    continue;
                }
                fileNullFieldMap.put(taxFileNumber, nullFieldMap);
            }
        }
        return fileNullFieldMap;
    }

    /**
     * 每个计税档案只保留一行，并剔除excel中档案编号重复的数据
     */
    private void validBillDatas(List<ImportBillData> billDatas,ImportLogger logger) {
        // Invalid records are gathered first and removed after the loop, because removing from
        // billDatas while iterating it would break the iteration.
        List<ImportBillData> invalidBillDatas = new ArrayList<>(billDatas.size());
        for (ImportBillData billData : billDatas) {
            int startIndex = billData.getStartIndex();
            int endIndex = billData.getEndIndex();
            //开始行号和结束行号不相等，说明是多行记录
            if (startIndex != endIndex) {
                //多行记录的话，就要获取相关性分录的最大实例数量
                int validNum = getValidNum(billData);
                //多余行记录为失败
                for (int i = startIndex + 1; i < startIndex + validNum; i++) {
                    // Extra lines after the first are failed up to the largest instance count,
                    // e.g. startIndex 10 with validNum 3 fails rows 11 and 12, while validNum 0 or
                    // 1 logs nothing.
                    logger.log(i, rowNumberMsg).fail();
                }
                // The record is cut back to its first line whatever validNum was, so later steps
                // treat it as a single row.
                billData.setEndIndex(startIndex);
            }
            String number = (String) billData.getData().get("number");
            //excel中档案编号重复
            if (!StringUtils.isEmpty(number) && !numbers.add(number)) {
                // Blank numbers are never checked, and numbers is only ever added to, so a number
                // seen in an earlier batch of this plugin instance also fails here; the message
                // fills both placeholders with the number.
                logger.log(startIndex, MessageFormat.format(numberMsg, number, number)).fail();
                invalidBillDatas.add(billData);
            }
        }
        // Failed records leave the caller's list, while records that were only cut back to one
        // line stay in it.
        invalidBillDatas.forEach(billDatas::remove);
    }

    /**
     * 多行记录中，取各相关性分录里实例最多的数量
     *
     * @param billData 行数据
     * @return validNum 有效相关性分录行数
     */
    private int getValidNum(ImportBillData billData) {
        int validNum = 0;
        JSONObject data = billData.getData();
        ImportEntityMapping entityMapping = billData.getEntityMapping();
        Map<String, ImportEntityMapping> entries = entityMapping.getEntries();
        // With no related entity mappings the count is 0, so validBillDatas logs no extra rows.
        if (CollectionUtils.isEmpty(entries)) {
            return validNum;
        }
        //遍历所有相关性分录
        for (String childEntity : entries.keySet()) {
            //得到导入数据中相关性分录的实例数据
            Object entityJson = data.get(childEntity);
            // Non-array values are ignored, e.g. two itc_taxcontact instances and three
            // itc_bankcard instances give 3.
            if (entityJson instanceof JSONArray) {
                //取相关性分录实例最多的为有效分录
                validNum = Math.max(validNum, ((JSONArray) entityJson).size());
            }
        }
        return validNum;
    }

    /**
     * 释放所有导入使用的用户标识下的缓存信息
     */
    private void clearImportCache() {
        IHRAppCache hbpCache = HRAppCache.get("hbp");
        // Uses the first URL the context reports; the context must hold at least one, or indexing
        // the array throws.
        String url = ctx.getAllUrls().toArray(new String[0])[0];
        Object userId = RequestContext.get().getCurrUserId();
        //解析完成且无待处理数据时，清除相关性分录的字段更新方式缓存
        if (ctx.isResolveComplete(url) && ctx.getDataQueue(url).isEmpty()) {
            for (String entityCode : entityCodes) {
                //hismodel-config-字段更新方式
                String cacheKey = String.format("HRHisModelImport_%s_%s_UpdateType", entityCode, userId);
                hbpCache.remove(cacheKey);
            }
        }
        // 清除NullFieldMap缓存数据
        IHRAppCache itcCache = HRAppCache.get("itc");
        // The null-field entry is removed after every save, whether or not more batches follow.
        String cacheKey = String.format(Locale.ROOT,"ItcTaxFileImport_%s_NullFieldMap", userId);
        itcCache.remove(cacheKey);
    }

    /**
     * 将单据码配置写入缓存
     */
    private void addCache() {
        IHRAppCache cache = HRAppCache.get("hbp");
        //计税档案外层码
        String mainEntityId = getBillFormId();
        //取主实体的字段更新方式配置
        Object userId = RequestContext.get().getCurrUserId();
        // Reads the update type stored for the main form and the current user under
        // HRHisModelImport_<entity>_<user>_UpdateType.
        String updateType = cache.get(String.format("HRHisModelImport_%s_%s_UpdateType", mainEntityId, userId), String.class);
        //为各个相关性分录实体添加同样的配置信息
        for (String entityCode : entityCodes) {
            //hismodel-config-字段更新方式
            String cacheKey = String.format("HRHisModelImport_%s_%s_UpdateType", entityCode, userId);
            // Each of the six related entity codes gets the main form's value as read, even when
            // the lookup found nothing, and this is repeated in every beforeSave.
            cache.put(cacheKey, updateType);
        }
    }
}
