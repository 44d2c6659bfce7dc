/*
 * Runs a one-off data upgrade as a scheduled job. execute first calls judgeIsNeedUpgrade. Inside
 * one new transaction, that method works out an upgrade flag, records in t_itc_dataupgrade the
 * rows of each source table still to be upgraded, and stores the flag there as a marker row with
 * fid 20221128. The upgrade services run, one after another in ascending order() value, only when
 * that flag is 1. disableTask then sets the task's own schedule to status 0, unless a step before
 * it throws.
 */
package kd.sit.itc.business.task;

import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.sit.itc.business.api.TaxFileAndDataUpgrade221128Service;
import kd.sit.itc.business.task.impl.BankCardUpgradeService;
import kd.sit.itc.business.task.impl.ContactUpgradeService;
import kd.sit.itc.business.task.impl.EmploymentUpgradeService;
import kd.sit.itc.business.task.impl.InvestorUpgradeService;
import kd.sit.itc.business.task.impl.OverseaPersonUpgradeService;
import kd.sit.itc.business.task.impl.PersonDecUpgradeService;
import kd.sit.itc.business.task.impl.SpecialInfoUpgradeService;
import kd.sit.itc.business.task.impl.TaxDataBasicFileSubUpgradeService;
import kd.sit.itc.business.task.impl.TaxDataBasicFileUpgradeService;
import kd.sit.itc.business.task.impl.TaxDataBasicFillUpgradeService;
import kd.sit.itc.business.task.impl.TaxDataBasicOther1UpgradeService;
import kd.sit.itc.business.task.impl.TaxDataBasicOther2UpgradeService;
import kd.sit.itc.business.task.impl.TaxDataBasicOther3UpgradeService;
import kd.sit.itc.business.task.impl.TaxDataUpgradeService;
import kd.sit.itc.business.task.impl.TaxFileUpgradeService;
import kd.sit.itc.business.task.impl.TaxRawDataBasicUpgradeService;
import kd.sit.itc.business.task.impl.TaxRawDataUpgradeService;
import kd.sit.itc.business.task.impl.TaxTaskUpgradeService;
import kd.sit.sitbp.business.upgrade.TaxDataUpgradeHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 升级客户端数据到 1128 以后
 */
