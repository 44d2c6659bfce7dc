/*
 * Splits tax-file change bills into per-sub-table local records by running every BillSplitter
 * registered through ServiceLoader, in ascending priority order. doSplitBills reads the current
 * user's cached null-field map once and passes it to each splitter. It stops at the first splitter
 * whose result is unsuccessful; otherwise it gathers each bill's failure messages across all
 * splitters. A splitter's splitBills runs extractFromBill, then validateBillValue, then
 * findOrCreateLocalObj, and then setValue for each bill whose link key is found in both maps.
 * Subclasses supply the entity code, which drives both the import-field mapping and the null-field
 * lookup.
 */
package kd.sit.itc.business.taxfile.impl.splitter;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.itc.business.taxfile.api.BillSplitter;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;

/**
 * description: 异动单拆分赋值
 */
public abstract class AbstractBillSplitter implements BillSplitter{
    /**
     * Property names that getImportFields never copies; the set is per instance and protected, so
     * subclasses may widen it.
     */
    protected Set<String> breakFields = Sets.newHashSet("id", "seq", "multilanguagetext");

    /**
     * Suffix of property names that getImportFields skips.
     */
    protected String fixStr = "_id";


    /**
     * Filled once when the class loads and shared by every doSplitBills call.
     */
    private static final List<BillSplitter> SPLITTER_LIST = new ArrayList<>(16);

    static {
        ServiceLoader<BillSplitter> serviceLoader = ServiceLoader.load(BillSplitter.class);
        Iterator<BillSplitter> iterator = serviceLoader.iterator();
        while (iterator.hasNext()) {
            BillSplitter next = iterator.next();
            SPLITTER_LIST.add(next);
        }
        // Lower priority runs first, so a splitter with priority 1 runs before one with priority
        // 5.
        SPLITTER_LIST.sort(Comparator.comparingInt(BillSplitter::priority));
    }

    /**
     * With no tax files or an empty extra-info map, it returns a success result with null data and
     * runs no splitter.
     */
    public static BatchResult<DynamicObject> doSplitBills(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext){
        Map<String, Map<Long, DynamicObject>> entityMap = taxFileOpContext.getExtraInfo();
        if(CollectionUtils.isEmpty(taxFiles) || CollectionUtils.isEmpty(entityMap)){
            return new BatchResult<>(true, null);
        }
        // Collects one message per bill, merged across splitters.
        Map<DynamicObject, String> errorMsgs = Maps.newHashMapWithExpectedSize(taxFiles.size());
        // May be null when the cache holds nothing for the current user.
        Map<String, Map<String, Set<String>>> fileNullFieldMap = getNullFieldMap();
        for (BillSplitter splitter : SPLITTER_LIST) {
            BatchResult<DynamicObject> result = splitter.splitBills(taxFiles, taxFileOpContext, fileNullFieldMap);
            // An unsuccessful result is returned as is, so later splitters do not run and messages
            // collected so far are dropped.
            if(!result.isSuccess()){
                return result;
            }
            List<ResultItem<DynamicObject>> failResultOriginal = result.getFailResultOriginal();
            if(!CollectionUtils.isEmpty(failResultOriginal)){
                for (ResultItem<DynamicObject> resultItem : failResultOriginal) {
                    DynamicObject data = resultItem.getData();
                    String msg = errorMsgs.get(data);
                    if(StringUtils.isEmpty(msg)){
                        msg = resultItem.getMessage();
                    } else {
                        // Messages are joined with no separator, so "A" from one splitter and "B"
                        // from a later one give "AB".
                        msg += resultItem.getMessage();
                    }
                    errorMsgs.put(data, msg);
                }
            }
        }
        // All tax files start as successes, and each bill with a collected message is then moved
        // to the fail list.
        BatchResult<DynamicObject> batchResult = new BatchResult<>(true, taxFiles);
        for (Map.Entry<DynamicObject, String> entry : errorMsgs.entrySet()) {
            batchResult.successItemToFail(entry.getKey(), entry.getValue());
        }
        return batchResult;
    }

    @Override
    public BatchResult<DynamicObject> splitBills(List<DynamicObject> bills, TaxFileOpContext taxFileOpContext, Map<String, Map<String, Set<String>>> fileNullFieldMap) {
        // Starts as a success with an empty list; bills are added below as they are processed.
        BatchResult batchResult = new BatchResult<>(true, new ArrayList<>(bills.size()));

        List<DynamicObject> existEntityBills = new ArrayList<>(bills.size());
        // extractFromBill also fills existEntityBills with the bills that carry this sub-table,
        // which is the list validateBillValue checks.
        Map<Long, DynamicObject> extractFromBillMap = extractFromBill(bills, existEntityBills);
        // The return value is not used; an override reports rejected bills only by adding fail
        // items to batchResult.
        validateBillValue(existEntityBills, extractFromBillMap, batchResult);
        // An empty map means no bill carries this sub-table, so there is nothing to write.
        if(CollectionUtils.isEmpty(extractFromBillMap)){
            //所有单据子表对象都为空
            return batchResult;
        }
        Map<Long, DynamicObject> localInfoMap = findOrCreateLocalObj(bills, extractFromBillMap, taxFileOpContext);
        Map<String, String> importFields = getImportFields();
        for (DynamicObject bill : bills) {
            Object key = linkKeyFromBill(bill);
            DynamicObject extraInfo = extractFromBillMap.get(key);
            DynamicObject localInfo = localInfoMap.get(key);
            // Bills that lack either object are skipped and added neither as success nor as
            // failure here.
            if(extraInfo != null && localInfo != null){
                Set<String> nullFieldSet = null;
                if(!CollectionUtils.isEmpty(fileNullFieldMap)) {
                    // The null-field map is keyed first by bill number and then by entity code.
                    Map<String, Set<String>> nullFieldMap = fileNullFieldMap.get(bill.getString("number"));
                    if (!CollectionUtils.isEmpty(nullFieldMap)) {
                        nullFieldSet = nullFieldMap.get(getEntityCode());
                    }
                }
                try {
                    setValue(extraInfo, localInfo, importFields, nullFieldSet, taxFileOpContext);
                } catch (Exception e) {
                    // A failure while copying values is recorded against the bill with the
                    // exception message.
                    batchResult.addFailItem(bill, "error on BillSplitter setValue : " + e.getMessage());
                }
                batchResult.addSuccessResult(bill);
            }
        }
        return batchResult;
    }

