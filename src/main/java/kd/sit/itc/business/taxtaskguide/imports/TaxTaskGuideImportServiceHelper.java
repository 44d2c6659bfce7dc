/*
 * Helpers for the import steps of the tax task guide: opening the modal for choosing an import
 * template, opening the importing page, and checking or rolling back imported data. getTaxUnitIds
 * narrows a task's tax units in three steps. It keeps units that have basic tax data rows in the
 * right status, then units shared with the task, then, for users who are not super users, units
 * the user has permission for. showSelectForm uses that result to open the template form. The
 * importing page reads "head", "headerLineNumber" and "templateId" from the view's page cache, so
 * those entries must be stored before openImportingPage runs. Each form opened here passes its
 * close result back through a CloseCallBack built from className and actionId.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.entity.TaxUnitEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BatchResult;

import org.apache.commons.lang3.StringUtils;

/**
 * TaxTaskGuideImportServiceHelper
 */
public class TaxTaskGuideImportServiceHelper {
    private static final Log LOG = LogFactory.getLog(TaxTaskGuideImportServiceHelper.class);

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private TaxTaskGuideImportServiceHelper() {
    }

    /**
     * 展示选择导入模板的页面
     *
     * @param view 页面实例
     * @param taxTaskEntity 个税任务
     */
    public static void showSelectForm(
            IFormView view, long taxGroupId, String scene, String className, String actionId, TaxTaskEntity taxTaskEntity) {

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("itc_selectimporttpl");
        parameter.setCustomParam("scene", scene);
        parameter.setCustomParam("taxgroup", taxGroupId);

        // 任务只有一个税务单元时传递
        Long[] taxUnitIds = getTaxUnitIds(taxTaskEntity);
        // A single remaining unit is also passed on its own so the form can preselect it; for
        // example, [101] sets taxUnitId to 101, while [101, 102] sets only taxUnitIds.
        if (!ArrayUtils.isEmpty(taxUnitIds) && taxUnitIds.length == 1) {
            parameter.setCustomParam("taxUnitId", taxUnitIds[0]);
        }
        // The full array is always sent, even when it is empty.
        parameter.setCustomParam("taxUnitIds", taxUnitIds);
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        CloseCallBack cb = new CloseCallBack(className, actionId);
        parameter.setCloseCallBack(cb);
        view.showForm(parameter);
    }


