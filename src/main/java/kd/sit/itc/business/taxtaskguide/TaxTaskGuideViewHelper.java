/*
 * Serves the tax task guide form: it reads the tax task and the current step and tab from the
 * form, runs raw data import through a multi-thread executor, shows confirm boxes whose callbacks
 * return to the calling plugin, builds the filters for loading export data, and keeps the list's
 * order and filters in the page cache. Tab page names are built as step code plus item key plus
 * "_tp" and parsed back on the assumption of a five-character step code starting with "step". All
 * methods are static.
 */
package kd.sit.itc.business.taxtaskguide;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtaskguide.task.TaskGuideRawDataReferTask;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * description:方案向导中间层
 *
 */
public class TaxTaskGuideViewHelper {
    private static final Log LOGGER = LogFactory.getLog(TaxTaskGuideViewHelper.class);

    private TaxTaskGuideViewHelper() {
    }

    /**
     * 引入原始数据
     */
    public static BatchResult refRawData(IFormView formView, TaxTaskEntity taxTaskEntity,
                                         TaxTaskGuideStepCaseInfo stepCaseInfo, List<Long> taxFileIds) {
        // The task is built for the REFER_SPECIAL_SRC_DATA operation; the executor runs it on the
        // import prepare and import handle data pools and returns its BatchResult unchanged.
        TaskGuideRawDataReferTask referTask = new TaskGuideRawDataReferTask(formView, taxTaskEntity, stepCaseInfo,
                TaxTaskGuideOpEnum.REFER_SPECIAL_SRC_DATA);
        referTask.addData(500, taxFileIds);
        return MultiThreadTaskExecutor.execute(referTask, false,
                SITThreadPoolFactory.getImportPrepareThreadPool(), SITThreadPoolFactory.getImportHanddataThreadPool());
    }

