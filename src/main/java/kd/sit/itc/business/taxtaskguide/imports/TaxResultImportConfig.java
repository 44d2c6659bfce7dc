/*
 * Holds the state shared by one tax-result import run: the form whose page cache receives
 * progress, the import log id and file url, a bounded queue of parsed rows, the template column
 * map, tax items, credential types, unique-column indexes and the tax task. The constructor
 * derives the import logger, the queue, the plugin list and the entity metadata from its
 * arguments. Apart from the constructor and feedbackProgress, the members are plain accessors.
 * feedbackProgress merges counters into a JSON string cached under "Cached_Import_Logger", and it
 * is synchronized so that concurrent callers cannot interleave their read-modify-write of that
 * entry.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sit.itc.business.common.model.TaxtemplateEntity;
import kd.sit.itc.business.taxfile.imports.plugin.ITaxImportPlugin;
import kd.sit.itc.business.taxfile.imports.plugin.ImportPluginGenerate;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

public class TaxResultImportConfig {

    private static final long serialVersionUID = 1L;
    private static Log log = LogFactory.getLog(TaxResultImportConfig.class);

    /**
     * 批量导入数据库每批数量
     */
    public static final int BATCH_IMPORT_SIZE = 500;
    /**
     * 导入缓存队列容量倍率
     */
    private static final int IMPORT_MULTIPLY_SIZE = 3;
    /**
     * 模板上传表单
     */
    private IFormView formView;
    /**
     * 导入日志ID
     */
    private Object logId;
    /**
     * 导入文件解析标识
     */
    private boolean isComplete;
    /**
     * 导入文件路径
     */
    private String url;
    /**
     * 导入文件缓存
     */
    private LinkedBlockingQueue<ImportBillData> dataQueue;
    /**
     * 导入日志对象
     */
    private ImportLogger importLogger;
    private Long taxUnitId;

    /**
     * 导入模板
     */
    private Map<Integer, TaxtemplateEntity> templateMap;
    /**
     * 个税任务
     */
    private TaxTaskEntity taxTask;
    /**
     * 导入步骤case
     */
    private TaxTaskGuideStepCaseInfo stepCaseInfo;
    /**
     * 导入主实体类型
     */
    private MainEntityType entityType;

    /**
     * 传入的 headerLineNumber 表头行数
     */
    private int headerLineNumber;
    /**
     * 传入的系统引导 op 操作
     */
    private TaxTaskGuideOpEnum opEnum;

    /**
     * 需要跟导入数据结合的缓存对象
     */
    private Map<String, Object> cacheInfoMap = new HashMap<>(16);

    /**
     * 导入插件
     */
    private List<ITaxImportPlugin> importPlugins;

    /**
     * 模板个税项目
     */
    Map<Long, TaxItemEntity> itemMap;

    Map<String, DynamicObject> credentialstype;

    /**
     * Indexes of the columns marked as unique, as passed in by the caller.
     */
    private Set<Integer> onlyFields;

    public Long getTaxUnitId() {
        return taxUnitId;
    }

    public void setTaxUnitId(Long taxUnitId) {
        this.taxUnitId = taxUnitId;
    }

    /**
     * <h2>导入线程与日志配置索引类</h2>
     *
     * @param view - 表单视图，主要用来获取缓存等等
     * @param logId - 导入日志ID
     * @param url - 导入文件路径
     * @param mainEntityId - 导入主实体id
     * @param templateMap - 导入模板
     * @param taxTask - 个税任务
     * @param onlyFields - 唯一字段
     * @param headerLineNumber - 表头行数
     * @param opEnum - 点击的按钮
     */
    public TaxResultImportConfig(IFormView view, Object logId, String url, String mainEntityId, Map<Integer, TaxtemplateEntity> templateMap,
            Map<Long, TaxItemEntity> itemMap, TaxTaskEntity taxTask, Map<String, DynamicObject> credentialstype, Set<Integer> onlyFields,
            TaxTaskGuideStepCaseInfo stepCaseInfo, int headerLineNumber, TaxTaskGuideOpEnum opEnum, Long taxUnitId) {
        this.formView = view;
        this.logId = logId;
        this.url = url;
        // The logger is built from the same file url that is stored just above.
        this.importLogger = new ImportLogger(url);
        // The capacity is BATCH_IMPORT_SIZE × IMPORT_MULTIPLY_SIZE = 500 × 3 = 1500 rows. A put on
        // a full LinkedBlockingQueue blocks, so the reader of the file can get at most three
        // database batches ahead of whoever drains the queue.
        this.dataQueue = new LinkedBlockingQueue<>(BATCH_IMPORT_SIZE * IMPORT_MULTIPLY_SIZE);
        this.templateMap = templateMap;
        this.itemMap = itemMap;
        this.credentialstype = credentialstype;
        this.onlyFields = onlyFields;
        this.taxTask = taxTask;
        this.stepCaseInfo = stepCaseInfo;
        this.headerLineNumber = headerLineNumber;
        this.opEnum = opEnum;
        // Plugins are chosen by the main entity id, the same id that is used for the metadata
        // lookup below.
        this.importPlugins = ImportPluginGenerate.generate(mainEntityId);
        // 导入主实体类型
        if (entityType == null) {
            // In a new instance the field is still null here, so the metadata for mainEntityId is
            // loaded during construction. setEntityType can replace it afterwards.
            entityType = MetadataServiceHelper.getDataEntityType(mainEntityId);
        }
        this.taxUnitId = taxUnitId;
    }

    public TaxTaskGuideOpEnum getOpEnum() {
        return opEnum;
    }

    public void setOpEnum(TaxTaskGuideOpEnum opEnum) {
        this.opEnum = opEnum;
    }

    public TaxTaskGuideStepCaseInfo getStepCaseInfo() {
        return stepCaseInfo;
    }

    public void setStepCaseInfo(TaxTaskGuideStepCaseInfo stepCaseInfo) {
        this.stepCaseInfo = stepCaseInfo;
    }

    public Set<Integer> getOnlyFields() {
        return onlyFields;
    }

    public void setOnlyFields(Set<Integer> onlyFields) {
        this.onlyFields = onlyFields;
    }

    public Map<String, DynamicObject> getCredentialstype() {
        return credentialstype;
    }

    public void setCredentialstype(Map<String, DynamicObject> credentialstype) {
        this.credentialstype = credentialstype;
    }

    public TaxTaskEntity getTaxTask() {
        return taxTask;
    }

    public void setTaxTask(TaxTaskEntity taxTask) {
        this.taxTask = taxTask;
    }

    public Map<Long, TaxItemEntity> getItemMap() {
        return itemMap;
    }

    public void setItemMap(Map<Long, TaxItemEntity> itemMap) {
        this.itemMap = itemMap;
    }

    public Map<Integer, TaxtemplateEntity> getTemplateMap() {
        return templateMap;
    }

    public void setTemplateMap(Map<Integer, TaxtemplateEntity> templateMap) {
        this.templateMap = templateMap;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public Object getLogId() {
        return logId;
    }

    public void setLogId(Object logId) {
        this.logId = logId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean complete) {
        isComplete = complete;
    }

    public LinkedBlockingQueue<ImportBillData> getDataQueue() {
        return dataQueue;
    }

    public void setDataQueue(LinkedBlockingQueue<ImportBillData> dataQueue) {
        this.dataQueue = dataQueue;
    }

    public ImportLogger getImportLogger() {
        return importLogger;
    }

    public void setImportLogger(ImportLogger importLogger) {
        this.importLogger = importLogger;
    }

    public List<ITaxImportPlugin> getImportPlugins() {
        return importPlugins;
    }

    public void setImportPlugins(List<ITaxImportPlugin> importPlugins) {
        this.importPlugins = importPlugins;
    }

    public Map<String, Object> getCacheInfoMap() {
        return cacheInfoMap;
    }

    public void setCacheInfoMap(Map<String, Object> cacheInfoMap) {
        this.cacheInfoMap = cacheInfoMap;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }


    
    public int getHeaderLineNumber() {
        return headerLineNumber;
    }

    
    public void setHeaderLineNumber(int headerLineNumber) {
        this.headerLineNumber = headerLineNumber;
    }

    /**
     * Merges one progress report into the cached JSON. Progress only moves forward unless an error
     * message is given, in which case the given value is written as is. For example, if the cache
     * holds 60, a call with 40 and no error leaves 60, but a call with 40 and errMsg set stores 40
     * plus "err". Row and count fields are written only when importLogger is non-null.
     */
    public synchronized void feedbackProgress(int progress, ImportLogger importLogger, String errMsg, int failed, int succeed, boolean doImport) {
        // formView must be set before this is called, because the page cache is obtained through
        // it.
        IPageCache cache = (IPageCache)formView.getService(IPageCache.class);
        String cachedLogStr = cache.get("Cached_Import_Logger");
        // An empty or absent cache entry starts a fresh object, so the first report builds the
        // structure from scratch.
        JSONObject map = StringUtils.isEmpty(cachedLogStr) ? new JSONObject() : JSON.parseObject(cachedLogStr);
        // fastjson's getIntValue yields 0 for a missing key, so the first report with a progress
        // above 0 sets it. A first report of exactly 0 leaves the key absent.
        if (progress > map.getIntValue("progress")) {
            map.put("progress", progress);
        }
        if (importLogger != null) {
            // Row positions and the total come from the logger, but succeed and failed come from
            // the arguments, so the caller must pass its own counts.
            map.put("rowindex", importLogger.getRowIndex());
            map.put("lastrowindex", importLogger.getLastRowIndex());
            map.put("total", importLogger.getTotal());
            map.put("succeed", succeed);
            map.put("failed", failed);
        }
        if (!StringUtils.isEmpty(errMsg)) {
            map.put("err", errMsg);
            // This unconditional write overrides the forward-only rule above, so an error report
            // can lower the shown progress.
            map.put("progress", progress);
        }
        cachedLogStr = JSON.toJSONString(map);
        log.info("Cached_Import_Logger ----> {}", cachedLogStr);
        // The whole JSON string replaces the previous entry, which is why the old value is read
        // and merged first.
        cache.put("Cached_Import_Logger", cachedLogStr);
        // saveChanges 通过反射调用，兼容不提供该方法的缓存实现
        try {
            // If the method cannot be found or the call fails, the error is only logged. The new
            // value is already in the cache by then, and the caller is not interrupted.
            Method method = cache.getClass().getMethod("saveChanges");
            method.invoke(cache);
        } catch (final Exception e) {
            log.error(e);
        }
    }

}
