/*
 * Creates the missing t_itc_taxdatabasic rows for each upgraded tax file version paired with an
 * upgraded tax task, where the task's period covers the file dates and the task's unit entries
 * include the file's tax unit. Each new row is also logged in t_itc_dataupgrade under the batch
 * key. doExecute calls doExec for enabled files, then for disabled files with a different change
 * type and person status. After that it sets status 'E' on logged rows that no longer match a
 * file, task and unit entry. doExec works in chunks, and each chunk commits in its own
 * transaction.
 */
package kd.sit.itc.business.task.impl;

import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.util.SITDbUtil;
import kd.sit.sitbp.common.util.SitDateUtil;

public class TaxDataBasicFillUpgradeService extends AbstractUpgradeService {

    /**
     * The left join with titd.fid null and the not-exists on boid both drop pairs that already
     * have a basic row. Because of this, running the same query again returns the next chunk. TOP
     * caps each chunk at 10000 rows.
     */
    private static final String QUERY_SQL = "select TOP 10000 tit.fid as ftaxfileid, tit.fboid as ftaxfileboid, tit.fpersonid,  tit2.fid as ftaxtaskid, tst.fperioddate, tit.ftaxunitid, tit.fdeclarestatus " +
            ",tit.forgid from t_itc_taxfile tit " +
            " join t_sitbs_taxperiod tst on tit.fbsled >= tst.fstartdate and tit.fbsed <= tst.fenddate " +
            " join t_sitbs_taxperiodprg tst2 on tst.fid = tst2.fid and tst2.fcountryid = 1000001 " +
            " join t_itc_taxtask tit2 on tst.fentryid = tit2.ftaxperiodid " +
            " join t_itc_taxtaskunitentry tit3 on tit2.fid = tit3.fid and tit.ftaxunitid = tit3.ftaxunitid " +
            " left join t_itc_taxdatabasic titd on tit.fid = titd.ftaxfileid and tit2.fid = titd.ftaxtaskid " +
            " where tit.ftaxstatus = '1' and tit.fiscurrentversion = '0' " +
            "   and tit.fstatus != 'E' and tst.fstatus != 'E' and tit2.fstatus != 'E' and titd.fid is null " +
            "   and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' and du.ftablename = 't_itc_taxfile' and du.fdataid = tit.fboid) " +
            "   and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' and du.ftablename = 't_itc_taxtask' and du.fdataid = tit2.fid) " +
            "  and not exists (select 1 from t_itc_taxdatabasic tdb2 where tdb2.ftaxfileboid = tit.fboid and tdb2.ftaxtaskid = tit2.fid)";

    /**
     * Same shape as QUERY_SQL, but it picks files with ftaxstatus '0' and matches the period on
     * fbsed for both bounds.
     */
    private static final String QUERY_SQL_STOP = "select TOP 10000 tit.fid as ftaxfileid, tit.fboid as ftaxfileboid, tit.fpersonid,  tit2.fid as ftaxtaskid, tst.fperioddate, tit.ftaxunitid, tit.fdeclarestatus " +
            ",tit.forgid from t_itc_taxfile tit " +
            " join t_sitbs_taxperiod tst on tit.fbsed >= tst.fstartdate and tit.fbsed <= tst.fenddate " +
            " join t_sitbs_taxperiodprg tst2 on tst.fid = tst2.fid and tst2.fcountryid = 1000001 " +
            " join t_itc_taxtask tit2 on tst.fentryid = tit2.ftaxperiodid " +
            " join t_itc_taxtaskunitentry tit3 on tit2.fid = tit3.fid and tit.ftaxunitid = tit3.ftaxunitid " +
            " left join t_itc_taxdatabasic titd on tit.fid = titd.ftaxfileid and tit2.fid = titd.ftaxtaskid " +
            " where tit.ftaxstatus = '0' and tit.fiscurrentversion = '0' and titd.fid is null " +
            "   and tit.fstatus != 'E' and tst.fstatus != 'E' and tit2.fstatus != 'E' and titd.fid is null " +
            "   and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' and du.ftablename = 't_itc_taxfile' and du.fdataid = tit.fboid) " +
            "   and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' and du.ftablename = 't_itc_taxtask' and du.fdataid = tit2.fid) " +
            "   and not exists (select 1 from t_itc_taxdatabasic tdb2 where tdb2.ftaxfileboid = tit.fboid and tdb2.ftaxtaskid = tit2.fid)";
    /**
     * The 19 placeholders are bound by position from objArr[0..18] in doExec, so the column order
     * here and the index order there must change together.
     */
    private static final String INSERT_SQL = "insert into t_itc_taxdatabasic (fid, fcreatorid, fmodifierid, fcreatetime, fmodifytime, fyearmonth, ftaxfileid, fstatus, ftaxtaskid, ftaxunitid, fbizstatus, ftaxpersonid, fdeclarestatus, fchangetype, fpreparestatus, ftaxfileboid, fpersonstatus, frefoprecordid ,forgid) " +
            "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private static final String INSERT_RANGE_SQL = "insert into t_itc_dataupgrade (fid, fbatchkey, ftablename, fdataid) values (?, '20221128', 't_itc_taxdatabasic', ?)";
    /**
     * Only logged basic rows are affected. A row gets 'E' when no file, task and unit entry of
     * that task with its tax unit matches it.
     */
    private static final String STOP_TAX_SQL = "update t_itc_taxdatabasic t2 set fstatus = 'E' where not exists (select 1 from t_itc_taxfile tit1, t_itc_taxtask tit2, t_itc_taxtaskunitentry tit3 where t2.fid = t2.fid " +
            "and t2.ftaxfileid = tit1.fid and t2.ftaxtaskid = tit2.fid and t2.ftaxunitid = tit3.ftaxunitid and tit2.fid = tit3.fid) " +
            "and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' and du.ftablename = 't_itc_taxdatabasic' and du.fdataid = t2.fid)";

