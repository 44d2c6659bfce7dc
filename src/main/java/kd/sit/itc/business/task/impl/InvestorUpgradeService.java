/*
 * Versions rows of t_itc_investor that have no fboid (null or 0), in batches of up to 3000.
 * SubCardUpdateServiceHelper.geneInsertParams fills positional parameter lists from each batch for
 * the update and the built insert statement, and these run as batches with their sizes logged.
 * After each batch the query is re-run, and the loop ends only when it returns no rows.
 */
package kd.sit.itc.business.task.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.common.update.SubCardUpdateServiceHelper;
import kd.sit.sitbp.common.constants.SITConstants;
import kd.sit.sitbp.common.util.SITDbUtil;

/**
 * 投资者信息
 * <br></br>
 * <br></br>T_ITC_INVESTOR
 */
public class InvestorUpgradeService extends AbstractUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(InvestorUpgradeService.class);

    /**
     * Columns selected by queryData; the helper receives the data set with all of them.
     */
    private String allColumns = "fid,fnumber,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fenable,findex,fstatus,fdisablerid,fdisabledate,fissyspreset,fmasterid,fbsed,fbsled,fname,fsimplename,fdescription,finvesttotal,fdutyid,finvestratio,ftaxfileid,fboid,fiscurrentversion,fdatastatus,fsourcevid,fhisversion,fismodify,fchangedescription";

    /**
     * Passed to the helper and reused as the first 19 insert columns; fid, fstatus, fmasterid and
     * the version columns are left out because the insert lists them separately.
     */
    private String columns = "fnumber,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fenable,findex,fdisablerid,fdisabledate,fissyspreset,fbsed,fbsled,fname,fsimplename,fdescription,finvesttotal,fdutyid,finvestratio,ftaxfileid";

    @Override
    public int order() {
        return 60;
    }

    @Override
    protected String statusTableName() {
        return "T_ITC_INVESTOR";
    }

    @Override
    public void doExecute() {
        DataSet dataSet = null;
        try {
            dataSet = queryData();
            while(dataSet.hasNext()){
                // Sized for the 3000-row query limit.
                List<Object[]> updateParams = new ArrayList<>(3000);
                List<Object[]> insertparams = new ArrayList<>(3000);
                SubCardUpdateServiceHelper.geneInsertParams(dataSet,updateParams,insertparams,"t_itc_investor",columns);
                // 更新数据
                if (!CollectionUtils.isEmpty(updateParams)) {
                    // Each update array must give nine values in this order, with fid last.
                    String updateSql = "UPDATE t_itc_investor  SET fboid = ? ,fiscurrentversion = ?, fdatastatus = ?,fsourcevid = ?,fhisversion = ?,fismodify = ?,fchangedescription = ?,fstatus = ?  WHERE fid = ? ";
                    SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, updateSql, updateParams);
                    LOGGER.info("InvestorUpdateService update data size {}", updateParams.size());
                }

                //插入数据
                if (!CollectionUtils.isEmpty(insertparams)) {
                    StringBuilder insertSql = new StringBuilder();
                    insertSql.append(" insert into t_itc_investor ");
                    insertSql.append(" ( ").append(columns);
                    insertSql.append("  ,fid,fstatus,fmasterid,fboid,fiscurrentversion,fdatastatus,fsourcevid,fchangedescription,fhisversion,fismodify ) ");
                    // 29 placeholders: the 19 names in columns plus the ten listed above.
                    insertSql.append(" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ");
                    SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, insertSql.toString(), insertparams);
                    LOGGER.info("InvestorUpdateService insert data size {}", insertparams.size());
                }

                dataSet.close();
                // Cleared before re-querying so that, if queryData throws, the finally block does
                // not close the data set a second time.
                dataSet = null;
                dataSet = queryData();
            }
        }finally {
            if(dataSet != null){
                dataSet.close();
            }
        }
    }
    /**
     * Selects at most 3000 rows whose fboid is null or 0, with no query parameters; called again
     * after every batch.
     */
    private DataSet queryData() {
        String querySql = " select top 3000 "+ allColumns + " from t_itc_investor where fboid is null or fboid = 0 ";
        return SITDbUtil.queryDataSet("ItcInvestor", SITConstants.SIT_ROUTE, querySql, null);
    }
}
