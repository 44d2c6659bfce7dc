/*
 * Converts employment records in t_itc_employment that have no FBOID (null or 0) into versioned
 * time-slice data, in batches of up to 10000 rows. doExecute reads a batch, and
 * getEmploymentBaseData copies each row into a map keyed by FID. createTimeSliceEmploymentInfo
 * then turns every record into update parameters for the row itself and, when FSTATUS is not "A",
 * insert parameters for one or two history rows. Each batch's updates and inserts run in one new
 * transaction, and then the same query is re-run. Every processed row gets FBOID set to its FID,
 * so the loop ends once no unprocessed row remains.
 */
package kd.sit.itc.business.task.impl;

import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITConstants;
import kd.sit.sitbp.common.enums.DataStatusEnum;
import kd.sit.sitbp.common.history.model.SITHisBaseConstants;
import kd.sit.sitbp.common.model.Pair;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITDbUtil;
import kd.sit.sitbp.common.util.SitDateUtil;

/**
 * 任职受雇从业情况
 */
public class EmploymentUpgradeService extends AbstractUpgradeService{

    private static final Log LOGGER = LogFactory.getLog(EmploymentUpgradeService.class);
    /**
     * Passed to DB.genLongId when ids for the new history rows are generated.
     */
    private static final String tableName = "t_itc_employment";
    /**
     * Picks up to 10000 rows whose FBOID is 0 or null; its column list is the same as queryField,
     * in the same order.
     */
    private static final String querySql = "SELECT TOP 10000 FID,FNUMBER,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FENABLE,FINDEX,FSTATUS,FDISABLERID,FDISABLEDATE,FISSYSPRESET,FMASTERID,FBSED,FBSLED,FNAME,FSIMPLENAME,FDESCRIPTION,FTAXPAYERTYPEID,FEMPTYPEID,FEMPDATE,FQUITDATE,FISDEDUCTEXPS,FAUTHSTATUS,FTAXFILEID,FEMPSITUATION FROM t_itc_employment WHERE FBOID = 0 OR FBOID IS NULL";
    /**
     * Drives the value order of each insert row (its first 26 parameters) and the order in which
     * FSTATUS, FBSED and FBSLED are appended to update rows. FID must stay ahead of FBSLED,
     * because the FBSLED branch reads the ids set by the FID branch. FID must also stay first,
     * because the second history row copies insertTempList1.get(0) as its source version.
     */
    private static final String[] queryField = new String[]{
            "FID","FNUMBER","FCREATORID","FCREATETIME","FMODIFIERID","FMODIFYTIME","FENABLE","FINDEX","FSTATUS",
            "FDISABLERID","FDISABLEDATE","FISSYSPRESET","FMASTERID","FBSED","FBSLED","FNAME","FSIMPLENAME",
            "FDESCRIPTION","FTAXPAYERTYPEID","FEMPTYPEID","FEMPDATE","FQUITDATE","FISDEDUCTEXPS","FAUTHSTATUS",
            "FTAXFILEID","FEMPSITUATION"
    };
    /**
     * 33 placeholders: the 26 queryField columns, then FBOID, FISCURRENTVERSION, FDATASTATUS,
     * FSOURCEVID, FFIRSTBSED, FHISVERSION and FISMODIFY, in the order
     * setInsertTempListTimeSliceInfo appends them.
     */
    private static final String insertSql = "INSERT INTO T_ITC_EMPLOYMENT (FID,FNUMBER,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FENABLE," +
            "FINDEX,FSTATUS,FDISABLERID,FDISABLEDATE,FISSYSPRESET,FMASTERID,FBSED,FBSLED,FNAME,FSIMPLENAME,FDESCRIPTION," +
            "FTAXPAYERTYPEID,FEMPTYPEID,FEMPDATE,FQUITDATE,FISDEDUCTEXPS,FAUTHSTATUS,FTAXFILEID,FEMPSITUATION," +
            "FBOID,FISCURRENTVERSION,FDATASTATUS,FSOURCEVID,FFIRSTBSED,FHISVERSION,FISMODIFY) " +
            "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * 11 placeholders, filled as FSTATUS, FBSED and FBSLED from the per-row builders, then the
     * eight values appended by getUpdateObject or setUpdateTempListTimeSliceInfo, ending with the
     * FID of the row being updated.
     */
    private static final String updateSql = "UPDATE T_ITC_EMPLOYMENT  SET FSTATUS = ?,FBSED = ?,FBSLED = ?,FBOID = ?,FISCURRENTVERSION = ?,FDATASTATUS = ?,FSOURCEVID = ?,FFIRSTBSED = ?,FHISVERSION = ?,FISMODIFY = ? WHERE FID = ?";

