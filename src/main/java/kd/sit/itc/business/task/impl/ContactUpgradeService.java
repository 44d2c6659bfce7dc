/*
 * Upgrades tax-contact data in three ordered passes, each committed in its own new transaction.
 * First it copies fstatus from linked tax-file rows onto contacts whose tax file appears in the
 * upgrade log under a fixed batch-key prefix. Next it copies t_itc_taxperson rows that have no
 * t_itc_taxcontact row with the same fid, up to 3000 per statement, until a probe query finds none
 * left. Last it repeatedly reads up to 3000 contacts with a null or zero fboid and writes the
 * update and insert batches that SubCardUpdateServiceHelper builds from them; each loop ends only
 * when its re-run query returns no row.
 */
package kd.sit.itc.business.task.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.sit.itc.common.update.SubCardUpdateServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITConstants;
import kd.sit.sitbp.common.util.SITDbUtil;

public class ContactUpgradeService extends AbstractUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(ContactUpgradeService.class);

    /**
     * Select list for the last pass, aliased to t_itc_taxcontact as t1; unlike COLUMNS it also
     * carries fid, fstatus, fmasterid and the version fields the helper reads.
     */
    private static final String ALL_COLUMNS
            = "t1.fid,t1.fnumber,t1.fname,t1.fstatus,t1.fcreatorid,t1.fmodifierid,"
            + "t1.fenable,t1.fcreatetime,t1.fmodifytime,t1.fmasterid,t1.fsimplename,t1.fdescription,"
            + "t1.findex,t1.fissyspreset,t1.fdisablerid,t1.fdisabledate,t1.fboid,t1.fiscurrentversion,"
            + "t1.fdatastatus,t1.fsourcevid,t1.fchangedescription,t1.fhisversion,t1.fismodify,t1.ftaxpayernum,t1.fphone,"
            + "t1.femail,t1.fregpermresid,t1.fregpermrescityid,t1.fregpermrescountyid,"
            + "t1.fregpermresinfo,t1.fhabitresid,t1.fhabitrescityid,t1.fhabitrescountyid,t1.fhabitresinfo,t1.ftaxfileid";

    /**
     * These 25 columns lead the insert column list, followed by 10 fixed ones, so each insert
     * parameter row must hold 35 values in exactly that order.
     */
    private static final String COLUMNS = "fnumber,fname,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fsimplename,"
            + "fregpermrescityid,fdescription,findex,fissyspreset,fdisablerid,fdisabledate,ftaxpayernum,fphone,femail,"
            + "fregpermresid,fregpermrescountyid,fregpermresinfo,fhabitresid,fhabitrescityid,fhabitrescountyid,fhabitresinfo,ftaxfileid";

    /**
     * Probe returning at most one taxperson id still lacking a contact; it only decides whether
     * another copy batch is needed.
     */
    private static final String LOOP_SQL = "select top 1 fid "
            + "from t_itc_taxperson a where not exists (select 1 from t_itc_taxcontact b where a.fid = b.fid)";

    private static final String LOOP_SQL2 = " select top 1 t1.fid from t_itc_taxcontact t1, t_itc_taxperson t2 where t1.fid = t2.fid "
            + "and (t1.fboid is null or t1.fboid = 0)";

    @Override
    public int order() {
        return 70;
    }

    @Override
    protected String statusTableName() {
        return "T_ITC_TAXPERSON";
    }

    @Override
    public void doExecute() {
        // Runs before the copy, so it touches only contacts that already exist; copied rows take
        // fstatus straight from t_itc_taxperson.
        updateContactStatus();
        //将t_itc_taxperson不存在于t_itc_taxcontact的记录复制到t_itc_taxcontact中
        int loopIndex = 1;
        effectLogger.start("ContactUpgradeService.copyTaxPersonToContract");
        DataSet rows = HRDBUtil.queryDataSet("ContactUpgradeService.copyTaxPersonToContact", SITConstants.SIT_ROUTE, LOOP_SQL,
                new Object[]{});
        while (rows.hasNext()) {
            String point = "ContactUpgradeService.copyTaxPersonToContact loop " + loopIndex++;
            effectLogger.start(point);
            // Each copy batch commits on its own, so batches already copied stay committed if a
            // later one fails; the failing one is rolled back and the exception ends the upgrade.
            TXHandle txCopy = TX.requiresNew();
            try {
                String copySQL = copyTaxPersonToContact();
                HRDBUtil.execute(SITConstants.SIT_ROUTE, copySQL, new Object[]{});
            } catch (Exception ex) {
                txCopy.markRollback();
                throw ex;
            } finally {
                // Closed in finally so the probe result is released even when the copy throws; it
                // is re-queried only after this batch commits.
                rows.close();
                txCopy.close();
            }
            effectLogger.end(point);
            //重新查询，直到没有待复制的记录
            rows = HRDBUtil.queryDataSet("ContactUpgradeService.copyTaxPersonToContact", SITConstants.SIT_ROUTE, LOOP_SQL,
                    new Object[]{});
        }
        rows.close();
        effectLogger.end("ContactUpgradeService.copyTaxPersonToContact");

        //分批补全fboid为空的联系信息的版本字段
        String querySql = "select top 3000 " + ALL_COLUMNS
                + " from t_itc_taxcontact t1, t_itc_taxperson t2 where t1.fid = t2.fid and (t1.fboid is null or t1.fboid = 0)";
        // Declared outside the try so the outer finally can close whichever result set is current
        // when an exception escapes.
        DataSet dataSet = null;
        try {
            dataSet = SITDbUtil.queryDataSet("ItcTaxContact", SITConstants.SIT_ROUTE, querySql, null);
            loopIndex = 1;
            // With 7000 pending contacts the loop would run batches of 3000, 3000 and 1000,
            // provided each batch leaves its rows with a non-zero fboid; a fourth query then
            // returns nothing.
            while (dataSet.hasNext()) {
                TXHandle tx = TX.requiresNew();
                try {
                    List<Object[]> updateParams = new ArrayList<>(100);
                    List<Object[]> insertparams = new ArrayList<>(100);
                    String point = "ContactUpgradeService.queryTaxContactInfo loop " + loopIndex++;
                    effectLogger.start(point);
                    effectLogger.start(point + " geneInsertParams");
                    // Fills the two lists from the rows of dataSet; each update row must supply
                    // nine values in the order of updateSql, and each insert row the 35 values of
                    // insertSql.
                    SubCardUpdateServiceHelper.geneInsertParams(dataSet, updateParams, insertparams,
                            "t_itc_taxcontact", COLUMNS);
                    effectLogger.end(point + " geneInsertParams");
                    effectLogger.start(point + " updateParams");
                    // Either list may be empty for a batch, so each statement runs only when it
                    // has rows.
                    if (!CollectionUtils.isEmpty(updateParams)) {
                        // Parameter order is fboid, fiscurrentversion, fdatastatus, fsourcevid,
                        // fhisversion, fismodify, fchangedescription, fstatus, then fid as the
                        // key.
                        String updateSql = "UPDATE t_itc_taxcontact  SET fboid = ? ,fiscurrentversion = ?, fdatastatus = ?,"
                                + "fsourcevid = ?,fhisversion = ?,fismodify = ?,fchangedescription = ?,fstatus = ?  WHERE fid = ? ";
                        SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, updateSql, updateParams);
                        LOGGER.info("ContactUpdateService update data size {}", updateParams.size());
                    }
                    effectLogger.end(point + " updateParams");
                    effectLogger.start(point + " insertparams");
                    if (!CollectionUtils.isEmpty(insertparams)) {
                        String insertSql = " insert into t_itc_taxcontact  ( "
                                + COLUMNS + "  ,"
                                + "fid,fstatus,fmasterid,fboid,fiscurrentversion,fdatastatus,fsourcevid,fchangedescription,fhisversion,fismodify"
                                + " )  values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
                        SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, insertSql, insertparams);
                        LOGGER.info("ContactUpdateService insert data size {}", insertparams.size());
                    }
                    effectLogger.end(point + " insertparams");
                    effectLogger.end(point);
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                } finally {
                    tx.close();
                }
                // Re-querying after the commit lets the next batch see the rows just written,
                // which no longer match the fboid filter.
                dataSet.close();
                // Cleared first so that, if the next query throws, the outer finally does not
                // close the set already closed here.
                dataSet = null;
                dataSet = SITDbUtil.queryDataSet("ItcTaxContact", SITConstants.SIT_ROUTE, querySql, null);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    private String copyTaxPersonToContact() {
        // The not-exists filter keeps a re-run from copying an id twice, and fboid and the version
        // columns are left unset, so copied rows then fall into the fboid pass.
        String sql = " INSERT into t_itc_taxcontact (fid,fnumber,fname,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,"
                + "fmodifytime,fmasterid,ftaxfileid, "
                + "        fsimplename,fdescription,findex,fissyspreset,fdisablerid,fdisabledate,ftaxpayernum,"
                + "fphone,fhabitresinfo,"
                + "        femail,fregpermresid,fregpermrescityid,fregpermrescountyid,fregpermresinfo,fhabitresid,"
                + "fhabitrescityid,fhabitrescountyid) "
                + " select top 3000 fid,fnumber,fname,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,"
                + "fmodifytime,fmasterid,ftaxfileid, "
                + "        fsimplename,fdescription,findex,fissyspreset,fdisablerid,fdisabledate,ftaxpayernum,"
                + "fphone,fhabitresinfo, "
                + "        femail,fregpermresid,fregpermrescityid,fregpermrescountyid,fregpermresinfo,fhabitresid,"
                + "fhabitrescityid,fhabitrescountyid "
                + " from t_itc_taxperson a "
                + " where not exists (select 1 from t_itc_taxcontact b where a.fid = b.fid)";
        return sql;
    }

    private void updateContactStatus() {
        TXHandle handle = TX.requiresNew();
        try {
            // The first exists guard keeps fstatus from being set to null when the tax file is
            // missing; contacts already in status 'E' keep their status.
            HRDBUtil.execute(SITBaseConstants.DB_ROUTE_SIT,
                    "UPDATE T_ITC_TAXCONTACT a set fstatus = (select fstatus from t_itc_taxfile b where a.ftaxfileid = b.fid) "
                            + "where a.fstatus != 'E' and exists (select 1 from t_itc_taxfile b where a.ftaxfileid = b.fid) "
                            + "and exists (select 1 from t_itc_dataupgrade b "
                            + "where a.ftaxfileid = b.fdataid and b.ftablename = 't_itc_taxfile' and b.fbatchkey like '20221128%')",
                    new Object[0]);
        } catch (Exception e) {
            handle.markRollback();
            throw e;
        } finally {
            handle.close();
        }
    }

}