public class TaxFileAndDataUpGrade221128Task extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(TaxFileAndDataUpGrade221128Task.class);

    /**
     * 升级数据范围SQL，向表 t_itc_dataupgrade 插入待升级的数据
     */
    private static final String TASK_RANGE_SQL = "insert into t_itc_dataupgrade (fid,fbatchkey,ftablename,fdataid) "
            + "select a.fid - 1600000000000000000, '20221128', 't_itc_taxtask', a.fid "
            + "from t_itc_taxtask a left join t_itc_dataupgrade b "
            + "on b.fbatchkey = '20221128' and b.ftablename = 't_itc_taxtask' and a.fid = b.fdataid "
            + "where (a.fisneeddeclare is null or a.fisneeddeclare = ' ') and b.fid is null";
    /**
     * Each range insert stores the source row's fid minus a per-table offset as the new fid. The
     * offsets step down by 100000000000000000, from 1600000000000000000 for tasks to
     * 800000000000000000 for bank cards. The left join with b.fid is null skips rows already
     * recorded, so a rerun adds only new rows. Rows whose fstatus is 'A' get batch key
     * '20221128.1' and all others get '20221128'. A null fstatus fails the != test and also lands
     * in '20221128.1', and the like '20221128%' match sees both keys.
     */
    private static final String FILE_RANGE_SQL = "insert into t_itc_dataupgrade (fid,fbatchkey,ftablename,fdataid) "
            + "select a.fid - 1500000000000000000, case when a.fstatus != 'A' then '20221128' else '20221128.1' end, 't_itc_taxfile', a.fid "
            + "from t_itc_taxfile a left join t_itc_dataupgrade b "
            + "on b.fbatchkey like '20221128%' and b.ftablename = 't_itc_taxfile' and a.fid = b.fdataid "
            + "where (a.fboid = 0 or a.fboid is null) and b.fid is null";
    private static final String EMPLOY_RANGE_SQL = "insert into t_itc_dataupgrade (fid,fbatchkey,ftablename,fdataid) "
            + "select a.fid - 1400000000000000000, case when a.fstatus != 'A' then '20221128' else '20221128.1' end, 't_itc_employment', a.fid "
            + "from t_itc_employment a left join t_itc_dataupgrade b "
            + "on b.fbatchkey like '20221128%' and b.ftablename = 't_itc_employment' and a.fid = b.fdataid "
            + "where (a.fboid = 0 or a.fboid is null) and b.fid is null";
    private static final String OVERSEA_RANGE_SQL = "insert into t_itc_dataupgrade (fid,fbatchkey,ftablename,fdataid) "
            + "select a.fid - 1300000000000000000, case when a.fstatus != 'A' then '20221128' else '20221128.1' end, 't_itc_overseasperson', a.fid "
            + "from t_itc_overseasperson a left join t_itc_dataupgrade b "
            + "on b.fbatchkey like '20221128%' and b.ftablename = 't_itc_overseasperson' and a.fid = b.fdataid "
            + "where (a.fboid = 0 or a.fboid is null) and b.fid is null";
    private static final String SPECIAL_RANGE_SQL = "insert into t_itc_dataupgrade (fid,fbatchkey,ftablename,fdataid) "
            + "select a.fid - 1200000000000000000, case when a.fstatus != 'A' then '20221128' else '20221128.1' end, 't_itc_specialinfo', a.fid "
            + "from t_itc_specialinfo a left join t_itc_dataupgrade b "
            + "on b.fbatchkey like '20221128%' and b.ftablename = 't_itc_specialinfo' and a.fid = b.fdataid "
            + "where (a.fboid = 0 or a.fboid is null) and b.fid is null";
    /**
     * Unlike the status-keyed ranges, the tax data basic range always uses batch key '20221128'.
     * It also takes rows whose ftaxfileboid equals their own ftaxfileid.
     */
    private static final String TAX_DATA_BASIC_RANGE_SQL = "insert into t_itc_dataupgrade (fid,fbatchkey,ftablename,fdataid) "
            + "select a.fid - 1100000000000000000, '20221128', 't_itc_taxdatabasic', a.fid "
            + "from t_itc_taxdatabasic a left join t_itc_dataupgrade b "
            + "on b.fbatchkey = '20221128' and b.ftablename = 't_itc_taxdatabasic' and a.fid = b.fdataid "
            + "where (a.ftaxfileboid = 0 or a.ftaxfileboid is null or a.ftaxfileboid = a.ftaxfileid) and b.fid is null";
    /**
     * Raw data basic rows are chosen through their tax file: the inner join keeps only rows whose
     * tax file has no fboid (null or 0), or whose fboid equals the file's own fid.
     */
    private static final String RAW_DATA_BASIC_RANGE_SQL = "insert into t_itc_dataupgrade (fid,fbatchkey,ftablename,fdataid) "
            + "select a.fid - 1000000000000000000, '20221128', 't_itc_taxrawdatabasic', a.fid "
            + "from t_itc_taxrawdatabasic a join t_itc_taxfile a1 on a.ftaxfileid = a1.fid and (a.ftaxfileid = a1.fboid or a1.fboid is null or a1.fboid = 0) "
            + "left join t_itc_dataupgrade b "
            + "on b.fbatchkey = '20221128' and b.ftablename = 't_itc_taxrawdatabasic' and a.fid = b.fdataid "
            + "where b.fid is null";
    private static final String INVESTOR_RANGE_SQL = "insert into t_itc_dataupgrade (fid,fbatchkey,ftablename,fdataid) "
            + "select a.fid - 900000000000000000, case when a.fstatus != 'A' then '20221128' else '20221128.1' end, 't_itc_investor', a.fid "
            + "from t_itc_investor a left join t_itc_dataupgrade b "
            + "on b.fbatchkey like '20221128%' and b.ftablename = 't_itc_investor' and a.fid = b.fdataid "
            + "where (a.fboid = 0 or a.fboid is null) and b.fid is null";
    private static final String BANK_CARD_RANGE_SQL = "insert into t_itc_dataupgrade (fid,fbatchkey,ftablename,fdataid) "
            + "select a.fid - 800000000000000000, case when a.fstatus != 'A' then '20221128' else '20221128.1' end, 't_itc_bankcard', a.fid "
            + "from t_itc_bankcard a left join t_itc_dataupgrade b "
            + "on b.fbatchkey like '20221128%' and b.ftablename = 't_itc_bankcard' and a.fid = b.fdataid "
            + "where (a.fboid = 0 or a.fboid is null) and b.fid is null";

    /**
     * Upgrade steps run in the order fixed by the sort at the end of the constructor, not in the
     * order they are added.
     */
    private final List<TaxFileAndDataUpgrade221128Service> services = Lists.newArrayListWithCapacity(20);
    /**
     * 各表待升级数据范围的插入SQL
     */
    private final List<String> rangeSqlList = Lists.newArrayListWithExpectedSize(10);

    /**
     * Range statements run in the order added here, tax tasks first and bank cards last.
     */
    public TaxFileAndDataUpGrade221128Task() {
        rangeSqlList.add(TASK_RANGE_SQL);
        rangeSqlList.add(FILE_RANGE_SQL);
        rangeSqlList.add(EMPLOY_RANGE_SQL);
        rangeSqlList.add(OVERSEA_RANGE_SQL);
        rangeSqlList.add(SPECIAL_RANGE_SQL);
        rangeSqlList.add(TAX_DATA_BASIC_RANGE_SQL);
        rangeSqlList.add(RAW_DATA_BASIC_RANGE_SQL);
        rangeSqlList.add(INVESTOR_RANGE_SQL);
        rangeSqlList.add(BANK_CARD_RANGE_SQL);

        services.add(new TaxTaskUpgradeService());
        services.add(new TaxFileUpgradeService());
        services.add(new EmploymentUpgradeService());
        services.add(new OverseaPersonUpgradeService());
        services.add(new SpecialInfoUpgradeService());

        services.add(new InvestorUpgradeService());
        services.add(new ContactUpgradeService());
        services.add(new BankCardUpgradeService());

        services.add(new TaxDataBasicFileUpgradeService());
        services.add(new TaxDataBasicFillUpgradeService());
        services.add(new TaxDataBasicFileSubUpgradeService());

        services.add(new TaxDataUpgradeService());

        services.add(new TaxRawDataUpgradeService());
        services.add(new TaxRawDataBasicUpgradeService());

        services.add(new TaxDataBasicOther1UpgradeService());
        services.add(new TaxDataBasicOther2UpgradeService());
        services.add(new TaxDataBasicOther3UpgradeService());

        services.add(new PersonDecUpgradeService());

        // List.sort is stable, so services returning the same order() value keep the order in
        // which they were added above.
        services.sort(Comparator.comparingInt(TaxFileAndDataUpgrade221128Service::order));
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Services run only when the stored flag is 1. A service that throws stops the loop and
        // skips disableTask, which leaves the schedule enabled for another run.
        if (judgeIsNeedUpgrade()) {
            for (TaxFileAndDataUpgrade221128Service service : services) {
                LOGGER.info("TaxFileAndDataUpGrade221128Task.execute sub service {}", service.getClass().getSimpleName());
                service.execute();
            }
        }
        // Reached on both the upgrade and the no-upgrade paths, so a run that finds nothing to do
        // also switches the schedule off.
        disableTask();
    }

    private boolean judgeIsNeedUpgrade() {
        // Starts at -2 so that a missing marker row counts as not yet decided and triggers the
        // detection below.
        long isNeedUpgrade = -2;
        String insertSql = "insert into t_itc_dataupgrade(fid,fbatchkey,ftablename,fdataid)values(?,?,?,?)";
        TXHandle required = null;
        DataSet rows = null;
        // 是否升级标记，0：不升级，1：升级
        // -1: 存在加密字段，不执行升级
        // -2: 初始化值
        try {
            // Reading the marker, inserting the ranges and rewriting the marker share this new
            // transaction, so a failure anywhere rolls all of them back.
            required = TX.requiresNew();
            // 查看缓存表内是否已经缓存是否需要升级标记
            rows = HRDBUtil.queryDataSet("TaxFileAndDataUpGrade221128Task.isNeedUpgrade",
                    SITBaseConstants.DB_ROUTE_SIT, "select fdataid from t_itc_dataupgrade where fid = ?", new Object[]{20221128L});
            // The marker row keeps the flag in its fdataid column.
            if (rows.hasNext()) {
                isNeedUpgrade = rows.next().getLong("fdataid");
            }
            // Only a stored 1 skips detection; a stored 0 or -1 is detected again. Example: a
            // first run finds no marker, so the flag is -2; detection then finds a tax file with
            // fboid 0, and the flag becomes 1.
            if (isNeedUpgrade <= 0) {
                if (isNeedUpgrade()) {
                    isNeedUpgrade = 1;
                } else {
                    isNeedUpgrade = 0;
                }
            }
            if (isNeedUpgrade > 0) {
                // Runs even when the flag came from the marker. A successful check means encrypted
                // key fields exist, so the flag becomes -1 and no service runs.
                BaseResult<Set<String>> hasEncryptKeyField = TaxDataUpgradeHelper.checkEncryptFields();
                if (hasEncryptKeyField.isSuccess()) {
                    isNeedUpgrade = -1;
                }
            }
            // 插入各表待升级数据范围
            for (String sql : rangeSqlList) {
                // Range rows are inserted on every run, whatever the flag.
                HRDBUtil.execute(SITBaseConstants.DB_ROUTE_SIT, sql, new Object[0]);
            }
            // 重新写入是否需要升级标记
            HRDBUtil.execute(SITBaseConstants.DB_ROUTE_SIT, "delete from t_itc_dataupgrade where fid = ?", new Object[]{20221128L});
            // The marker is deleted and inserted again rather than updated, so this step works
            // whether or not a marker row existed.
            HRDBUtil.execute(SITBaseConstants.DB_ROUTE_SIT, insertSql, new Object[]{20221128L, "20221128", "isNeedUpgrade", isNeedUpgrade});
            // Maps the flag to the result: -1 logs an error, 0 logs that nothing was found, and
            // only 1 returns true.
            if (isNeedUpgrade < 0L) {
                LOGGER.error("TaxFileAndDataUpGrade221128Task.execute fails for isNeedUpgrade = {}", isNeedUpgrade);
                return false;
            } else if (isNeedUpgrade == 0) {
                LOGGER.info("TaxFileAndDataUpGrade221128Task.execute has no data hinted");
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("Error occurs when TaxFileAndDataUpGrade221128Task.execute isNeedUpgrade", e);
            // required stays null if TX.requiresNew itself threw, and then there is nothing to
            // roll back.
            if (required != null) {
                required.markRollback();
            }
            throw e;
        } finally {
            if (rows != null) {
                rows.close();
            }
            if (required != null) {
                required.close();
            }
        }
    }

    /**
     * Returns true as soon as one probe finds a row with a nonzero fid. The probes run in this
     * order: a tax file without fboid; a tax data basic row without ftaxfileboid or pointing at
     * its own file; a raw data basic row whose ftaxfileid equals some tax file's fboid.
     */
    private boolean isNeedUpgrade() {
        String sql = "select top 1 fid from t_itc_taxfile where fboid is null or fboid = 0";
        Long id = queryOneId(sql, new Object[0]);
        if (id != null && id != 0) {
            return true;
        }
        sql = "select top 1 a.fid from t_itc_taxdatabasic a where a.ftaxfileboid is null or a.ftaxfileboid = 0 or a.ftaxfileid = a.ftaxfileboid";
        id = queryOneId(sql, new Object[0]);
        if (id != null && id != 0) {
            return true;
        }
        sql = "select top 1 a.fid from t_itc_taxrawdatabasic a join t_itc_taxfile b on a.ftaxfileid = b.fboid";
        id = queryOneId(sql, new Object[0]);
        return id != null && id != 0;
    }

    /**
     * Runs the query in its own new transaction and returns the fid of the first row, or null when
     * the query returns no rows.
     */
    private Long queryOneId(String sql, Object[] params) {
        DataSet rows = null;
        Long result = null;
        try (TXHandle ignored = TX.requiresNew()) {
            rows = HRDBUtil.queryDataSet("UpgradeDataRange1128Service.beforeExecuteSqlWithResult", SITBaseConstants.DB_ROUTE_SIT, sql, params);
            if (rows.hasNext()) {
                Row row = rows.next();
                result = row.getLong("fid");
            }
        } finally {
            if (rows != null) {
                rows.close();
            }
        }
        return result;
    }

    /**
     * Switches off the schedule numbered itc_TaxFileAndDataUpGrade221128Task_SKDP_S by setting its
     * status to "0" in a new transaction. On failure it rolls back and rethrows.
     */
    private void disableTask() {
        TXHandle handle = TX.requiresNew();
        try {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("sch_schedule");
            DynamicObject schedule = helper.queryOne("id,status", new QFilter[]{new QFilter("number", "=", "itc_TaxFileAndDataUpGrade221128Task_SKDP_S")});
            // If no schedule has that number, there is nothing to update.
            if (schedule != null) {
                schedule.set("status", "0");
                helper.updateOne(schedule);
            }
        } catch (Exception e) {
            LOGGER.error("Error occurs when TaxFileAndDataUpGrade221128Task.execute isNeedUpgrade", e);
            handle.markRollback();
            throw e;
        } finally {
            handle.close();
        }
    }
}