    @Override
    public int order() {
        return 30;
    }

    @Override
    protected String statusTableName() {
        return "T_ITC_EMPLOYMENT";
    }

    @Override
    public void doExecute() {

        // Declared outside the try so the finally block closes whichever data set is current,
        // including one re-opened at the end of a batch.
        DataSet dataSet = null;
        try {
            dataSet = SITDbUtil.queryDataSet("EmploymentUpgradeService",SITBaseConstants.DB_ROUTE_SIT,querySql,new Object[0]);

            // Each pass handles one batch: getEmploymentBaseData drains the whole data set, so
            // hasNext is next checked on the fresh query from the end of the pass.
            while (dataSet.hasNext()){
                Map<Long,Map<String,Object>> empBaseMap = Maps.newHashMapWithExpectedSize(16);
                getEmploymentBaseData(empBaseMap,dataSet);

                // On an empty batch the early return still leaves dataSet to the finally block for
                // closing.
                if(CollectionUtils.isEmpty(empBaseMap)){
                    return;
                }

                // Capacities are hints only: an "A" row yields one update and no insert, and any
                // other row yields one update and one or two inserts.
                List<Object[]> updateList = new ArrayList<>(empBaseMap.size());
                List<Object[]> insertList = new ArrayList<>(empBaseMap.size()) ;
                createTimeSliceEmploymentInfo(empBaseMap,updateList,insertList);


                /** 正式开始进行修改 **/
                TXHandle txHandle = TX.requiresNew();
                // requiresNew gives each batch its own transaction; batches finished in earlier
                // passes are not part of it.
                try {
                    // Updates run before inserts; both lists hold positional arrays matching
                    // updateSql and insertSql.
                    if(!CollectionUtils.isEmpty(updateList)){
                        SITDbUtil.executeBatch(SITBaseConstants.DB_ROUTE_SIT, updateSql,updateList);
                    }

                    if(!CollectionUtils.isEmpty(insertList)){
                        SITDbUtil.executeBatch(SITBaseConstants.DB_ROUTE_SIT, insertSql,insertList);
                    }
                    LOGGER.info("EmploymentUpdateService end");
                }catch (Exception e){
                    LOGGER.error("EmploymentUpdateService error,",e);
                    // Marks the transaction for rollback before rethrowing; the KDBizException
                    // then leaves doExecute, and the remaining rows stay without FBOID.
                    txHandle.markRollback();
                    throw new KDBizException(e,
                            new ErrorCode("","Exception was occured when upgrading EmploymentUpdateService of 2022-11-28")
                    );
                }finally {
                    // Closing in finally ends the transaction on both the success and the failure
                    // path.
                    txHandle.close();
                }

                // Re-runs the same query; rows handled in this pass now have FBOID equal to their
                // FID, so only unprocessed rows come back, and an empty result ends the loop.
                dataSet.close();
                dataSet = SITDbUtil.queryDataSet("queryTaxFileSQL",SITConstants.SIT_ROUTE,querySql,new Object[0]);
            }
        }finally {
            if(dataSet != null){
                dataSet.close();
            }
        }
    }