    /**
     * 个税任务和个税申报数据的税务单元交集，如果有权限，再加权限,过滤出有权限的
     *
     * @param taskEntity 任务实体
     * @return System.Long[]
     */
    public static Long[] getTaxUnitIds(TaxTaskEntity taskEntity) {
        // 个税任务税务单元
        Map<Long, TaxUnitEntity> taxUnitMap = taskEntity.getTaxUnitMap();
        // This is a live key view of the task's map, used as both the "in" filter and the
        // candidate set for the intersection below.
        Set<Long> taxUnitIds = taxUnitMap.keySet();
        QFilter taxTaskFilter = new QFilter("taxtask.id", "=", taskEntity.getId());
        QFilter taxUnitFilter = new QFilter("taxunit.id", "in", taxUnitIds);
        // Rows whose status is "D" or "E" are left out, so their tax units never count as having
        // data.
        QFilter statusFilter = new QFilter("status", "not in", Arrays.asList("D", "E"));
        List<QFilter> filters = Lists.newArrayList(taxTaskFilter, taxUnitFilter, statusFilter);
        // 个税申报基础资料税务单元
        DataSet dataSet = null;
        Set<Long> set = new HashSet<>(16);
        try {
            dataSet = QueryServiceHelper.queryDataSet(TaxTaskGuideServiceHelper.class.getName(),
                    "itc_taxdatabasic",
                    "taxunit.id",
                    filters.toArray(new QFilter[0]), StringUtils.EMPTY);
            // This early return still passes through the finally block, so the DataSet is always
            // closed.
            if (dataSet.isEmpty()) {
                return new Long[0];
            }
            // distinct() removes repeated rows before each unit id is collected into the set.
            dataSet.distinct().forEach(e -> set.add(e.getLong("taxunit.id")));
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        if (CollectionUtils.isEmpty(set)) {
            return new Long[0];
        }
        // 个税任务和个税申报数据的去交集
        Set<Long> tmpSet = Sets.newHashSetWithExpectedSize(taxUnitIds.size());
        for (Long taxUnitId : taxUnitIds) {
            if (set.contains(taxUnitId)) {
                tmpSet.add(taxUnitId);
            }
        }
        if (CollectionUtils.isEmpty(tmpSet)) {
            return new Long[0];
        }
        // 在加上权限的过滤
        if (!SITPermissionServiceHelper.isSuperUser()) {
            // 根据用户id、业务项、单据标识、权限标识，查询可访问到的税务单元
            Set<Long> permItem = SITPermissionServiceHelper.getTaxUnitSetByPermItem(RequestContext.get().getCurrUserId(), "17/+CT1QBPNP", "itc_taxdata", "47150e89000000ac");
            if (permItem != null) {
                tmpSet.retainAll(permItem);
            }
        }
        if (CollectionUtils.isEmpty(tmpSet)) {
            return new Long[0];
        }

        // The array is filled in HashSet iteration order, so callers cannot rely on any ordering
        // of the ids.
        Long[] reArr = new Long[tmpSet.size()];
        int index = 0;
        for (Long aLong : tmpSet) {
            reArr[index] = aLong;
            index++;
        }
        return reArr;
    }

    /**
     * 打开导入 页面
     * @param returnData returnData
     * @param view view
     * @param taxTaskEntity taxTaskEntity
     * @param className className
     * @param actionId actionId
     * @param entityId entityId
     * @param stepCaseInfo stepCaseInfo
     * @param opName opName
     * @param plugin plugin
     */
    public static void openImportingPage(Map<Long, String> returnData, IFormView view, TaxTaskEntity taxTaskEntity, String className,
                                         String actionId, String entityId, TaxTaskGuideStepCaseInfo stepCaseInfo, String opName,
                                         AbstractFormPlugin plugin) {
        // A null or empty selection means nothing was chosen, so no page opens.
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        // Only the first entry is used, as a tax unit id mapped to the uploaded file URL; any
        // other entries are ignored.
        Map.Entry<Long, String> next = returnData.entrySet().iterator().next();
        Long taxUnitId = next.getKey();
        String url = next.getValue();
        IPageCache pageCache = view.getPageCache();
        String templateId = pageCache.get("templateId");
        LOG.info("url:{}--------------TaxunitId:{}----------templateId:{}---", url, taxUnitId, templateId);
        // When the template does not match the task, the URL and unit are kept in the page cache
        // so the "TaxItemConfirm" callback on the plugin can continue the import after the user
        // answers.
        if (!TaxTaskGuideServiceHelper.checkTaskSnapShotWithTaxtemplate(templateId, taxTaskEntity)) {
            // 导入模板包含的个税项目与个税任务不一致，是否继续导入？
            pageCache.put("importUrl", url);
            pageCache.put("importTaxUnit", String.valueOf(taxUnitId));
            String msg = ResManager.loadKDString("导入模板包含的个税项目与个税任务不一致，是否继续导入？", "TaxTaskGuideImportServiceHelper_1", "sit-itc-business");
            view.showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("TaxItemConfirm", plugin));
        } else {
            // An empty URL also raises a confirm with the same callback id, but nothing is cached
            // for it.
            if (StringUtil.isEmpty(url)) {
                // 文件不存在，请检查文件上传情况
                String msg = ResManager.loadKDString("文件不存在，请检查文件上传情况", "TaxTaskGuideImportServiceHelper_3", "sit-itc-business");
                view.showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("TaxItemConfirm", plugin));

            } else {
                // Hands off to the overload, which reads the rest of its input from the page
                // cache.
                openImportingPage(url, view, taxTaskEntity, className, actionId, entityId, stepCaseInfo, opName, taxUnitId);
            }
        }
    }

    /**
     * 打开导入中的 页面
     * @param url url
     * @param view view
     * @param taxTaskEntity taxTaskEntity
     * @param className className
     * @param actionId actionId
     * @param entityId entityId
     * @param stepCaseInfo stepCaseInfo
     * @param opName opName
     * @param taxUnitId taxUnitId
     */
    public static void openImportingPage(String url, IFormView view, TaxTaskEntity taxTaskEntity, String className, String actionId, String entityId,
                                         TaxTaskGuideStepCaseInfo stepCaseInfo, String opName, Long taxUnitId) {
        // A blank URL or a blank cached "head" makes the method return quietly without opening
        // anything.
        if (StringUtils.isBlank(url)) {
            return;
        }

        IPageCache pageCache = view.getPageCache();

        String head = pageCache.get("head");
        String headerLineNumber = pageCache.get("headerLineNumber");
        String templateId = pageCache.get("templateId");
        if (StringUtils.isBlank(head)) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("itc_taxresultimporting");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("opName", opName);
        showParameter.setCustomParam("entityid", entityId);
        showParameter.setCustomParam("url", url);
        showParameter.setCustomParam("head", head);
        showParameter.setCustomParam("headerLineNumber", headerLineNumber);
        showParameter.setCustomParam("templateId", templateId);
        showParameter.setCustomParam("taxUnitId", taxUnitId);
        // The task and step info cross to the new form as fastjson strings, so the receiving form
        // must parse them back into those types.
        String taxTaskEntityJson = JSON.toJSONString(taxTaskEntity);
        showParameter.setCustomParam("taxTaskEntity", taxTaskEntityJson);
        String stepCaseInfoJson = JSON.toJSONString(stepCaseInfo);
        showParameter.setCustomParam("stepCaseInfo", stepCaseInfoJson);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        CloseCallBack cb = new CloseCallBack(className, actionId);
        showParameter.setCloseCallBack(cb);
        view.showForm(showParameter);
    }

    /**
     * Keeps only the given ids that belong to this task and have bizstatus YES; the result holds
     * each matching id once, or an ERROR result with a message when none match.
     */
    public static BatchResult<Long> validateRollbackImportSADTask(TaxTaskEntity taxTask, TaxTaskGuideOpEnum opEnum, List<Object> ids) {
        //获取当前个税申报数据下已导入的记录
        QFilter taskFilter = new QFilter("taxtask.id", "=", taxTask.getId());
        QFilter bizStatusFilter = new QFilter("bizstatus", "=", YesOrNoEnum.YES.getCode());
        QFilter basicFilter = new QFilter("id", "in", ids);

        QFilter[] qFilters = {taskFilter, bizStatusFilter, basicFilter};
        DataSet dataSet = null;
        List<Long> taxDataBasicList = new ArrayList<>(16);
        try {
            dataSet = QueryServiceHelper.queryDataSet(TaxTaskGuideImportServiceHelper.class.getName(),
                    "itc_taxpreparedata", "id", qFilters, StringUtils.EMPTY);
            if (dataSet.isEmpty()) {
                //没有符合清除条件的记录
                return new BatchResult<Long>(Boolean.FALSE, null).ofStatus(ResultStatusEnum.ERROR.getCode()).ofMessage(
                        ResManager.loadKDString("没有符合清除条件的记录。", "TaxTaskGuideImportServiceHelper_0", "sit-itc-business"));
            } else {
                dataSet.distinct().forEach(e -> taxDataBasicList.add(e.getLong("id")));
                return new BatchResult<>(Boolean.TRUE, taxDataBasicList);

            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * Checks only that at least one row with bizstatus YES exists for the task; a successful
     * result carries an empty list, not the ids.
     */
    public static BatchResult<Long> getOneImportSADTask(TaxTaskEntity taxTask) {
        //获取当前个税申报数据下已导入的记录
        QFilter taskFilter = new QFilter("taxtask.id", "=", taxTask.getId());
        QFilter bizStatusFilter = new QFilter("bizstatus", "=", YesOrNoEnum.YES.getCode());

        QFilter[] qFilters = {taskFilter, bizStatusFilter};
        HRBaseServiceHelper helper = new HRBaseServiceHelper("ITC_TAXPREPAREDATA");
        DynamicObject dynamicObject = helper.queryOne(qFilters);
        List<Long> taxDataBasicList = new ArrayList<>(16);
        if (null == dynamicObject) {
            //没有符合清除条件的记录
            return new BatchResult<Long>(Boolean.FALSE, null).ofStatus(ResultStatusEnum.ERROR.getCode()).ofMessage(
                    ResManager.loadKDString("没有符合清除条件的记录。", "TaxTaskGuideImportServiceHelper_0", "sit-itc-business"));
        } else {
            return new BatchResult<>(Boolean.TRUE, taxDataBasicList);
        }
    }

    /**
     * Finds the basic tax data rows for the given tax files within the task, then loads the
     * deduction rows linked to those rows, and saves them through saveTaxDeduct with the
     * ROLLBACK_IMPORT_SAD operation.
     */
    public static void rollbackImportSDAForTaxFileUnmark(TaxTaskEntity task, List<Long> idList,
                                                         TaxTaskGuideStepCaseInfo stepCaseInfo) {
        //先查出个税档案对应的个税申报数据，再按回滚导入处理
        if (CollectionUtils.isEmpty(idList)) {
            return;
        }
        QFilter idFilter = new QFilter("taxfile.id", "in", idList);
        QFilter taxTaskFilter = new QFilter("taxtask.id", "in", task.getId());
        QFilter[] filters = {idFilter, taxTaskFilter};
        List<DynamicObject> taxDataBasicList = TaxTaskGuideImportDBServiceHelper.loadTaxBasicData(filters);
        if (CollectionUtils.isEmpty(taxDataBasicList)) {
            return;
        }
        // Collecting into a Set removes duplicate ids before they are used in the "in" filter.
        Set<Long> taxDataBasicId = taxDataBasicList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        //查出对于的个税申报数据用于删除
        QFilter taxBasicFilter = new QFilter("taxdatabasic", "in", taxDataBasicId);
        QFilter[] taxBasicFilters = {taxBasicFilter};
        List<DynamicObject> deductList = TaxTaskGuideImportDBServiceHelper.loadTaxDeductData(taxBasicFilters);
        if (CollectionUtils.isEmpty(deductList)) {
            return;
        }
        // The deduction rows are wrapped as a successful batch so saveTaxDeduct can take them as
        // its input.
        BatchResult<DynamicObject> deductResult = new BatchResult<>(true, deductList);
        TaxTaskGuideImportDBServiceHelper.saveTaxDeduct(deductResult, taxDataBasicList, task, stepCaseInfo,
                TaxTaskGuideOpEnum.ROLLBACK_IMPORT_SAD, false);

    }

}
