/*
 * Base for per-entity gatherers that fill extra data onto tax file records in a batch, plus a
 * static pipeline that runs every registered gatherer. A gatherer's gather parses the optional
 * outerInfo JSON from the context and gets or creates one local record per tax file, sharing it
 * with other gatherers of the same entity through the context cache. It then asks the subclass for
 * extra values and pairs each file with its local record, its outer entry by bizKey and its extra
 * value by extraKeyFromTaxFile before handing them to setValue. gatherExtraInfo chains the
 * gatherers in priority order, feeding each only the files still marked successful.
 */
package kd.sit.itc.business.taxfile.impl.gather;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.api.TaxFileInfoGather;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections.MapUtils;

@SuppressWarnings("unchecked")
public abstract class AbstractInfoGather<K, T> implements TaxFileInfoGather {
    private final static Log LOGGER = LogFactory.getLog(AbstractInfoGather.class);
    /**
     * Per entity number, the comma-joined union of the extraInfoProps of every loaded gatherer
     * plus "taxfile.id". For example, one gatherer on "itc_taxfile" with {"employment"} gives a
     * value holding both names, in HashSet order.
     */
    protected static final Map<String, String> QUERY_PROPS = new HashMap<>(16);

    /**
     * Every TaxFileInfoGather found by ServiceLoader, sorted by ascending priority;
     * gatherExtraInfo walks it in this order.
     */
    private static final List<TaxFileInfoGather> GATHER_LIST = new ArrayList<>(16);

    static {
        // Providers are loaded once, when this class initializes, so a provider added later is not
        // seen.
        ServiceLoader<TaxFileInfoGather> serviceLoader = ServiceLoader.load(TaxFileInfoGather.class);
        Iterator<TaxFileInfoGather> iterator = serviceLoader.iterator();
        Map<String, Set<String>> propsSet = new HashMap<>(16);
        while (iterator.hasNext()) {
            TaxFileInfoGather next = iterator.next();
            GATHER_LIST.add(next);
            String entity = next.extraInfoEntity();
            Set<String> props = next.extraInfoProps();
            // Each entity's set starts with "taxfile.id", so the link back to the tax file is
            // always among the props, and the props of gatherers sharing an entity merge into one
            // set.
            Set<String> query = propsSet.computeIfAbsent(entity, k -> Sets.newHashSet("taxfile.id"));
            query.addAll(props);
        }

        for (Map.Entry<String, Set<String>> entry : propsSet.entrySet()) {
            QUERY_PROPS.put(entry.getKey(), StringUtils.join(entry.getValue().toArray(), ","));
        }

        // List.sort is stable, so gatherers with equal priority keep ServiceLoader order; those
        // that don't override priority get Integer.MAX_VALUE and run last.
        GATHER_LIST.sort(Comparator.comparingInt(TaxFileInfoGather::priority));
    }


    /**
     * Default sort key; lower values run earlier in gatherExtraInfo.
     */
    @Override
    public int priority() {
        return Integer.MAX_VALUE;
    }

    @Override
    public BatchResult<DynamicObject> gather(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext) {
        // outerInfo is a JSON object keyed by bizKey, each value a map of per-file sections; when
        // the option is absent or empty, an empty map is used instead.
        String outerInfoStr = taxFileOpContext.getOptionPara("outerInfo");
        Map<String, Object> outerInfos = Maps.newHashMapWithExpectedSize(8);
        if (!StringUtils.isEmpty(outerInfoStr)) {
            outerInfos = SerializationUtils.fromJsonString(outerInfoStr, Map.class);
        }
        // Keyed by tax file id; a file has no entry when whetherSetInfoToExtraInfo excluded it,
        // and setValue then receives null.
        Map<Long, DynamicObject> localInfoMap = findOrCreateLocalInfo(taxFiles, taxFileOpContext, outerInfos);
        Map<K, T> extraInfoMap = extraInfos(taxFiles, taxFileOpContext, outerInfos);

        BatchResult<DynamicObject> batchResult = new BatchResult<>(true, new ArrayList<>(taxFiles.size()));

        for (DynamicObject taxFile : taxFiles) {
            DynamicObject localInfo = localInfoMap.get(taxFile.getLong("id"));
            // MapUtils.getMap returns null when the entry is missing or is not a Map.
            Map<String, Object> outerInfo = MapUtils.getMap(outerInfos, bizKey(taxFile));

            // Looked up with equals, so the key must match the type of extraInfoMap's keys; a Long
            // key searched with an Integer finds nothing and extraInfo is null.
            T extraInfo = extraInfoMap.get(extraKeyFromTaxFile(taxFile, outerInfo));
            // One result per tax file, in input order.
            batchResult.addBaseResult(setValue(taxFile, localInfo, extraInfo, outerInfo));
        }

        return batchResult;
    }

