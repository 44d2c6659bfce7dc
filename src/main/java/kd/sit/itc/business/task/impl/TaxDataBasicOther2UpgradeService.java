/*
 * Finds, for each tax file boid, the data basic rows at the earliest year-month among
 * batch-recorded rows not in status 'E', and rewrites their change type, person status and declare
 * status. doExecute streams ids from one query and hands them to update in batches of up to 1000.
 * update builds a parameterised IN list, runs it under its own TX.requiresNew handle and clears
 * the shared list so the caller can keep filling it.
 */
package kd.sit.itc.business.task.impl;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.sit.sitbp.common.constants.SITBaseConstants;

public class TaxDataBasicOther2UpgradeService extends AbstractUpgradeService {
    private final static Log LOG = LogFactory.getLog(TaxDataBasicOther2UpgradeService.class);
    /**
     * The inner query groups batch-scoped, non-'E' rows by ftaxfileboid and takes the minimum
     * fyearmonth. The join then returns the fid of every data basic row with that boid and
     * year-month.
     */
    private final static String QUERY_SQL = "select fid from t_itc_taxdatabasic t2 "
            + "join ( "
            + "select t3.ftaxfileboid, min(t3.fyearmonth) fyearmonth from t_itc_taxdatabasic t3 " +
            "    where exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' "
            + "and du.ftablename = 't_itc_taxdatabasic' and du.fdataid = t3.fid) "
            + "      and t3.fstatus != 'E' group by ftaxfileboid) tit"
            + "  on t2.ftaxfileboid = tit.ftaxfileboid and t2.fyearmonth = tit.fyearmonth";

    // The id list is appended after the leading 0 and closed by the caller.
    private final static String UPDATE_SQL = "update t_itc_taxdatabasic t2 set fchangetype = '1', fpersonstatus = '1', "
            + "fdeclarestatus = ( " +
            "select fdeclarestatus from t_itc_taxfile tit where t2.ftaxfileid = tit.fid ) "
            + "where (fchangetype = '0' or fchangetype = '3' or fchangetype = ' ' or fchangetype is null)  "
            + " and exists (select 1 from t_itc_taxfile tit where tit.ftaxstatus = '1' and t2.ftaxfileid = tit.fid) "
            + "and fid in (0";

    @Override
    public int order() {
        return 340;
    }

    @Override
    public void doExecute() {
        TXHandle closeHandle = TX.requiresNew();
        try {
            DataSet dataSet = null;
            int size = 1000;
            try {
                dataSet = HRDBUtil.queryDataSet("TaxDataBasicOther2UpdateService.beforeExecuteSqlWithResult", SITBaseConstants.DB_ROUTE_SIT, QUERY_SQL, new Object[0]);
                List<Long> idList = Lists.newArrayListWithExpectedSize(size);
                while (dataSet.hasNext()) {
                    idList.add(dataSet.next().getLong("fid"));
                    // When the list reaches 1000, update executes and empties it, so this check
                    // starts again from zero. Ids left after the loop are flushed by the final
                    // call, which returns early if none remain.
                    if (idList.size() >= size) {
                        update(idList);
                    }
                }
                update(idList);
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        } catch (Exception e) {
            // A failure marks the outer handle for rollback and rethrows; by then the inner
            // finally has already closed the dataset.
            closeHandle.markRollback();
            throw e;
        } finally {
            closeHandle.close();
        }
    }

    public void update(List<Long> idList) {
        TXHandle closeHandle = TX.requiresNew();
        try {
            // The list is logged before the empty check, so the final call logs even when there is
            // nothing to update.
            LOG.info("TaxDataBasicOther2UpdateService {}", idList);
            if (CollectionUtils.isEmpty(idList)) {
                return;
            }
            StringBuilder sqlBuilder = new StringBuilder(UPDATE_SQL);
            // Adds one ",?" per id, so three ids give "... fid in (0,?,?,?)", bound to three Long
            // parameters in list order.
            for (Long ignored : idList) {
                sqlBuilder.append(",?");
            }
            sqlBuilder.append(')');
            HRDBUtil.execute(SITBaseConstants.DB_ROUTE_SIT, sqlBuilder.toString(), idList.toArray(new Long[0]));
            // Clearing the caller's list here is what lets doExecute reuse it for the next batch;
            // on an exception the list is not cleared.
            idList.clear();
        } catch (Exception e) {
            closeHandle.markRollback();
            throw e;
        } finally {
            closeHandle.close();
        }
    }
}