    /**
     * The default hook accepts every bill and records nothing.
     */
    protected List<DynamicObject> validateBillValue(List<DynamicObject> existEntityBills, Map<Long, DynamicObject> extractFromBillMap, BatchResult batchResult) {
        return existEntityBills;
    }

    /**
     * 当前处理的单据子表编码
     */
    protected abstract String getEntityCode();

    /**
     * 获取进行更新的字段（实体）编码
     */
    protected String getFieldCodes(){
        // Builds a comma-separated property list for the entity code.
        PropertiesQueryInfo info = new PropertiesQueryInfo(getEntityCode());
        String properties = SitDataServiceHelper.toQueryProperties(info, null);
        final HashSet<String> errorFields = Sets.newHashSet("multilanguagetext,");
        for (String errorField : errorFields) {
            // Removing the text together with its trailing comma keeps the list well formed.
            properties = properties.replace(errorField,"");
        }
        return properties;
    }

    /**
     * 单据行跟本地数据关联方式
     * 默认通过id关联
     */
    protected Long linkKeyFromBill(DynamicObject bill){
        // This key must match the keys that extractFromBill and findOrCreateLocalObj put in their
        // maps.
        return bill.getLong("id");
    }
    /**
     * 获取当前实体有效的单据对象
     * @return key：单据行关联信息，value：当前单据子表对象
     */
    protected abstract Map<Long, DynamicObject> extractFromBill(List<DynamicObject> bills, List<DynamicObject> existEntityBills);
    /**
     * 查找或构造单据子表本地数据库对象
     * @return key：单据行关联信息，value：当前单据子表对象
     */
    protected abstract Map<Long, DynamicObject> findOrCreateLocalObj(List<DynamicObject> bills, Map<Long, DynamicObject> billObjs, TaxFileOpContext taxFileOpContext);

    /**
     * 单据子表对象赋值
     * @param importFields key：单据行字段编码；value：本地数据库字段编码
     * @param nullFieldSet 空字段编码（单据行字段编码）
     */
    protected void setValue(DynamicObject extraValue, DynamicObject localValue, Map<String, String> importFields, Set<String> nullFieldSet, TaxFileOpContext taxFileOpContext){
        // A null or empty set means every blank bill value is skipped.
        if(CollectionUtils.isEmpty(nullFieldSet)){
            nullFieldSet = new HashSet<>(0);
        }
        for (Map.Entry<String, String> fieldEntry : importFields.entrySet()) {
            String billFieldCode = fieldEntry.getKey();
            // A non-blank bill value is always copied. A blank value is copied only when its bill
            // field code is listed in nullFieldSet, which lets an import clear a field on purpose.
            // For example, if field f is blank and not listed, the local value is kept; if f is
            // listed, the local value is overwritten with the blank.
            if(!nullFieldSet.contains(billFieldCode) && StringUtils.isEmpty(extraValue.getString(billFieldCode))){
                continue;
            }
            localValue.set(fieldEntry.getValue(), extraValue.get(billFieldCode));
        }
    }

    /**
     * 获取导入字段
     * key：单据行字段编码；value：本地数据库字段编码
     */
    protected Map<String, String> getImportFields() {
        Map<String, String> importFields = new HashMap<>(16);
        String entityCode = getEntityCode();
        // The prefix is stripped to get the local field code. For example, with entity code E, a
        // property named E-f maps to f, while a name without the prefix maps to itself.
        String fixPre = entityCode + '-';
        DynamicObjectType taxFileBillType = EntityMetadataCache.getDataEntityType("itc_taxfilebill");
        DataEntityPropertyCollection taxFileBillProps = taxFileBillType.getProperties();
        // Reads the entry of the itc_taxfilebill entity that has the same name as the entity code;
        // the cast assumes that property is an entry.
        EntryProp entryType = (EntryProp) taxFileBillProps.get(entityCode);
        DataEntityPropertyCollection entryProps = entryType.getDynamicCollectionItemPropertyType().getProperties();
        for (IDataEntityProperty prop : entryProps) {
            String propName = prop.getName();
            // Skips names in breakFields, names ending in fixStr, and names starting with
            // entryboid.
            if (!breakFields.contains(propName) && !propName.endsWith(fixStr) && !propName.startsWith("entryboid")) {
                importFields.put(propName, propName.replace(fixPre, ""));
            }
        }
        return importFields;
    }

    private static Map<String, Map<String, Set<String>>> getNullFieldMap() {
        // The cache key is built per user, so each user sees only their own import's null-field
        // map, stored as a Base64-serialized object.
        IHRAppCache cache = HRAppCache.get("itc");
        Object userId = RequestContext.get().getCurrUserId();
        String str = cache.get(String.format(Locale.ROOT, "ItcTaxFileImport_%s_NullFieldMap", userId), String.class);
        if(StringUtils.isEmpty(str)){
            return null;
        }
        return (Map<String, Map<String, Set<String>>>) SerializationUtils.deSerializeFromBase64(str);
    }
}
