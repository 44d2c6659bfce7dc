/*
 * Writes an operation log entry, building AppLogInfo by hand for list views and using
 * LogServiceHelper's view-based overload for any other view.
 */
package kd.sit.itc.business.taxtaskguide.task;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 添加操作日志的工具类
 */
public class SitLogServiceHelper {

    /**
     * 添加操作日志
     *
     * @param formView      当前动态表单插件视图。
     * @param opName        操作名
     * @param opDescription 操作描述
     */
    public static void addLog(IFormView formView, String opName, String opDescription) {
        if (formView instanceof ListView) {
            AppLogInfo appLogInfo = new AppLogInfo();
            String appNumber = formView.getFormShowParameter().getAppId();
            // A single space stays as the app id when the show parameter has no app number or the
            // metadata lookup returns null.
            String appId = " ";
            if (StringUtils.isNotEmpty(appNumber)) {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
                if (null != appInfo) {
                    appId = appInfo.getId();
                }
            }
            appLogInfo.setBizAppID(appId);
            // For a list view, the logged business object is the list's bill form id.
            appLogInfo.setBizObjID(((ListView) formView).getBillFormId());
            appLogInfo.setOpName(opName);
            appLogInfo.setOpDescription(opDescription);
            LogServiceHelper.addLog(appLogInfo);
        } else {
            // Non-list views pass the view itself to the helper.
            LogServiceHelper.addLog(formView, opName, opDescription);
        }
    }
}
