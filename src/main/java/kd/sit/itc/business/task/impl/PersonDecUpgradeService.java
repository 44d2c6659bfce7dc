/*
 * Copies declared tax data rows into the declaration record table in batches and then rewrites the
 * tax-file reference on those records. doExecute repeatedly calls selectData for up to 5000 rows
 * from t_itc_taxdatabasic with declare status '1', change type '1' to '3' and no matching record
 * yet. getInsertParam turns each batch into insert parameters with newly generated ids. Each batch
 * is committed in its own transaction. Once a query returns nothing, updateBoid runs once over
 * t_itc_perdeclrecord.
 */
package kd.sit.itc.business.task.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.sit.itc.common.update.PersonDecUpdateDO;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITConstants;
import kd.sit.sitbp.common.util.SITDbUtil;

/**
 * <p>
 * 将个税档案申报表中的申报数据 更新至申报记录表中
 * </p>
 *
 * @Description 历史个税申报数据处理
 */
public class PersonDecUpgradeService extends AbstractUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(PersonDecUpgradeService.class);

    @Override
    public int order() {
        return 360;
    }

    @Override
    protected void doExecute() {
        List<PersonDecUpdateDO> list = selectData();
        LOGGER.info("PersonDecUpdateService select data size:{}", list.size());

        //分批插入数据5000 一次
        //每批插入逻辑在独立的新事务中提交
        while (!CollectionUtils.isEmpty(list)) {
            // A new transaction per batch keeps batches that were already committed if a later
            // batch fails. A rerun then continues from the remaining rows, because selectData
            // skips rows that already have a record.
            TXHandle handle = TX.requiresNew();
            try {
                List<Object[]> params = new ArrayList<>(list.size());
                getInsertParam(params, list);
                if (!CollectionUtils.isEmpty(params)) {
                    SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, insertSQL(), params);
                }
            } catch (Exception e) {
                handle.markRollback();
                throw e;
            } finally {
                handle.close();
            }
            // The loop only ends because inserted rows are excluded by the null check on
            // t3.ftaxdatabasicid in the next query. If inserts did not persist, the same rows
            // would come back every time.
            list = selectData();
        }
        // This runs after every batch is inserted, so records added in this pass are included in
        // the remapping.
        updateBoid();

    }

    private void updateBoid() {
        // The exists condition limits the update to records whose ftaxfileid equals some tax
        // file's fid. Other records keep their value instead of receiving a null from the
        // subquery.
        String upSql = " update t_itc_perdeclrecord tp set ftaxfileid = "
                + "(select tf.fboid from t_itc_taxfile tf where tf.fid = tp.ftaxfileid) "
                + " where exists (select 1 from t_itc_taxfile tf where tf.fid = tp.ftaxfileid) ";
        TXHandle handle = TX.requiresNew();
        try {
            HRDBUtil.execute(SITBaseConstants.DB_ROUTE_SIT, upSql, new Object[0]);
        } catch (Exception e) {
            handle.markRollback();
            throw e;
        } finally {
            handle.close();
        }
    }

    /**
     * 分批查询
     */
    private List<PersonDecUpdateDO> selectData() {
        List<PersonDecUpdateDO> result = new ArrayList<>(5000);
        // The left join to the tax task means ftaxstartdate is null when the task row is absent,
        // and the record's declare month is then null too.
        String querySql =
                " select top 5000 t1.fcreatorid,t1.fcreatetime,t1.fmodifierid,t1.fmodifytime,         t1.fchangetype,t2.ftaxstartdate,t1.fdeclarestatus,         t1.fpersonstatus,t1.ftaxfileboid,t1.fid   from t_itc_taxdatabasic t1  left join t_itc_taxtask t2  on t2.fid = t1.ftaxtaskid  left join t_itc_perdeclrecord t3 on t3.ftaxdatabasicid = t1.fid  where t1.fdeclarestatus = '1' and t1.fchangetype in ('1','2','3') and t3.ftaxdatabasicid is null ";
        try (DataSet dataSet = SITDbUtil.queryDataSet("ItcTaxPerson", SITConstants.SIT_ROUTE, querySql, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                PersonDecUpdateDO been = new PersonDecUpdateDO();
                been.setFcreatorid(row.getLong("fcreatorid"));
                been.setFcreatetime(row.getDate("fcreatetime"));
                been.setFmodifierid(row.getLong("fmodifierid"));
                been.setFmodifytime(row.getDate("fmodifytime"));
                been.setFchangetype(row.getString("fchangetype"));
                been.setFdeclaremonth(row.getDate("ftaxstartdate"));
                been.setFdeclarestatus(row.getString("fdeclarestatus"));
                been.setFpersonstatus(row.getString("fpersonstatus"));
                // The tax file boid is read here into the field that becomes ftaxfileid.
                been.setFtaxfileid(row.getLong("ftaxfileboid"));
                been.setFtaxdatabasicid(row.getLong("fid"));
                result.add(been);
            }
        }
        return result;
    }

    private String insertSQL() {
        return "insert into t_itc_perdeclrecord  (fid,fcreatorid,fcreatetime,fmodifierid,fmodifytime,   fdescription,fchangetype,fdeclaremonth,fdeclarestatus,fdeclareway,  fpersonstatus,ftaxfileid,ftaxdatabasicid)   values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    private void getInsertParam(List<Object[]> params, List<PersonDecUpdateDO> list) {
        // One id is generated per row, and ids[index] follows the list order. For a 3-row batch,
        // the rows get ids[0], ids[1] and ids[2].
        long[] ids = DB.genLongIds("t_itc_perdeclrecord", list.size());
        int index = 0;
        for (PersonDecUpdateDO obj : list) {
            // The 13 values must stay in the same order as the columns in insertSQL. Description
            // is always a single space and declare way is always "0".
            Object[] param = new Object[] {ids[index], obj.getFcreatorid(), obj.getFcreatetime(),
                    obj.getFmodifierid(), obj.getFmodifytime(), " ", obj.getFchangetype(),
                    obj.getFdeclaremonth(), obj.getFdeclarestatus(), "0", obj.getFpersonstatus(),
                    obj.getFtaxfileid(), obj.getFtaxdatabasicid()};
            index++;
            params.add(param);
        }
    }
}