    @Override
    public int order() {
        return 110;
    }

    @Override
    public void doExecute()  {
        // 数据量；dataset每次取10000条
        // 未取消+启用
        doExec(QUERY_SQL, " ", "1");
        // 未取消+停用
        doExec(QUERY_SQL_STOP, "2", "0");
        // 更新所有主表被停用的数据位停用状态
        executeSqlWithoutParams(STOP_TAX_SQL);
    }

    /**
     * The row count is taken on a copy, and dataSet itself is iterated to build the rows.
     */
    private void doExec(String sql, String changeType, String personStatus)  {
        DataSet dataSet = SITDbUtil.queryDataSet("TaxDataBasicUpdateService", SITBaseConstants.DB_ROUTE_SIT, sql);
        DataSet cntSet = dataSet.copy();
        int cnt = cntSet.count("ftaxfileid", false);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // 全量处理；避免循环次数过大，最多循环10000次
        int max = 10000;
        // For example, 25000 eligible pairs give chunks of 10000, 10000 and 5000, then a count of
        // 0 ends the loop. The max guard stops the loop after 10000 rounds even if rows remain.
        while (cnt > 0 && max > 0) {
            // 总数据库生成id
            long[] ids = generateIds(cnt);
            int i = 0;
            List<Object[]> list = Lists.newArrayListWithCapacity(ids.length);
            List<Object[]> listRange = Lists.newArrayListWithCapacity(ids.length);
            // 异常时回滚
            TXHandle h = TX.requiresNew();
            try {
                Row next;
                while(dataSet.hasNext()) {
                    next = dataSet.next();
                    Date date = next.getDate("fperioddate");
                    Object[] objArr = new Object[19];
                    list.add(objArr);
                    objArr[0] = ids[i];
                    objArr[1] = 1L;
                    objArr[2] = 1L;
                    objArr[3] = now;
                    objArr[4] = now;
                    // fyearmonth is derived from the tax period's date.
                    objArr[5] = SitDateUtil.toYearMonth(date);
                    objArr[6] = next.getLong("ftaxfileid");
                    objArr[7] = "C";
                    objArr[8] = next.getLong("ftaxtaskid");
                    objArr[9] = next.getLong("ftaxunitid");
                    objArr[10] = "0";
                    objArr[11] = next.getLong("fpersonid");
                    objArr[12] = next.getString("fdeclarestatus");
                    objArr[13] = changeType;
                    objArr[14] = " ";
                    objArr[15] = next.getLong("ftaxfileboid");
                    objArr[16] = personStatus;
                    objArr[17] = 1012L;
                    objArr[18] = next.getLong("forgid");
                    Object[] objArrRange = new Object[2];
                    listRange.add(objArrRange);
                    // The log record id is the new basic row id minus a fixed offset, so both ids
                    // come from one generated id and stay distinct.
                    objArrRange[0] = ids[i] - 1100000000000000000L;
                    objArrRange[1] = ids[i];
                    i++;
                }
                SITDbUtil.executeBatch(SITBaseConstants.DB_ROUTE_SIT, INSERT_SQL, list);
                // The log inserts run in the same transaction as the basic rows. They are what
                // STOP_TAX_SQL and the file upgrade service's statements use to find these rows.
                SITDbUtil.executeBatch(SITBaseConstants.DB_ROUTE_SIT, INSERT_RANGE_SQL, listRange);
            } catch (Exception e) {
                // After marking rollback, the exception is rethrown, so the whole run ends and no
                // further chunks are processed.
                h.markRollback();
                throw e;
            } finally {
                // Both datasets are closed on success and on failure, before the fresh query below
                // replaces them.
                dataSet.close();
                cntSet.close();
                h.close();
            }
            // The rows just inserted now fail the query's not-exists filters, so this query
            // returns the next chunk.
            dataSet = SITDbUtil.queryDataSet("TaxDataBasicUpdateService", SITBaseConstants.DB_ROUTE_SIT, sql);
            cntSet = dataSet.copy();
            cnt = cntSet.count("ftaxfileid", false);
            max--;
        }
        // Closes the last query's datasets: they are empty, or still unprocessed if max reached
        // zero.
        dataSet.close();
        cntSet.close();
    }

    private long[] generateIds(int size) {
        return DB.genLongIds("t_itc_taxdatabasic", size);
    }

}
