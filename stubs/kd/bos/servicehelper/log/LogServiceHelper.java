// Stand-in for the Cosmic platform's LogServiceHelper: operation log entries, kept in memory.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    /**
     * Entries only pile up in this static list, which is never read back or trimmed, whereas the
     * platform's helper hands them to its operation log service.
     */
    private static final List<AppLogInfo> LOGS = new ArrayList<>();

    public static synchronized void addLog(AppLogInfo logInfo) {
        LOGS.add(logInfo);
    }

    public static void addLog(IFormView view, String opName, String opDescription) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setBizAppID(view.getFormShowParameter().getAppId());
        logInfo.setBizObjID(view.getFormShowParameter().getFormId());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        addLog(logInfo);
    }
}
