/*
 * Drives the confirm-and-validate dialog chain that leads up to exporting the individual income
 * tax declaration report from the task guide step. validateExport loads the tax data rows and
 * hands them to showTips. showTips caches their ids, tax files and tax units in the page cache and
 * asks the user to confirm. Each later step runs in a new request and is reached through
 * confirmCallBackMethods, keyed by the callback id given to showConfirm. These steps check source
 * data versions or calculation status, open the tax template form, and finally start the
 * multi-threaded export through openExportReportProgressBar. showResultMsgAfterOp turns an
 * operation's batch result into notifications and a log entry.
 */
package kd.sit.itc.business.taxtaskguide;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtaskguide.model.SrcStatus;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.business.taxtaskguide.task.SitLogServiceHelper;
import kd.sit.itc.business.taxtaskguide.task.TaskGuideReportExportTask;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.DataHolder;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.async.enums.MultiThreadCase;

/**
 * 申报跟踪-步骤向导-导出个税申报表Helper
 */
public class TaxTaskDataExportViewHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxTaskDataExportViewHelper.class);
    // 缓存当前申报数据上下文
    private static final String CACHE_KEY_BETWEEN_REQUEST = "dataOfPrevRequest";

    /**
     * 校验导出申报表
     */
    public static BatchResult<DynamicObject> validateExport(IFormView view, TaxTaskEntity taxTaskEntity,
                                                            TaxTaskGuideStepCaseInfo stepCaseInfo, ListSelectedRowCollection selectedRows,
                                                            DataHolder<Boolean> deal, AbstractFormPlugin plugin) {
        // The page cache is the only state carried between these static methods. Each confirm
        // dialog ends the current request, so every value a later step needs must be put here
        // first.
        IPageCache pageCache = plugin.getPageCache();
        // Starts as the number of selected rows. When nothing is selected it is replaced below by
        // the number of rows loaded for the whole tab.
        int count = selectedRows.size();
        BillList billList = view.getControl("billlistap");
        // 未选中数据。默认导出当前页签下所有数据
        if (count == 0) {
            // The false flag loads every row of the current tab rather than only the selected
            // ones. An empty result stops here with an error result, so no dialog is shown.
            List<DynamicObject> taxDataDys = TaxTaskGuideViewHelper.loadTaxData(taxTaskEntity, stepCaseInfo, billList, false);
            count = taxDataDys.size();
            if (count == 0) {
                return new BatchResult<DynamicObject>(false, null).ofStatus(ResultStatusEnum.ERROR.getCode())
                        .ofMessage(ResManager.loadKDString("暂无数据可以导出。", "TaxTaskDataExportViewHelper_0", "sit-itc-business", new Object[0]));
            }
            // Records how many rows the export covers, for example 35 when nothing is selected and
            // the tab holds 35 rows.
            pageCache.put("exportTotal", String.valueOf(count));
            return showTips(view, taxTaskEntity, stepCaseInfo, deal, plugin, taxDataDys);
        } else {
            // 选中了数据。按选中的数据进行导出申报表
            List<DynamicObject> taxDataDys = TaxTaskGuideViewHelper.loadTaxData(taxTaskEntity, stepCaseInfo, billList, true);
            // Here exportTotal is the selected row count, not the size of the loaded list.
            pageCache.put("exportTotal", String.valueOf(count));
            return showTips(view, taxTaskEntity, stepCaseInfo, deal, plugin, taxDataDys);
        }
    }

    /**
     * 弹窗提示用户
     */
    public static BatchResult<DynamicObject> showTips(IFormView view, TaxTaskEntity taxTaskEntity,
                                                      TaxTaskGuideStepCaseInfo stepCaseInfo, DataHolder<Boolean> deal,
                                                      AbstractFormPlugin plugin, List<DynamicObject> taxDataDys) {
        // 判断是否存在刷算区间离职未释放的情况,存在则获取人员的personIndexId
        List<Long> releasePersonIndexIds = Lists.newArrayListWithExpectedSize(taxDataDys.size());
        // Only rows whose tax file status is "C" are collected. Their person index ids decide
        // whether the confirm dialog is shown at all.
        for (DynamicObject dy : taxDataDys) {
            if ("C".equals(dy.getString("taxfile.status"))) {
                releasePersonIndexIds.add(dy.getLong("taxperson.personindexid"));
            }
        }
        // 为空直接return,不弹窗提示
        if (CollectionUtils.isEmpty(releasePersonIndexIds)) {
            // With no such row, this returns before anything is cached or any dialog is shown, and
            // deal is left unchanged.
            return null;
        }
        // A null app info also ends the method quietly, the same way as the empty check above.
        DynamicObject appInfo = SITCertCommonHelper.queryAppInfoByCountryId(1000001L);
        if (appInfo == null) {
            return null;
        }
        // 缓存当前申报数据上下文
        TaxTaskGuideCacheData from = TaxTaskGuideCacheData.from(new BatchResult<>(true, null), taxTaskEntity, stepCaseInfo, TaxTaskGuideOpEnum.EXPORT_REPORT);
        // Stores the task, step and operation under dataOfPrevRequest so the confirm callback
        // request can rebuild its context.
        plugin.getPageCache().put(CACHE_KEY_BETWEEN_REQUEST, SerializationUtils.toJsonString(from));


        // Maps each tax data id, as a string, to its tax file id. The linked map keeps the order
        // in which the rows were loaded.
        Map<String, Long> declaredTaxDataMap = Maps.newLinkedHashMapWithExpectedSize(taxDataDys.size());
        // Groups tax data ids by tax unit name. openExportReportProgressBar later hands this
        // grouping to the export task.
        Map<String, List<Long>> declaredTaxUnitDataMap = new HashMap<>();
        // 已申报个税数据的纳税单位，用于过滤个税数据
        Set<Long> taxUnitIds = new HashSet<>();

        // Always true at this point, because the status "C" loop above found at least one row.
        if (!CollectionUtils.isEmpty(taxDataDys)) {
            for (DynamicObject taxDataDy : taxDataDys) {
                String taxDataId = taxDataDy.getString("id");
                Long taxFileId = taxDataDy.getLong("taxfile.id");
                declaredTaxDataMap.put(taxDataId, taxFileId);
                String taxUnitName = taxDataDy.getString("taxunit.name");
                List<Long> taxDataIds = declaredTaxUnitDataMap.computeIfAbsent(taxUnitName, k -> new ArrayList<>());
                // The id was read as a string for the map key and is parsed back to long here. A
                // non-numeric id would throw NumberFormatException.
                taxDataIds.add(Long.parseLong(taxDataId));
                Long taxUnitId = taxDataDy.getLong("taxunit.id");
                // The set removes duplicates, so many rows from one tax unit give a single id.
                // validateAllReferedAndChecked uses these ids to find unselected tax data.
                taxUnitIds.add(taxUnitId);
            }
            // 放入缓存
            plugin.getPageCache().put("declaredPersonMap", SerializationUtils.toJsonString(declaredTaxDataMap));
            plugin.getPageCache().put("declaredTaxUnitDataMap", SerializationUtils.toJsonString(declaredTaxUnitDataMap));
            plugin.getPageCache().put("taxUnitIds", SerializationUtils.toJsonString(taxUnitIds));
            // The callback id "Tips" tells confirmCallBackMethods to start the version or
            // calculation checks once the user presses OK.
            view.showConfirm(ResManager.loadKDString("当前操作将会锁定个税记录并导出申报表，是否继续？", "TaxTaskDataExportViewHelper_1", "sit-itc-business", new Object[0]), null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("confirm:" + TaxTaskGuideOpEnum.EXPORT_REPORT.getCode(), plugin), null, "Tips");
        }

        // Setting deal to false signals the caller to stop its own processing, because the flow
        // continues in the confirm callback.
        deal.set(false);
        return null;
    }

    /**
     * 确认回调方法
     */
    public static BatchResult<DynamicObject> confirmCallBackMethods(IFormView view, TaxTaskEntity taxTaskEntity,
                                                                    TaxTaskGuideStepCaseInfo stepCaseInfo, String customVaule,
                                                                    AbstractFormPlugin plugin) {
        // Only the "updateTaxDataComfirm" branch assigns result. The other branches return null
        // even when the method they call produces a value.
        BatchResult<DynamicObject> result = null;
        DataHolder<Boolean> dealReport = new DataHolder<>(false);
        switch (customVaule) {
            // 用户点击确认后把弹窗提示去掉，进入校验流程
            case "Tips":
                // Written by showTips in an earlier request. An empty map means there is nothing
                // to export, so the check is skipped.
                String personMapJson = plugin.getPageCache().get("declaredPersonMap");
                Map<String, Long> declaredTaxDataMap = SerializationUtils.fromJsonString(personMapJson, Map.class);
                if (declaredTaxDataMap.size() == 0) {
                    return null;
                }
                /**
                 * 导入申报，按照个税记录关联的版本信息导出申报表。 刷算和申报，按照个税源数据的当前版本导出申报表
                 * 如果是导入申报方式，直接校验个税源数据版本是否最新
                 * 如果是刷算申报方式，直接校验是否存在计算失败的数据
                 */
                if (TaxTaskTypeEnum.TAX_IMPORT.getCode().equals(taxTaskEntity.getTaxTaskType())) {
                    // For import tasks only the source data version is checked. For other task
                    // types, validateCalFailData checks the calculation status instead.
                    validateTaxDataVersion(view, taxTaskEntity, stepCaseInfo, declaredTaxDataMap, dealReport, plugin);
                } else {
                    validateCalFailData(view, taxTaskEntity, stepCaseInfo, declaredTaxDataMap, dealReport, plugin);
                }

                break;
            // 申报源数据更新导入
            case "updateTaxDataComfirm":
                // The ids cached by validateTaxDataVersion. They are the tax file ids of the
                // source data that should be re-referenced before exporting.
                String taxSrcDataIdsJson = plugin.getPageCache().get("updateTaxSrcDataIds");
                Set<Long> taxSrcDataIds = SerializationUtils.fromJsonString(taxSrcDataIdsJson, Set.class);
                result = doReferTaxSrcData(view, taxTaskEntity, stepCaseInfo, taxSrcDataIds, dealReport, plugin);
                break;
            case "confirmReferedAndSelected":
                DataHolder<Boolean> dealEx = new DataHolder<>(false);
                // The user accepted the warning about unimported or unselected data, so the export
                // starts directly with a fresh holder.
                openExportReportProgressBar(view, taxTaskEntity, dealEx, stepCaseInfo, plugin);
                break;
            default:
                break;
        }
        return result;
    }

    /*
     * 更新源数据
     * */
    private static BatchResult<DynamicObject> doReferTaxSrcData(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, Set<Long> taxSrcDataIds, DataHolder<Boolean> deal, AbstractFormPlugin plugin) {
        // Refreshes the referenced source data first, so the template form opens against the
        // updated records.
        TaxTaskGuideViewHelper.refRawData(view, taxTaskEntity, stepCaseInfo, new ArrayList<>(taxSrcDataIds));
        String personMapJson = plugin.getPageCache().get("declaredPersonMap");
        Map<String, Long> declaredTaxDataMap = SerializationUtils.fromJsonString(personMapJson, Map.class);
        // Passes true for countTipsFlag. This is the only path that does so, marking that the data
        // was just refreshed.
        return openTaxTemplateWindow(view, taxTaskEntity, stepCaseInfo, declaredTaxDataMap, deal, plugin, true);
    }

    /**
     * 校验个税申报数据版本是否最新
     */
    public static BatchResult<DynamicObject> validateTaxDataVersion(IFormView view, TaxTaskEntity taxTaskEntity,
                                                                    TaxTaskGuideStepCaseInfo stepCaseInfo,
                                                                    Map<String, Long> declaredTaxDataMap,
                                                                    DataHolder<Boolean> deal, AbstractFormPlugin plugin) {
        // 表单维度上个税源数据-标签页-过滤条件还原：除了状态
        Set<Long> taxFileIds = new HashSet<>(declaredTaxDataMap.values());
        // Keeps only source data for the declared tax files whose status is "D" or whose business
        // status is below REFER. Either case counts as not yet the version used for export.
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("taxfile.id", "in", taxFileIds));
        qFilters.add(new QFilter("status", "=", "D").or(new QFilter("bizstatus", "<", TaxDataBizStatusEnum.REFER.getCode())));
        // 过滤查询出历史版本数据
        TaxTaskGuideServiceHelper.packageFiltersForSrcData(qFilters, taxTaskEntity, stepCaseInfo);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxrawdata");
        // Only ids, tax file ids and status fields are read, because the result is used only to
        // decide whether to prompt.
        DynamicObject[] taxSrcDataDys = helper.query("id,taxfile.id,status,bizstatus", qFilters.toArray(new QFilter[0]));
        if (!ArrayUtils.isEmpty(taxSrcDataDys)) {
            // 查询需要进行源数据引用的个税档案信息
            Set<Long> needTobeUpdatedSrcDataIds = Sets.newHashSetWithExpectedSize(taxSrcDataDys.length);
            Set<Long> logNeedTobeUpdatedSrcDataIds = Sets.newHashSetWithExpectedSize(taxSrcDataDys.length);
            for (DynamicObject taxSrcDataDy : taxSrcDataDys) {
                // Despite the variable name, this set collects tax file ids. It is what gets
                // cached for refRawData, while the next set collects source data ids for the log
                // only.
                needTobeUpdatedSrcDataIds.add(taxSrcDataDy.getLong("taxfile.id"));
                logNeedTobeUpdatedSrcDataIds.add(taxSrcDataDy.getLong("id"));
            }
            LOGGER.info("logNeedTobeUpdatedSrcDataIds is {}", logNeedTobeUpdatedSrcDataIds);
            // 提示信息："是否使用个税源数据的最新版本导出申报表？"
            view.showConfirm(ResManager.loadKDString("是否使用个税源数据的最新版本导出申报表？", "TaxTaskDataExportViewHelper_2", "sit-itc-business", new Object[0]), null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("confirm:" + TaxTaskGuideOpEnum.EXPORT_REPORT.getCode(), plugin), null, "updateTaxDataComfirm");
            plugin.getPageCache().put("updateTaxSrcDataIds",
                    SerializationUtils.toJsonString(needTobeUpdatedSrcDataIds));
            deal.set(false);
            return null;
        } else {
            // With no stale source data, the flow goes straight to the template form without the
            // refreshed-data hint.
            return openTaxTemplateWindow(view, taxTaskEntity, stepCaseInfo, declaredTaxDataMap, deal, plugin, false);
        }
    }


    /**
     * Opens the tax template selection form as a modal dialog and leaves the next step to the
     * close callback "confirmTaxExportTemplate". The count shown is the number of declared tax
     * data rows, for example 35 entries give 35.
     */
    private static BatchResult<DynamicObject> openTaxTemplateWindow(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, Map<String, Long> declaredTaxDataMap, DataHolder<Boolean> deal, AbstractFormPlugin plugin, boolean countTipsFlag) {
        // 传入场景参数
        Long taxCategoryId = stepCaseInfo.getTabValue();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("sitbs_usetaxtemplate");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("scene", "2");
        formShowParameter.setCustomParam("taxcategory", taxCategoryId);
        formShowParameter.setCustomParam("count", declaredTaxDataMap.size());
        formShowParameter.setCustomParam("countTipsFlag", String.valueOf(countTipsFlag));
        // When the modal closes, the plugin receives a close event with this action id. Nothing
        // more happens in this request.
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "confirmTaxExportTemplate"));
        view.showForm(formShowParameter);

        // deal is set to false because the flow now waits for the modal to close.
        deal.set(false);
        return null;
    }

    /**
     * 校验是否存在未选中数据场景、所有数据是否已被引用
     */
    public static void validateAllReferedAndChecked(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, AbstractFormPlugin plugin) {
        // Reads the ids, tax files and tax units cached by showTips. This method therefore
        // requires that showTips ran earlier in the same page.
        String personMapJson = plugin.getPageCache().get("declaredPersonMap");
        Map<String, Long> declaredTaxDataMap = SerializationUtils.fromJsonString(personMapJson, Map.class);
        String taxUnitIdsJson = plugin.getPageCache().get("taxUnitIds");
        Set<Long> taxUnitIds = SerializationUtils.fromJsonString(taxUnitIdsJson, Set.class);

        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("taxfile.id", "in", declaredTaxDataMap.values()));
        TaxTaskGuideServiceHelper.packageFiltersForSrcData(qFilters, taxTaskEntity, stepCaseInfo);
        // The business status filter is added after packageFiltersForSrcData, so it applies on top
        // of whatever filters that helper adds.
        qFilters.add(new QFilter("bizstatus", "<", TaxDataBizStatusEnum.REFER.getCode()));

        // 查询未引用的个税源数据
        HRBaseServiceHelper rawDataHelper = new HRBaseServiceHelper("itc_taxrawdata");
        DynamicObject[] taxSrcDataDys = rawDataHelper.query("id,taxunit", qFilters.toArray(new QFilter[0]));
        // Source data of the declared tax files that has not yet been referenced into the task.
        List<DynamicObject> needTobeReferedTaxSrcDatas = Arrays.stream(taxSrcDataDys).collect(Collectors.toList());

        //  查询当前任务页签下未选中的个税数据
        TaxCategoryEntity taxCategoryEntity = taxTaskEntity.getTaxCategory(stepCaseInfo.getTabValue());
        HRBaseServiceHelper taxDataHelper = new HRBaseServiceHelper("itc_taxdata");
        // Collects this task's tax data in the same tax units and tax category, excluding status
        // "E". The rows are then compared with the declared ones.
        QFilter taxDataFilter = new QFilter("taxtask.id", "=", taxTaskEntity.getId());
        taxDataFilter.and(new QFilter("taxfile.taxunit.id", "in", taxUnitIds));
        taxDataFilter.and(new QFilter("taxcategory.id", "=", taxCategoryEntity.getId()));
        taxDataFilter.and(new QFilter("status", "!=", "E"));
        DynamicObject[] taxDataDys = taxDataHelper.query("id,taxfile.taxunit,taxcategory", new QFilter[]{taxDataFilter});
        List<DynamicObject> needTobeSelectedTaxDatas = new ArrayList<>();
        if (!ArrayUtils.isEmpty(taxDataDys)) {
            for (DynamicObject taxDataDy : taxDataDys) {
                // The map keys are string ids, so the id is read as a string for the lookup. Rows
                // that are not among the declared data count as unselected.
                if (!declaredTaxDataMap.containsKey(taxDataDy.getString("id"))) {
                    needTobeSelectedTaxDatas.add(taxDataDy);
                }
            }
        }

        // 如果不存在需要引用和未选中的数据，执行后续步骤。否则提示用户需要选择或者引用数据
        if (needTobeReferedTaxSrcDatas.size() == 0 && needTobeSelectedTaxDatas.size() == 0) {
            DataHolder<Boolean> dealEx = new DataHolder<>(false);
            openExportReportProgressBar(view, taxTaskEntity, dealEx, stepCaseInfo, plugin);
        } else {
            LOGGER.info("needTobeReferedTaxSrcDatas size is {}", needTobeReferedTaxSrcDatas.size());
            LOGGER.info("needTobeSelectedTaxDatas size is {}", needTobeSelectedTaxDatas.size());
            // Keyed by tax unit id, so a unit that appears in both lists or many times is named
            // only once in the prompt.
            Map<Long, DynamicObject> showTipsTaxUnitMap = new HashMap<>();

            if (needTobeReferedTaxSrcDatas.size() != 0) {
                for (DynamicObject taxSrcData : needTobeReferedTaxSrcDatas) {
                    DynamicObject taUnit = taxSrcData.getDynamicObject("taxunit");
                    // Source data holds the tax unit directly, while tax data reaches it through
                    // its tax file.
                    showTipsTaxUnitMap.put(taUnit.getLong("id"), taUnit);
                }
            }

            if (needTobeSelectedTaxDatas.size() != 0) {
                for (DynamicObject taxData : needTobeSelectedTaxDatas) {
                    DynamicObject taUnit = taxData.getDynamicObject("taxfile.taxunit");
                    showTipsTaxUnitMap.put(taUnit.getLong("id"), taUnit);
                }
            }

            List<String> taxUnitNames = showTipsTaxUnitMap.values().stream().map(dy -> dy.getString("name")).collect(Collectors.toList());
            // 提示信息："纳税单位“A”、“B”中的个税源数据没有全部导入到个税任务中或者没有全部选择导出，是否继续？"
            StringJoiner stringJoiner = new StringJoiner("”、“", "“", "”");
            for (String taxUnitName : taxUnitNames) {
                stringJoiner.add(taxUnitName);
            }
            String msg = ResManager.loadKDString("纳税单位%s中的个税源数据没有全部导入到个税任务中或者没有全部选择导出，是否继续？", "TaxTaskDataExportViewHelper_3", "sit-itc-business", new Object[0]);
            // 按照括号进行拼接
            String tip = String.format(Locale.ROOT, msg, stringJoiner.toString());
            // 缓存当前申报数据上下文
            TaxTaskGuideCacheData from = TaxTaskGuideCacheData.from(new BatchResult<>(true, null), taxTaskEntity, stepCaseInfo, TaxTaskGuideOpEnum.EXPORT_REPORT);
            // The context is cached again so that the "confirmReferedAndSelected" callback can
            // rebuild the task and step.
            plugin.getPageCache().put(CACHE_KEY_BETWEEN_REQUEST, SerializationUtils.toJsonString(from));
            view.showConfirm(tip, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("confirm:" + TaxTaskGuideOpEnum.EXPORT_REPORT.getCode(), plugin), null, "confirmReferedAndSelected");
        }
    }


    /**
     * 导出申报表多线程进度条查询
     */
    public static BatchResult<DynamicObject> openExportReportProgressBar(IFormView view, TaxTaskEntity taxTaskEntity, DataHolder<Boolean> dealEx, TaxTaskGuideStepCaseInfo stepCaseInfo, AbstractFormPlugin plugin) {
        // The tax unit grouping cached by showTips drives the export. Each entry maps a unit name
        // to its tax data ids.
        String declaredTaxUnitDataMapJson = plugin.getPageCache().get("declaredTaxUnitDataMap");
        Map<String, List<Long>> declaredTaxUnitDataMap = SerializationUtils.fromJsonString(declaredTaxUnitDataMapJson, Map.class);
        LOGGER.info("declaredTaxUnitDataMap is {}", declaredTaxUnitDataMap.toString());
        TaskGuideReportExportTask task = new TaskGuideReportExportTask(view, taxTaskEntity, stepCaseInfo, plugin);
        // BY_PROVIDER lets the task supply its own work items, which prepareDataItem builds from
        // the grouping before execution.
        task.setHandleCase(MultiThreadCase.BY_PROVIDER);
        task.prepareDataItem(declaredTaxUnitDataMap);
        // The export runs on the export prepare pool and the export data handling pool, and the
        // caller's dealEx is set to false.
        MultiThreadTaskExecutor.execute(task, true,
                SITThreadPoolFactory.getExportPrepareThreadPool(),
                SITThreadPoolFactory.getExportHanddataThreadPool());
        dealEx.set(false);
        return null;
    }


    /**
     * 公共的展示信息
     */
    public static void showResultMsgAfterOp(BatchResult<Map<String, Object>> result, String option, IFormView view) {
        // A failed batch shows only its message, with no log entry and no result form.
        if (!result.isSuccess()) {
            view.showErrorNotification(result.getMessage());
            return;
        }
        List<ResultItem<Map<String, Object>>> failResult = result.getFailResultOriginal();
        List<Map<String, Object>> successResult = result.getSuccessResult();
        // With no failed items, a success notification gives the success count and the same text
        // is written to the log.
        if (CollectionUtils.isEmpty(failResult)) {
            // 存在成功数据
            String msg = ResManager.loadKDString("{0}操作完成，成功{1}条。", "TaxTaskDataExportViewHelper_8", "sit-itc-business", option, successResult.size());
            view.showSuccessNotification(msg);
            SitLogServiceHelper.addLog(view, option, msg);
        } else {

            int successSize = successResult.size();
            int failSize = failResult.size();
            // 记录原始失败size，用于后续遍历
            int failSizeOld = failSize;
            int totalSize = failSize + successSize;
            Map<Integer, List<Map<String, Object>>> status = result.failDataGroupByStatus();
            for (Map.Entry<Integer, List<Map<String, Object>>> entry : status.entrySet()) {
                // Failures whose status code is below ERROR are counted as successes in the title.
                // For example, 8 successes and 4 failures, one of them below ERROR, give a total
                // of 12, 9 successes and 3 failures.
                if (entry.getKey() < ResultStatusEnum.ERROR.getCode()) {
                    int size = entry.getValue().size();
                    failSize -= size;
                    successSize += size;
                }
            }
            String title = ResManager.loadKDString("{0}操作完成，共{1}条，成功{2}条，失败{3}条。", "TaxTaskDataExportViewHelper_9", "sit-itc-business", option, totalSize, successSize, failSize);
            // 添加日志
            SitLogServiceHelper.addLog(view, option, title);
            // 弹出msg记录提示用户
            List<String> allMsg = new ArrayList<>(failSizeOld);

            // All original failure messages are shown, including those counted as successes above.
            for (int i = 0; i < failSizeOld; i++) {
                String message = failResult.get(i).getMessage();
                allMsg.add(message);
            }
            // The title and the messages are shown in the shared operation result form rather than
            // in a notification.
            FormShowParameter parameter = SITShowFormServiceHelper.getOperationResultParameter(option, title, allMsg);
            view.showForm(parameter);
        }
    }


    /**
     * 校验计算失败的数据
     */
    private static BatchResult<DynamicObject> validateCalFailData(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, Map<String, Long> declaredTaxDataMap, DataHolder<Boolean> dealReport, AbstractFormPlugin plugin) {
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("taxfile.id", "in", declaredTaxDataMap.values()));
        // The helper's filters are reused for the tax file, task and step. Its calculation status
        // condition is then removed and replaced by the one built below.
        TaxTaskGuideServiceHelper.packageFiltersForSrcData(qFilters, taxTaskEntity, stepCaseInfo);
        // 删掉刷算状态条件
        qFilters.removeIf(qFilter -> "taxdatabasic.calstatus".equals(qFilter.getProperty()));
        // 查询未计算的、已计算但未接收的
        QFilter calFilter = new QFilter("taxdatabasic.calstatus", "=", YesOrNoEnum.YES.getCode());
        QFilter notRecFilter = new QFilter("taxdatabasic.srcstatus", "<", SrcStatus.RECEIVED.getCode());
        QFilter notCalFilter = new QFilter("taxdatabasic.calstatus", "=", YesOrNoEnum.NO.getCode());
        // The combined condition is added through notCalFilter. It matches rows that are not
        // calculated, or calculated but whose source status is below RECEIVED.
        QFilter calNotRecFilter = calFilter.and(notRecFilter);
        notCalFilter.or(calNotRecFilter);
        qFilters.add(notCalFilter);

        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxrawdata");
        // Tax file number, person name and raw calculation task are read so each blocking record
        // can be named in the message.
        DynamicObject[] calFailDys = helper.query("id,taxdatabasic.calstatus,taxdatabasic.calstatus,taxfile.number,taxperson.name,taxdatabasic.rawcaltask.number,taxdatabasic.rawcaltask.name", qFilters.toArray(new QFilter[0]));

        // Any match blocks the export. The user sees one line per record and the template form is
        // not opened.
        if (!ArrayUtils.isEmpty(calFailDys)) {
            List<String> errorMessageResult = new ArrayList<>(16);
            String totalMsg = ResManager.loadKDString("个税任务中还有未计算成功的记录，无法导出申报表。", "TaxTaskDataExportViewHelper_10", "sit-itc-business", new Object[0]);
            String operationName = ResManager.loadKDString("导出个税申报表", "TaxTaskDataExportViewHelper_7", "sit-itc-business", new Object[0]);

            for (DynamicObject calFailDy : calFailDys) {
                StringBuilder tipBuilder = new StringBuilder();
                String taxFileNumber = calFailDy.getString("taxfile.number");
                String taxPersonName = calFailDy.getString("taxperson.name");
                String calTaskNumber = calFailDy.getString("taxdatabasic.rawcaltask.number");
                String calTaskName = calFailDy.getString("taxdatabasic.rawcaltask.name");
                // 【工号】【姓名】在【计算任务编码】【计算任务名称】存在计算失败的记录。
                tipBuilder.append(MessageFormat.format(ResManager.loadKDString("{0}{1}在{2}{3}存在计算失败的记录。", "TaxTaskDataExportViewHelper_11", "sit-itc-business", new Object[0]), taxFileNumber, taxPersonName, calTaskNumber, calTaskName));
                errorMessageResult.add(tipBuilder.toString());
            }
            FormShowParameter parameters = SITShowFormServiceHelper.getOperationResultParameter(operationName, totalMsg, errorMessageResult);
            view.showForm(parameters);
            // dealReport is set to false because the export stops here. The result form is the
            // only feedback.
            dealReport.set(false);
        } else {
            // No uncalculated or unreceived data was found, so the flow moves on to template
            // selection without the refreshed-data hint.
            return openTaxTemplateWindow(view, taxTaskEntity, stepCaseInfo, declaredTaxDataMap, dealReport, plugin, false);
        }
        return null;
    }


}