    /**
     * Reads every remaining row of dataSet into empBaseMap keyed by FID, each value a map from
     * queryField names to the row's values; a later row with the same FID replaces an earlier one.
     */
    private void getEmploymentBaseData(Map<Long, Map<String, Object>> empBaseMap,DataSet dataSet) {
        while (dataSet.hasNext()){
            Row row = dataSet.next();

            Map<String,Object> tempMap = new HashMap<>(16);
            tempMap.put("FID",row.getLong("FID"));
            tempMap.put("FNUMBER",row.getString("FNUMBER"));
            tempMap.put("FCREATORID",row.getLong("FCREATORID"));
            tempMap.put("FCREATETIME",row.getDate("FCREATETIME"));
            tempMap.put("FMODIFIERID",row.getLong("FMODIFIERID"));
            tempMap.put("FMODIFYTIME",row.getDate("FMODIFYTIME"));
            tempMap.put("FENABLE",row.getString("FENABLE"));
            tempMap.put("FINDEX",row.getInteger("FINDEX"));
            tempMap.put("FSTATUS",row.getString("FSTATUS"));
            tempMap.put("FDISABLERID",row.getLong("FDISABLERID"));
            tempMap.put("FDISABLEDATE",row.getDate("FDISABLEDATE"));
            tempMap.put("FISSYSPRESET",row.getString("FISSYSPRESET"));
            tempMap.put("FMASTERID",row.getLong("FMASTERID"));
            tempMap.put("FBSED",row.getDate("FBSED"));
            tempMap.put("FBSLED",row.getDate("FBSLED"));
            tempMap.put("FNAME",row.getString("FNAME"));
            tempMap.put("FSIMPLENAME",row.getString("FSIMPLENAME"));
            tempMap.put("FDESCRIPTION",row.getString("FDESCRIPTION"));
            tempMap.put("FTAXPAYERTYPEID",row.getLong("FTAXPAYERTYPEID"));
            tempMap.put("FEMPTYPEID",row.getLong("FEMPTYPEID"));
            tempMap.put("FEMPDATE",row.getDate("FEMPDATE"));
            tempMap.put("FQUITDATE",row.getDate("FQUITDATE"));
            tempMap.put("FISDEDUCTEXPS",row.getString("FISDEDUCTEXPS"));
            tempMap.put("FAUTHSTATUS",row.getString("FAUTHSTATUS"));
            tempMap.put("FTAXFILEID",row.getLong("FTAXFILEID"));
            tempMap.put("FEMPSITUATION",row.getString("FEMPSITUATION"));

            empBaseMap.put(row.getLong("FID"),tempMap);
        }

    }

    /**
     * Routes each record: FSTATUS "A" rows only get their version columns filled in place, and
     * every other status goes to getInsertAndUpdateObject, which also creates history rows. Each
     * record's parameters are independent, so HashMap iteration order does not matter.
     */
    private void createTimeSliceEmploymentInfo(Map<Long, Map<String, Object>> empBaseMap, List<Object[]> updateList, List<Object[]> insertList) {
            for (Map.Entry<Long, Map<String, Object>> entry : empBaseMap.entrySet()) {
                Map<String,Object> value = entry.getValue();
                if("A".equals(value.get("FSTATUS"))){
                    getUpdateObject(value,updateList);
                    continue;
                }
                getInsertAndUpdateObject(value,updateList,insertList);

            }
    }

    /**
     * Builds one updateSql array that makes the row its own current version without history: FBOID
     * is its FID, FISCURRENTVERSION is "1", data status is DRAFT, source version is 0, FFIRSTBSED
     * is null, FHISVERSION is a single space and FISMODIFY is "0". Dates are kept, except that a
     * null FBSLED becomes NEW_BSLED.
     */
    private void getUpdateObject(Map<String, Object> value, List<Object[]> updateList) {
        List<Object> updateTempList = new ArrayList<>(queryField.length);
        updateTempList.add(value.get("FSTATUS"));
        updateTempList.add(value.get("FBSED"));
        if(null == value.get("FBSLED")){
            updateTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
        }else{
            updateTempList.add(value.get("FBSLED"));
        }
        updateTempList.add(value.get("FID"));
        updateTempList.add("1");
        updateTempList.add(DataStatusEnum.DRAFT.getCode());
        updateTempList.add(0L);
        updateTempList.add(null);
        updateTempList.add(" ");
        updateTempList.add("0");
        updateTempList.add(value.get("FID"));
        updateList.add(updateTempList.toArray());
    }