    /**
     * Joins person, tax region and tax unit ids with underscores; for example, person 101, region
     * 5 and unit 7 give "101_5_7", and outer info keys must use the same form.
     */
    protected String bizKey(DynamicObject obj) {
        return String.format("%s_%s_%s", obj.getString("person.id"), obj.getString("taxregion.id"), obj.getString("taxunit.id"));
    }

    /**
     * The first gatherer for an entity queries or creates the records and caches them in the
     * context; later gatherers with the same extraInfoEntity get that same map back, even if their
     * whetherSetInfoToExtraInfo would choose differently. An empty list returns a fresh map
     * without caching.
     */
    protected Map<Long, DynamicObject> findOrCreateLocalInfo(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext, Map<String, Object> outerInfos) {
        if (CollectionUtils.isEmpty(taxFiles)) {
            return Maps.newHashMap();
        }
        String extraKey = extraInfoEntity();
        LOGGER.info("by dev findOrCreateLocalInfo :extraKey = {}",extraKey);
        Map<Long, DynamicObject> extraInfo = taxFileOpContext.getInfo(extraKey);
        if (null != extraInfo) {
            LOGGER.info("by dev findOrCreateLocalInfo : {},  size = {}",extraKey,extraInfo.size());
            return extraInfo;
        }
        extraInfo = queryLocalInfo(taxFiles, extraKey, outerInfos);
        taxFileOpContext.addExtraInfo(extraKey, extraInfo);
        LOGGER.info("by dev findOrCreateLocalInfo : {}, size = {}",extraKey,extraInfo.size());
        return extraInfo;
    }

    /**
     * Loads existing records for the files, then builds unsaved ones with fresh ids for files
     * still lacking one; the result is keyed by tax file id.
     */
    protected Map<Long, DynamicObject> queryLocalInfo(List<DynamicObject> taxFiles, String extraKey, Map<String, Object> outerInfos) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(extraKey);

        // Files whose boid is 0 are left out of the query; they can still get a new record below.
        Long[] taxFileIds = taxFiles.stream()
                .map(dy -> dy.getLong("boid"))
                .filter(dy -> dy != 0)
                .toArray(Long[]::new);

        // Collectors.toMap throws IllegalStateException if two files share an id.
        Map<Long, DynamicObject> taxfileMap = taxFiles.stream().collect(Collectors.toMap(taxFileInfo -> taxFileInfo.getLong("id"), taxFileInfo -> taxFileInfo));

        DynamicObjectType dynamicObjectType = null;

        Map<Long, DynamicObject> extraInfo = new HashMap<>(taxFiles.size());

        // The service is only checked for presence; when none exists for the entity, nothing is
        // queried and every chosen file gets a new record.
        TaxFileInfoService infoService = TaxFileInfoServiceFactory.byEntityNumber(extraKey);

        // 根据涉税档案boid查询，涉税档案s.boid == null的数据理论上不会创建关联信息，如果创建了，可能会有bug!
        if (!ArrayUtils.isEmpty(taxFileIds) && null != infoService) {
            // Matches current-version records in status A or C whose taxfile.id is among the
            // boids.
            QFilter filter = new QFilter("taxfile.id", "in", taxFileIds);
            filter.and("iscurrentversion", "=", "1");
            filter.and("status", "in", Lists.newArrayList("A", "C"));
            DynamicObject[] query = serviceHelper.loadDynamicObjectArray(extraKey, new QFilter[]{filter});

            if (query != null && query.length != 0) {

                for (DynamicObject obj : query) {
                    // Records are keyed by their taxfile.id; the tax file passed to the filter is
                    // the one whose id equals that value, or null if none does.
                    if (whetherSetInfoToExtraInfo(taxfileMap.get(obj.getLong("taxfile.id")), outerInfos)) {
                        extraInfo.put(obj.getLong("taxfile.id"), obj);
                    }
                }
                // Remembering the loaded type lets the new records below share it instead of
                // coming from the helper's empty object.
                dynamicObjectType = query[0].getDynamicObjectType();
            }
        }

