/*
 * Normalises tax task flags: any null fisneeddeclare, or any value other than '0' or '1', becomes
 * '1', and task status '0' is renumbered to '10'.
 */
package kd.sit.itc.business.task.impl;

public class TaxTaskUpgradeService extends AbstractUpgradeService {

    private static final String IS_NEED_DECLARE_SQL = "UPDATE t_itc_taxtask SET fisneeddeclare = '1' where fisneeddeclare not in ('0','1') or fisneeddeclare is null";
    private static final String TASK_STATUS_SQL = "UPDATE t_itc_taxtask set ftaskstatus = '10' where ftaskstatus = '0'";

    @Override
    public int order() {
        return 10;
    }

    @Override
    public void doExecute() {
        executeSqlWithoutParams(IS_NEED_DECLARE_SQL, TASK_STATUS_SQL);
    }
}