    /**
     * The original row keeps its FID and becomes the current version; each inserted history row
     * gets a new id, FISCURRENTVERSION "0" and FBOID set to the original FID. Status "D" becomes
     * "C" in every output row.
     */
    private void getInsertAndUpdateObject(Map<String, Object> value, List<Object[]> updateList, List<Object[]> insertList) {
        Object fbsled = value.get("FBSLED");
        // Two slices are built only when FBSLED is a real end date, meaning not null and on
        // neither the OLD_BSLED nor the NEW_BSLED day; otherwise a single history row is made.
        if(null != fbsled && !SITDateTimeUtils.dayEquals(SITHisBaseConstants.OLD_BSLED, (Date) fbsled)
                && !SITDateTimeUtils.dayEquals(SITHisBaseConstants.NEW_BSLED, (Date) fbsled)){
            List<Object> updateTempList = new ArrayList<>(value.size());
            List<Object> insertTempList1 = new ArrayList<>(value.size());
            List<Object> insertTempList2 = new ArrayList<>(value.size());
            // Key is the id of the first history row (original FBSED to FBSLED), and value is the
            // id of the second row (day after FBSLED to NEW_BSLED).
            Pair<Long, Long> idPairs = idPairs(tableName);
            // fsourceVid is decided in the FBSLED branch and later becomes the current row's
            // FSOURCEVID.
            long fsourceVid = 0L,insertTemp1Fid = 0L,insertTemp2Fid = 0L;
            for (String field : queryField) {
                if("FID".equals(field)){
                    insertTempList1.add(idPairs.getKey());
                    insertTemp1Fid = idPairs.getKey();
                    insertTempList2.add(idPairs.getValue());
                    insertTemp2Fid = idPairs.getValue();
                }else if("FSTATUS".equals(field)){
                    if("D".equals(value.get("FSTATUS"))){
                        insertTempList1.add("C");
                        insertTempList2.add("C");
                        updateTempList.add("C");
                    }else{
                        insertTempList1.add(value.get(field));
                        insertTempList2.add(value.get(field));
                        updateTempList.add(value.get(field));
                    }
                }else if("FBSED".equals(field)){
                    insertTempList1.add(value.get(field));
                    Date date= SITDateTimeUtils.addDay((Date)fbsled,1L);
                    insertTempList2.add(getNewTimestamp(date));
                    // If FBSLED is before today's ceiling, the current row moves to the open slice
                    // starting the day after FBSLED; otherwise it keeps its original start.
                    if(SITDateTimeUtils.dayBefore((Date) fbsled, SitDateUtil.ceil(new Date()))){
                        updateTempList.add(getNewTimestamp(SITDateTimeUtils.addDay((Date)fbsled,1L)));
                    }else{
                        updateTempList.add(value.get(field));
                    }
                }else if("FBSLED".equals(field)){
                    insertTempList1.add(value.get(field));
                    insertTempList2.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
                    // A past end date links the current row to the second history row, and a
                    // future one links it to the first. Example: FBSLED ten days ago gives the
                    // current row FBSLED + 1 day to NEW_BSLED with FSOURCEVID = second id. FBSLED
                    // ten days ahead leaves its dates unchanged with FSOURCEVID = first id.
                    if(SITDateTimeUtils.dayBefore((Date) fbsled, SitDateUtil.ceil(new Date()))){
                        fsourceVid = insertTemp2Fid;
                        updateTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
                    }else{
                        fsourceVid = insertTemp1Fid;
                        updateTempList.add(value.get(field));
                    }
                }else{
                    // Other columns are copied to both history rows; updateSql does not touch
                    // them.
                    insertTempList1.add(value.get(field));
                    insertTempList2.add(value.get(field));
                }
            }
            // insertTempList2 already holds 26 values here, so both history rows get their seven
            // version columns.
            setInsertTempListTimeSliceInfo(value,insertTempList1,insertTempList2);
            setUpdateTempListTimeSliceInfo(value,updateTempList,fsourceVid);
            updateList.add(updateTempList.toArray());
            insertList.add(insertTempList1.toArray());
            insertList.add(insertTempList2.toArray());
        }else{

            // Single-slice case: one history row copies the record with FBSLED forced to
            // NEW_BSLED, and the current row is updated to the same dates.
            List<Object> updateTempList = new ArrayList<>(value.size());
            List<Object> insertTempList = new ArrayList<>(value.size());
            // Stays empty and is never added to insertList; setInsertTempListTimeSliceInfo uses
            // the emptiness to skip the second slice and the EXPIRED status.
            List<Object> insertTempList2 = new ArrayList<>(value.size());
            long fid = DB.genLongId(tableName);
            // queryField puts FBSED before FBSLED, so update values still come out as FSTATUS,
            // FBSED, FBSLED despite the branch order below.
            for (String field : queryField) {
                if("FID".equals(field)){
                    insertTempList.add(fid);
                }else if("FSTATUS".equals(field)){
                    if("D".equals(value.get("FSTATUS"))){
                        insertTempList.add("C");
                        updateTempList.add("C");
                    }else{
                        insertTempList.add(value.get(field));
                        updateTempList.add(value.get(field));
                    }
                }else if("FBSLED".equals(field)){
                    updateTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
                    insertTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
                }else if("FBSED".equals(field)){
                    insertTempList.add(value.get(field));
                    updateTempList.add(value.get(field));
                }else{
                    insertTempList.add(value.get(field));
                }
            }
            // The new history row's id becomes the current row's FSOURCEVID.
            setUpdateTempListTimeSliceInfo(value,updateTempList,fid);
            setInsertTempListTimeSliceInfo(value,insertTempList,insertTempList2);

            updateList.add(updateTempList.toArray());
            insertList.add(insertTempList.toArray());
        }


    }