        // Ids are generated for the gap in counts; for example, 5 files with 2 found records give
        // 3 ids, and files the filter skips leave ids unused.
        if (taxFiles.size() != extraInfo.size()) {
            ORM orm = ORM.create();
            long[] pkIds = orm.genLongIds(extraKey, taxFiles.size() - extraInfo.size());
            AtomicInteger index = new AtomicInteger(0);
            DynamicObject object;
            for (DynamicObject taxFile : taxFiles) {
                if (!whetherSetInfoToExtraInfo(taxFile, outerInfos)) {
                    continue;
                }
                long fileId = taxFile.getLong("id");
                if (extraInfo.containsKey(fileId)) {
                    continue;
                }
                if (null != dynamicObjectType) {
                    object = (DynamicObject) dynamicObjectType.createInstance();
                } else {
                    object = serviceHelper.generateEmptyDynamicObject();
                }

                // Links the new record to a stub tax file that carries only id and bsed, not to
                // the loaded tax file itself.
                DynamicObject taxFileEmpty = serviceHelper.generateEmptyDynamicObject("itc_taxfile");
                taxFileEmpty.set("id", taxFile.getLong("id"));
                taxFileEmpty.set("bsed", taxFile.get("bsed"));

                LOGGER.info("by dev queryLocalInfo taxFile.id = {} , extraKey = {}", taxFile.getLong("id"),extraKey);


                // Ids are handed out in file order from the generated batch; the records are only
                // built in memory, and this method saves nothing.
                long pkId = pkIds[index.getAndIncrement()];
                object.set("id", pkId);
                object.set("taxfile", taxFileEmpty);

                LOGGER.info("by dev queryLocalInfo object.taxFile.id = {}, extraKey = {}", object.getLong("taxfile.id"),extraKey);
                extraInfo.put(fileId, object);
            }
        }

        return extraInfo;
    }

    /**
     * Hook to choose which files get a local record; the default includes every file.
     */
    protected boolean whetherSetInfoToExtraInfo(DynamicObject taxFile, Map<String, Object> outerInfos) {
        return true;
    }

    /**
     * Returns the extra values for the whole batch, looked up per file through
     * extraKeyFromTaxFile.
     */
    protected abstract Map<K, T> extraInfos(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext, Map<String, Object> outerInfos);

    /**
     * Must return keys of the same type and form as the keys of extraInfos.
     */
    protected abstract Object extraKeyFromTaxFile(DynamicObject taxFile, Map<String, Object> outerInfo);

    /**
     * Copies extra data onto the local record; localValue and extraValue may be null, and the
     * returned result is added to the batch.
     */
    protected abstract BaseResult<DynamicObject> setValue(DynamicObject taxFile, DynamicObject localValue, T extraValue, Map<String, Object> outerInfo);

    /**
     * Runs the gatherers one after another on the same context, so a later gatherer sees local
     * records cached by an earlier one. Each receives only files still successful, and the loop
     * stops once none remain. A gatherer returning an unsuccessful batch ends the run and its
     * result replaces the accumulated one, while per-file failures just move those files from
     * success to fail here.
     */
    public static BatchResult<DynamicObject> gatherExtraInfo(List<DynamicObject> taxFiles, TaxFileOpContext taxFileOpContext) {
        BatchResult<DynamicObject> batchResult = new BatchResult<>(true, taxFiles);


        for (TaxFileInfoGather gather : GATHER_LIST) {
            List<DynamicObject> successResult = batchResult.getSuccessResult();
            if (CollectionUtils.isEmpty(successResult)) {
                break;
            }

            BatchResult<DynamicObject> result = gather.gather(successResult, taxFileOpContext);
            if (!result.isSuccess()) {
                return result;
            }

            List<ResultItem<DynamicObject>> failResultOriginal = result.getFailResultOriginal();
            if (!CollectionUtils.isEmpty(failResultOriginal)) {
                failResultOriginal.forEach(obj -> batchResult.successItemToFail(obj.getData(), obj.getMessage()));
            }
        }

        return batchResult;
    }
}