    /**
     * 获取税款所属期
     */
    public static BaseResult<TaxTaskEntity> getTaxTask(IFormView formView) {
        // When the view is gone, the failure result still carries a TaxTaskEntity initialised from
        // an empty itc_taxtask object, so callers reading its data get an entity rather than null.
        if (formView == null) {
            BaseResult<TaxTaskEntity> result = BaseResult.fail(ResManager.loadKDString("页面非正常关闭。",
                    "TaxTaskGuideViewHelper_4", "sit-itc-business", new Object[0]));
            TaxTaskEntity taskEntity = new TaxTaskEntity();
            DynamicObject obj = new HRBaseServiceHelper("itc_taxtask").generateEmptyDynamicObject();
            taskEntity.initBy(obj);
            return result.ofData(taskEntity);
        }
        // The task id comes from the "taxTaskId" custom parameter the form was opened with.
        Long taxTaskId = (Long)formView.getFormShowParameter().getCustomParam("taxTaskId");
        return TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId);
    }

    /**
     * 方案向导实体对象
     */
    public static TaxTaskGuideStepCaseInfo getStepCaseInfo(IFormView formView, TaxTaskEntity taxTask) {
        // 获取方案向导实体对象
        TaxTaskGuideStepCaseInfo stepCaseInfo = new TaxTaskGuideStepCaseInfo();
        // Without a view an empty info object is returned; without a "tabap" control, only the
        // step code is set.
        if (null != formView){
            FormShowParameter formShowParameter = formView.getFormShowParameter();
            stepCaseInfo.setStepCode((String) formShowParameter.getCustomParam("stepCode"));
            Tab tab = formView.getControl("tabap");
            if (tab != null) {
                String currentTab = tab.getCurrentTab();
                // 当前页签为空时取默认页签
                if (StringUtils.isEmpty(currentTab)) {
                    currentTab = (String)formShowParameter.getCustomParam("defTab");
                }
                // The tab key is split into a two-character type and a numeric rest; for example,
                // "xx42" gives type "xx" and value 42. When no tab is current, the "defTab"
                // parameter is used instead.
                stepCaseInfo.setTabType(currentTab.substring(0,2));
                stepCaseInfo.setTabValue(BaseDataConverter.convert(currentTab.substring(2),Long.class));
            }
        }
        return stepCaseInfo;
    }

    /**
     * 方案向导结果展示 tab父key，子key，拼接
     *
     * @param step
     * @param key
     * @return
     */
    public static String tabPageName(String step, String key) {
        // For example, ("step1", "abc") gives "step1abc_tp".
        return step + key + "_tp";
    }

    /**
     * 判断key是否以step开头且以_tp结尾
     *
     * @param key
     * @return {@link boolean}
     */
    public static boolean isTabPageName(String key) {
        return key != null && key.startsWith("step")
            && key.endsWith("_tp");
    }

    /** 从带tabpage后缀的tab页name中解析子项目key
     *
     * @param key
     * @return {@link String}
     */
    public static String itemFromTabPageName(String key) {
        // Drops the first five characters and the three-character "_tp" suffix, so "step1abc_tp"
        // gives "abc"; this inverts tabPageName only for a five-character step code.
        return key.substring(5, key.length() - 3);
    }

    /**
     * 获取真正的stepCode，去掉列表类型后缀；tabpage取key的前5位；无后缀时原样返回
     *
     * @param fullKey 完整key
     * @param type    列表类型
     * @return {@link String}
     */
    public static String getStepCode(String fullKey, String type) {
        // 非tabpage，去掉billlist/tabap后缀
        if (fullKey.endsWith(type)) {
            // For example, "step1billlistap" with type "billlistap" gives "step1".
            return fullKey.substring(0, fullKey.length() - type.length());
        }
        // tabpage解析stepcode的时候取key的前5位
        else if ("tabpageap".equals(type) && isTabPageName(fullKey)) {
            // A tab page name holds the item key between the step code and "_tp", so only the
            // five-character step code is kept: "step1abc_tp" gives "step1".
            return fullKey.substring(0, 5);
        }
        // 无后缀
        return fullKey;
    }

    /**
     * 更新数据准备完成状态前，显示confirm框
     *
     * @param view     view
     * @param taxTask  税款所属期
     */
    public static void showConfirmBeforePrepared(IFormView view, AbstractFormPlugin plugin, TaxTaskEntity taxTask) {
        BillList billList = view.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With nothing selected, only a tip is shown and no confirm is opened.
        if (CollectionUtils.isEmpty(selectedRows)) {
            String info = ResManager.loadKDString("请选择一条数据进行操作。", "TaxTaskGuideViewHelper_3",
                "sit-itc-business", new Object[0]);
            view.showTipNotification(info);
            return;
        }
        // 获取选中行主键
        Object[] taxDataBasicIds = selectedRows.getPrimaryKeyValues();
        int total = taxDataBasicIds.length;
        // 获取选中数据已导入专项附加扣除的数量
        int introducedNum = TaxTaskGuideServiceHelper.getIntroducedNum(taxDataBasicIds);
        // 未导入专项附加扣除的数量
        int noIntroducedNum = total - introducedNum;
        String tip = null;
        if (noIntroducedNum == 0) {
            // 选中记录全部导入专项附加扣除
            tip = MessageFormat.format(
                ResManager.loadKDString(
                    "共选择{0}条记录。专项附加扣除数据准备完成后，可进行薪资计算，并不允许再次导入或清除专项附加扣除数据，确认继续？",
                    "TaxTaskGuideViewHelper_0", "sit-itc-business", new Object[0]),
                total);
        } else {
            // 未全部导入专项附加扣除
            tip = MessageFormat.format(
                ResManager.loadKDString(
                    "共选择{0}条记录，其中{1}条未导入专项附加扣除数据。专项附加扣除数据准备完成后，可进行薪资计算，并不允许再次导入或清除专项附加扣除数据，确认继续？",
                    "TaxTaskGuideViewHelper_1", "sit-itc-business", new Object[0]),
                total, noIntroducedNum);
        }
        // The listener carries the SAD_PREPARED code, which tells this confirm apart from the
        // rollback confirm when the plugin's callback runs.
        view.showConfirm(tip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(TaxTaskGuideOpEnum.SAD_PREPARED.getCode(), plugin));
    }

    /**
     * 回写数据准备状态前，显示confirm框
     *
     * @param view        view
     */
    public static void showConfirmBeforeRollbackPrepared(IFormView view, AbstractFormPlugin plugin) {
        // Unlike the prepared confirm, this needs no selection check, and its listener carries the
        // ROLLBACK_SAD_PREPARED code.
        String msg = ResManager.loadKDString("撤销数据准备完成后，将不能使用专项附加扣除数据参与薪资计算，确认继续？",
                "TaxTaskGuideViewHelper_2", "sit-itc-business", new Object[0]);
        //确认框
        view.showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(TaxTaskGuideOpEnum.ROLLBACK_SAD_PREPARED.getCode(), plugin));
    }

    /**
     * 加载导出报表明细数据，isSelected为true时只取选中行
     * @return {@link List}<{@link DynamicObject}>
     */
    public static List<DynamicObject> loadTaxData(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
                                                  BillList billList, boolean isSelected) {
        // 获取过滤器
        FilterParameter filterParameter = billList.generalFilterParameter();
        // Filters start from the list's current general filter parameter.
        List<QFilter> qFilters = filterParameter.getQFilters();
        // 获取选中行
        Object[] ids = null;
        // ids stays null when isSelected is false or no row is selected.
        if (isSelected) {
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (!CollectionUtils.isEmpty(selectedRows)) {
                ids = selectedRows.getPrimaryKeyValues();
            }
        }
        // 封装过滤器
        TaxTaskGuideServiceHelper.packageFiltersForData(qFilters, taxTaskEntity, stepCaseInfo, ids);
        // 移除计算状态过滤
        qFilters.removeIf(qFilter -> "taxdatabasic.calstatus".equals(qFilter.getProperty()));
        // The export is not limited by any taxdatabasic.calstatus condition, which has just been
        // removed after packaging. Its sort order is the one cached by cacheFilterAndOrderBy, or
        // null if none was cached.
        String orderBy = fetchListDataProviderOrderBy(billList.getView().getPageCache());
        return TaxTaskGuideServiceHelper.loadTaxDataInExportReport(qFilters, orderBy);
    }

    /**
     * 保存listDataProvider过滤器和排序规则
     */
    public static void cacheFilterAndOrderBy(ListDataProvider provider, IPageCache cache) {
        // The order expression is stored even when it is null.
        String orderBy = provider.getOrderByExpr();
        cache.put("ListDataProvider.orderBy", orderBy);
        List<QFilter> qFilters = provider.getQFilters();
        // Each filter is stored as its serialized string, and the list as one Base64 value. With
        // no filters the key is removed, so fetchListDataProviderQFilters returns an empty list
        // rather than older filters.
        if (!CollectionUtils.isEmpty(qFilters)) {
            List<String> filterStrList = new ArrayList<>(qFilters.size());
            for (QFilter filter : qFilters) {
                filterStrList.add(filter.toSerializedString());
            }
            cache.put("ListDataProvider.filters", SerializationUtils.serializeToBase64(filterStrList));
        } else {
            cache.remove("ListDataProvider.filters");
        }
    }

    /**
     * 获取listDataProvider排序规则
     */
    public static String fetchListDataProviderOrderBy(IPageCache cache) {
        // Returns null when cacheFilterAndOrderBy has not run for this page.
        return cache.get("ListDataProvider.orderBy");
    }

    /**
     * 获取listDataProvider过滤规则
     */
    public static List<QFilter> fetchListDataProviderQFilters(IPageCache cache) {
        String filterStr = cache.get("ListDataProvider.filters");
        // A missing or empty cache entry yields a new empty list.
        if (StringUtils.isEmpty(filterStr)) {
            return new ArrayList<>(0);
        }
        // Reverses cacheFilterAndOrderBy: the Base64 value is decoded to the string list, then
        // each QFilter is rebuilt from its serialized string.
        List<String> filterStrList = (List<String>)SerializationUtils.deSerializeFromBase64(filterStr);
        List<QFilter> result = new ArrayList<>(filterStrList.size());
        for (String str : filterStrList) {
            result.add(QFilter.fromSerializedString(str));
        }
        return result;
    }
}