    /**
     * Two separately generated ids for the two history slices of one record.
     */
    private Pair<Long,Long> idPairs(String tableName) {
        Pair<Long, Long> idPairs = new Pair<>(DB.genLongId(tableName), DB.genLongId(tableName));
        return idPairs;
    }

    /**
     * Appends the last eight updateSql values: FBOID = FID, FISCURRENTVERSION "1", data status,
     * sourceVid, FFIRSTBSED = original FBSED, FHISVERSION " ", FISMODIFY "0", and FID for the
     * WHERE clause.
     */
    private void setUpdateTempListTimeSliceInfo(Map<String, Object> value, List<Object> updateTempList,Long sourceVid) {
        updateTempList.add(value.get("FID"));
        updateTempList.add("1");
        // The row is EFFECTING when FBSLED is before today's ceiling or, failing that, when FBSED
        // is; otherwise it is TO_EFFECT. A null FBSLED goes straight to the FBSED test.
        if(null != value.get("FBSLED") && SITDateTimeUtils.dayBefore((Date) value.get("FBSLED"), SitDateUtil.ceil(new Date()))){
            updateTempList.add(DataStatusEnum.EFFECTING.getCode());
        }else{
            if(SITDateTimeUtils.dayBefore((Date) value.get("FBSED"), SitDateUtil.ceil(new Date()))){
                updateTempList.add(DataStatusEnum.EFFECTING.getCode());
            }else{
                updateTempList.add(DataStatusEnum.TO_EFFECT.getCode());
            }
        }
        updateTempList.add(sourceVid);
        updateTempList.add(value.get("FBSED"));
        updateTempList.add(" ");
        updateTempList.add("0");
        updateTempList.add(value.get("FID"));
    }


    /**
     * The first row always gets source 0 and version "V0001". The second row is filled only when
     * insertTempList2 already holds column values, and gets "V0002" with the first row's FID as
     * its source.
     */
    private void setInsertTempListTimeSliceInfo(Map<String, Object> value, List<Object> insertTempList1, List<Object> insertTempList2) {
        insertTempList1.add(value.get("FID"));
        insertTempList1.add("0");
        // The first row is EXPIRED only when a second slice exists and FBSLED lies before today's
        // ceiling; otherwise its status follows FBSED.
        if(null != value.get("FBSLED") && SITDateTimeUtils.dayBefore((Date) value.get("FBSLED"), SitDateUtil.ceil(new Date())) && !CollectionUtils.isEmpty(insertTempList2)){
            insertTempList1.add(DataStatusEnum.EXPIRED.getCode());
        }else{
            if(SITDateTimeUtils.dayBefore((Date) value.get("FBSED"), SitDateUtil.ceil(new Date()))){
                insertTempList1.add(DataStatusEnum.EFFECTING.getCode());
            }else{
                insertTempList1.add(DataStatusEnum.TO_EFFECT.getCode());
            }
        }
        insertTempList1.add(0L);
        insertTempList1.add(value.get("FBSED"));
        insertTempList1.add("V0001");
        insertTempList1.add("0");

        // Single-slice callers pass an empty list, so nothing more is appended.
        if(CollectionUtils.isEmpty(insertTempList2)){return;}
        insertTempList2.add(value.get("FID"));
        insertTempList2.add("0");
        // The second slice starts the day after FBSLED: it is EFFECTING if FBSLED is before
        // today's ceiling and TO_EFFECT otherwise.
        if(SITDateTimeUtils.dayBefore((Date) value.get("FBSLED"), SitDateUtil.ceil(new Date())) && !CollectionUtils.isEmpty(insertTempList2)){
            insertTempList2.add(DataStatusEnum.EFFECTING.getCode());
        }else{
            insertTempList2.add(DataStatusEnum.TO_EFFECT.getCode());
        }
        // FID is first in queryField, so index 0 holds the first history row's id.
        insertTempList2.add(insertTempList1.get(0));
        insertTempList2.add(value.get("FBSED"));
        insertTempList2.add("V0002");
        insertTempList2.add("0");
    }

    /**
     * Keeps the same millisecond value; a null date would throw NullPointerException, and every
     * caller passes NEW_BSLED or a date computed by addDay.
     */
    private Timestamp getNewTimestamp(Date date){
        return new Timestamp(date.getTime());
    }


}
