/*
 * Upgrades rows in t_itc_specialinfo that have no FBOID yet into a versioned time-slice layout, in
 * batches of at most 10,000 rows. doExecute reads each batch into a map keyed by FID.
 * createTimeSliceSpecialInfo turns each row into an UPDATE parameter array, and for rows whose
 * FSTATUS is not "A" it also builds one or two INSERT arrays for history versions. Both lists then
 * run in a new transaction. Every generated row sets FBOID to the original FID, which keeps
 * processed rows out of the next batch query, and all parameter arrays are positional, so the
 * order of added values must match UPDATE_SQL (11 parameters) and INSERT_SQL (31 parameters).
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
 * 重构历史数据
 */
public class SpecialInfoUpgradeService extends AbstractUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(SpecialInfoUpgradeService.class);


    /**
     * Also used as the sequence key for DB.genLongId when ids for new history rows are generated.
     */
    private static final String TABLE_NAME = "t_itc_specialinfo";

    /**
     * 查询待查询的数据
     * Top1W
     */
    private static final String QUERY_SQL = "SELECT TOP 10000 FID,FNUMBER,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FENABLE,FINDEX,FSTATUS,FDISABLERID,FDISABLEDATE,FISSYSPRESET,FMASTERID,FBSED,FBSLED,FNAME,FSIMPLENAME,FDESCRIPTION,FDISABILITY,FMARTYRSFAMILY,FOLDANDLONEY,FDISABILITYNUM,FMARTYRSFAMILYNUM,FTAXFILEID FROM t_itc_specialinfo WHERE FBOID = 0 OR FBOID IS NULL";

    /**
     * 需要查询的字段
     */
    private static final String[] QUERY_FIELD = {"FID", "FNUMBER", "FCREATORID", "FCREATETIME", "FMODIFIERID",
            "FMODIFYTIME", "FENABLE",  "FINDEX", "FSTATUS", "FDISABLERID", "FDISABLEDATE",
            "FISSYSPRESET", "FMASTERID", "FBSED", "FBSLED", "FNAME",
            "FSIMPLENAME", "FDESCRIPTION","FDISABILITY","FMARTYRSFAMILY","FOLDANDLONEY","FDISABILITYNUM","FMARTYRSFAMILYNUM","FTAXFILEID"};

    /**
     * insert语句
     */
    private static final String INSERT_SQL = "INSERT INTO T_ITC_SPECIALINFO (FID,FNUMBER,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FENABLE,FINDEX,FSTATUS,FDISABLERID,FDISABLEDATE,FISSYSPRESET,FMASTERID,FBSED,FBSLED,FNAME,FSIMPLENAME,FDESCRIPTION,FDISABILITY,FMARTYRSFAMILY,FOLDANDLONEY,FDISABILITYNUM,FMARTYRSFAMILYNUM,FTAXFILEID,FBOID,FISCURRENTVERSION,FDATASTATUS,FSOURCEVID,FFIRSTBSED,FHISVERSION,FISMODIFY) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * 修改语句
     */
    private static final String UPDATE_SQL = "UPDATE T_ITC_SPECIALINFO  SET FSTATUS = ?,FBSED = ?,FBSLED = ?,FBOID = ?,FISCURRENTVERSION = ?,FDATASTATUS = ?,FSOURCEVID = ?,FFIRSTBSED = ?,FHISVERSION = ?,FISMODIFY = ? WHERE FID = ?";

    @Override
    public int order() {
        // Constant ordering value 50 handed to the base class.
        return 50;
    }

    @Override
    protected String statusTableName() {
        // The same table the batches read from and write to.
        return TABLE_NAME;
    }

    @Override
    public void doExecute() {
        // Declared outside the loop so the finally block can close whichever batch is still open
        // when the loop ends or throws.
        DataSet dataSet = null;
        // Each pass re-runs QUERY_SQL, and the loop stops once a query returns no rows. This
        // relies on the previous batch having given its rows a FBOID.
        try {
            // 分批处理，直到没有待升级的数据
            for (dataSet = SITDbUtil.queryDataSet("SpecialInfoUpgradeService", SITBaseConstants.DB_ROUTE_SIT, QUERY_SQL);
                    dataSet.hasNext();
                    dataSet = SITDbUtil.queryDataSet("queryTaxFileSQL", SITConstants.SIT_ROUTE, QUERY_SQL)) {
                // Keyed by FID, so if a batch held the same FID twice, only the last row read
                // would be kept.
                Map<Long, Map<String, Object>> empBaseMap = Maps.newHashMapWithExpectedSize(16);
                // 获取特殊信息数据
                getSpecialInfoBaseData(empBaseMap, dataSet);
                if (CollectionUtils.isEmpty(empBaseMap)) {
                    return;
                }
                // Sized to the batch, but the insert list can hold up to two arrays per row, so it
                // may grow past this.
                List<Object[]> updateList = new ArrayList<>(empBaseMap.size());
                List<Object[]> insertList = new ArrayList<>(empBaseMap.size());
                // 生成时间区间信息
                createTimeSliceSpecialInfo(empBaseMap, updateList, insertList);
                // 添加事务区域
                TXHandle txHandle = TX.requiresNew();
                // Updates run before inserts inside one new transaction, so a failure in either
                // undoes the whole batch and its rows keep an empty FBOID for the query to find
                // again.
                try {
                    if (!CollectionUtils.isEmpty(updateList)) {
                        SITDbUtil.executeBatch(SITBaseConstants.DB_ROUTE_SIT, UPDATE_SQL, updateList);
                    }
                    if (!CollectionUtils.isEmpty(insertList)) {
                        SITDbUtil.executeBatch(SITBaseConstants.DB_ROUTE_SIT, INSERT_SQL, insertList);
                    }
                    LOGGER.info("SpecialInfotUpdateService end");
                } catch (Exception e) {
                    LOGGER.error("SpecialInfotUpdateService error,", e);
                    // Marks the handle so that closing it in finally does not commit this batch;
                    // batches finished in earlier passes are not touched.
                    txHandle.markRollback();
                    // 异常往上抛，回滚本批次的修改
                    throw new KDBizException(e, new ErrorCode("",
                            "Exception was occured when upgrading EmploymentUpdateService of 2022-11-28"));
                } finally {
                    txHandle.close();
                }
                // Closes the consumed batch before the loop header reassigns dataSet; the outer
                // finally closes the last, empty one.
                dataSet.close();
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }


    /**
     * 读取特殊信息数据
     */
    private void getSpecialInfoBaseData(Map<Long, Map<String, Object>> empBaseMap, DataSet dataSet) {
        // Drains the whole DataSet, so the caller's hasNext is false afterwards; dates come from
        // getDate and are later cast to Date by the builders.
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, Object> tempMap = new HashMap<>(16);
            tempMap.put("FID", row.getLong("FID"));
            tempMap.put("FNUMBER", row.getString("FNUMBER"));
            tempMap.put("FCREATORID", row.getLong("FCREATORID"));
            tempMap.put("FCREATETIME", row.getDate("FCREATETIME"));
            tempMap.put("FMODIFIERID", row.getLong("FMODIFIERID"));
            tempMap.put("FMODIFYTIME", row.getDate("FMODIFYTIME"));
            tempMap.put("FENABLE", row.getString("FENABLE"));
            tempMap.put("FINDEX", row.getInteger("FINDEX"));
            tempMap.put("FSTATUS", row.getString("FSTATUS"));
            tempMap.put("FDISABLERID", row.getLong("FDISABLERID"));
            tempMap.put("FDISABLEDATE", row.getDate("FDISABLEDATE"));
            tempMap.put("FISSYSPRESET", row.getString("FISSYSPRESET"));
            tempMap.put("FMASTERID", row.getLong("FMASTERID"));
            tempMap.put("FBSED", row.getDate("FBSED"));
            tempMap.put("FBSLED", row.getDate("FBSLED"));
            tempMap.put("FNAME", row.getString("FNAME"));
            tempMap.put("FSIMPLENAME", row.getString("FSIMPLENAME"));
            tempMap.put("FDESCRIPTION", row.getString("FDESCRIPTION"));
            tempMap.put("FDISABILITY", row.getString("FDISABILITY"));
            tempMap.put("FMARTYRSFAMILY", row.getString("FMARTYRSFAMILY"));
            tempMap.put("FOLDANDLONEY", row.getString("FOLDANDLONEY"));
            tempMap.put("FDISABILITYNUM", row.getString("FDISABILITYNUM"));
            tempMap.put("FMARTYRSFAMILYNUM", row.getString("FMARTYRSFAMILYNUM"));
            tempMap.put("FTAXFILEID", row.getLong("FTAXFILEID"));
            // FID is both the map key and stored in the row map, where the builders read it for
            // FBOID and for the UPDATE WHERE clause.
            empBaseMap.put(row.getLong("FID"), tempMap);
        }
    }


    /**
     * 生成时间切片信息
     */
    private void createTimeSliceSpecialInfo(Map<Long, Map<String, Object>> empBaseMap, List<Object[]> updateList, List<Object[]> insertList) {
        for (Map.Entry<Long, Map<String, Object>> entry : empBaseMap.entrySet()) {
            Map<String, Object> value = entry.getValue();
            // Status "A" rows only get an in-place update; every other status, including null,
            // goes to the path that also writes history rows.
            if ("A".equals(value.get("FSTATUS"))) {
                getUpdateObject(value, updateList);
            } else {
                getInsertAndUpdateObject(value, updateList, insertList);
            }
        }
    }


    /**
     * 状态为A的数据直接执行更新操作。
     */
    private void getUpdateObject(Map<String, Object> value, List<Object[]> updateList) {
        // Values are added in UPDATE_SQL placeholder order: FSTATUS, FBSED, FBSLED, FBOID,
        // FISCURRENTVERSION, FDATASTATUS, FSOURCEVID, FFIRSTBSED, FHISVERSION, FISMODIFY, then FID
        // for the WHERE clause, 11 in total.
        List<Object> updateTempList = new ArrayList<>(QUERY_FIELD.length);
        updateTempList.add(value.get("FSTATUS"));  // FSTATUS
        updateTempList.add(value.get("FBSED"));     // FBSED
        // A missing end date becomes the NEW_BSLED default, so the row gets a bounded slice.
        if (null == value.get("FBSLED")) {
            updateTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
        } else {
            updateTempList.add(value.get("FBSLED"));  // FBSLED
        }
        updateTempList.add(value.get("FID"));     // FBOID
        // 历史版本字段
        updateTempList.add("1");
        // Rows on this path are marked current and draft, with FSOURCEVID 0, FFIRSTBSED null,
        // FHISVERSION a single space and FISMODIFY "0".
        updateTempList.add(DataStatusEnum.DRAFT.getCode());
        updateTempList.add(0L);
        updateTempList.add(null);
        updateTempList.add(" ");
        updateTempList.add("0");
        updateTempList.add(value.get("FID"));
        updateList.add(updateTempList.toArray());
    }


    /**
     * 其他状态的数据：更新原数据，并插入对应的历史版本数据。
     */
    private void getInsertAndUpdateObject(Map<String, Object> value, List<Object[]> updateList, List<Object[]> insertList) {
        Object fbsled = value.get("FBSLED");
        // FBSLED不为空，且不等于旧、新的默认截止日期
        if (null != fbsled && (!(SITDateTimeUtils.dayEquals(SITHisBaseConstants.OLD_BSLED, (Date) fbsled)))
                && !SITDateTimeUtils.dayEquals(SITHisBaseConstants.NEW_BSLED, (Date) fbsled)) {
            // Split case: the row has a real end date, so it is cut into two slices. Example with
            // FBSED a year ago and FBSLED ten days ago: history row one keeps [FBSED, FBSLED] as
            // EXPIRED V0001. History row two covers [FBSLED + 1 day, NEW_BSLED] as EFFECTING
            // V0002. The live row moves onto that second slice, with FSOURCEVID set to row two's
            // id.
            List<Object> updateTempList = new ArrayList<>(value.size());
            List<Object> insertTempList1 = new ArrayList<>(value.size());
            List<Object> insertTempList2 = new ArrayList<>(value.size());
            // 获取新id
            Pair<Long, Long> idPairs = idPairs(TABLE_NAME);
            // fsourceVid is set in the FBSLED branch from ids captured in the FID branch; this
            // works only because FID comes first in QUERY_FIELD.
            long fsourceVid = 0L;
            long insertTemp1Fid = 0L;
            long insertTemp2Fid = 0L;
            // Each insert array gets one value per QUERY_FIELD entry, matching the first 24
            // INSERT_SQL columns. The update array only takes FSTATUS, FBSED and FBSLED, which
            // come in that order in QUERY_FIELD, as UPDATE_SQL needs.
            for (String field : QUERY_FIELD) {
                if ("FID".equals(field)) {
                    insertTempList1.add(idPairs.getKey());
                    insertTemp1Fid = idPairs.getKey();
                    insertTempList2.add(idPairs.getValue());
                    insertTemp2Fid = idPairs.getValue();
                } else if ("FSTATUS".equals(field)) {
                    // Status D is rewritten to C in the live row and in both history rows.
                    if ("D".equals(value.get("FSTATUS"))) {
                        insertTempList1.add("C");
                        insertTempList2.add("C");
                        updateTempList.add("C");
                    } else {
                        insertTempList1.add(value.get(field));
                        insertTempList2.add(value.get(field));
                        updateTempList.add(value.get(field));
                    }
                } else if ("FBSED".equals(field)) {
                    insertTempList1.add(value.get(field));
                    // 取FBSLED的后一天
                    Date date = SITDateTimeUtils.addDay((Date) fbsled, 1L);
                    insertTempList2.add(getNewTimestamp(date));
                    // If FBSLED falls before the ceiled current date, the live row's start moves
                    // to the day after FBSLED. Otherwise it keeps its original start and only the
                    // history rows are split.
                    if (SITDateTimeUtils.dayBefore((Date) fbsled, SitDateUtil.ceil(new Date()))) {
                        // 更新开始日期为FBSLED的后一天
                        updateTempList.add(getNewTimestamp(SITDateTimeUtils.addDay((Date) fbsled, 1L)));
                    } else {
                        // 使用原FBSED的日期，不变动
                        updateTempList.add(value.get(field));
                    }
                } else if ("FBSLED".equals(field)) {
                    insertTempList1.add(value.get(field));
                    // 设置结束时间为默认截止日期
                    insertTempList2.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
                    // Same test as for FBSED above, and the two must stay in step: a passed end
                    // date points the live row at the second slice, and a future one points it at
                    // the first.
                    if (SITDateTimeUtils.dayBefore((Date) fbsled, SitDateUtil.ceil(new Date()))) {
                        // 截止日期早于当前日期，有效版本指向第二条插入数据
                        fsourceVid = insertTemp2Fid;
                        // 更新截止日期为默认截止日期
                        updateTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
                    } else {
                        // 否则有效版本指向第一条插入数据
                        fsourceVid = insertTemp1Fid;
                        // 使用原结束时间，不变动
                        updateTempList.add(value.get(field));
                    }
                } else {
                    insertTempList1.add(value.get(field));
                    insertTempList2.add(value.get(field));
                }
            }
            // Appends the 7 version columns to both insert arrays, bringing each to the 31
            // INSERT_SQL parameters.
            setInsertTempListTimeSliceInfo(value, insertTempList1, insertTempList2);
            // Appends FBOID through FISMODIFY plus the WHERE FID, completing the 11 update
            // parameters.
            setUpdateTempListTimeSliceInfo(value, updateTempList, fsourceVid);
            updateList.add(updateTempList.toArray());
            insertList.add(insertTempList1.toArray());
            insertList.add(insertTempList2.toArray());
        } else {
            // Unsplit case: FBSLED is null or equals one of the default end dates, so one history
            // row is written, and both it and the live row end at NEW_BSLED.
            List<Object> updateTempList = new ArrayList<>(value.size());
            List<Object> insertTempList = new ArrayList<>(value.size());
            // Left empty so that setInsertTempListTimeSliceInfo stops after the first array and
            // does not choose EXPIRED.
            List<Object> insertTempList2 = new ArrayList<>(value.size());
            // The single new id becomes both the history row's FID and the live row's FSOURCEVID.
            long fid = DB.genLongId(TABLE_NAME);
            for (String field : QUERY_FIELD) {
                if ("FID".equals(field)) {
                    insertTempList.add(fid);
                } else if ("FSTATUS".equals(field)) {
                    if ("D".equals(value.get("FSTATUS"))) {
                        insertTempList.add("C");
                        updateTempList.add("C");
                    } else {
                        insertTempList.add(value.get(field));
                        updateTempList.add(value.get(field));
                    }
                } else if ("FBSLED".equals(field)) {
                    // 设置结束时间为默认截止日期
                    updateTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
                    insertTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
                } else if ("FBSED".equals(field)) {
                    insertTempList.add(value.get(field));
                    updateTempList.add(value.get(field));
                } else {
                    // Fields other than FID, FSTATUS, FBSED and FBSLED go only into the insert
                    // array; the live row keeps its stored values for them.
                    insertTempList.add(value.get(field));
                }
            }
            setUpdateTempListTimeSliceInfo(value, updateTempList, fid);
            setInsertTempListTimeSliceInfo(value, insertTempList, insertTempList2);
            updateList.add(updateTempList.toArray());
            // Only one insert array is added here, so each row on this path yields exactly one
            // update and one insert.
            insertList.add(insertTempList.toArray());
        }
    }


    /**
     * 获取两个新ID
     */
    private Pair<Long, Long> idPairs(String tableName) {
        // Both ids come from the same table sequence. The key goes to the first history slice and
        // the value to the second.
        return new Pair<>(DB.genLongId(tableName), DB.genLongId(tableName));
    }

    /**
     * 设置update 语句的切片信息
     */
    private void setUpdateTempListTimeSliceInfo(Map<String, Object> value, List<Object> updateTempList, Long sourceVid) {
        // 拼接版本信息
        updateTempList.add(value.get("FID"));
        // The live row is always flagged as the current version.
        updateTempList.add("1");
        // FDATASTATUS is EFFECTING when the original FBSLED, or failing that FBSED, is before the
        // ceiled current date; otherwise it is TO_EFFECT. The test reads the map's original dates,
        // not the possibly shifted ones already in the update array.
        if ((null != value.get("FBSLED"))
                && (SITDateTimeUtils.dayBefore((Date) value.get("FBSLED"), SitDateUtil.ceil(new Date())))) {
            updateTempList.add(DataStatusEnum.EFFECTING.getCode());
        } else if (SITDateTimeUtils.dayBefore((Date) value.get("FBSED"), SitDateUtil.ceil(new Date()))) {
            updateTempList.add(DataStatusEnum.EFFECTING.getCode());
        } else {
            updateTempList.add(DataStatusEnum.TO_EFFECT.getCode());
        }
        // 设置有效自身版本
        updateTempList.add(sourceVid);
        // 设置首版本日期
        updateTempList.add(value.get("FBSED"));
        // 设置修订版本
        updateTempList.add(" ");
        // FISMODIFY "0", followed by FID, which binds to the WHERE clause.
        updateTempList.add("0");
        updateTempList.add(value.get("FID"));
    }


    /**
     * 设置Insert 语句的切片信息
     */
    private void setInsertTempListTimeSliceInfo(Map<String, Object> value, List<Object> insertTempList1, List<Object> insertTempList2) {
        // 拼接版本信息
        insertTempList1.add(value.get("FID"));
        // History rows are never flagged as current versions.
        insertTempList1.add("0");
        // 若FBSLED存在且截至日期小于当前日期，数据状态才应该为失效
        if ((null != value.get("FBSLED")) && SITDateTimeUtils
                .dayBefore((Date) value.get("FBSLED"), SitDateUtil.ceil(new Date()))
                && !CollectionUtils.isEmpty(insertTempList2)) {
            // EXPIRED needs both a passed FBSLED and a second slice. In the single-row case, an
            // old end date can only lead to EFFECTING or TO_EFFECT, decided by FBSED.
            insertTempList1.add(DataStatusEnum.EXPIRED.getCode());
        } else if (SITDateTimeUtils.dayBefore((Date) value.get("FBSED"), SitDateUtil.ceil(new Date()))) {
            insertTempList1.add(DataStatusEnum.EFFECTING.getCode());
        } else {
            insertTempList1.add(DataStatusEnum.TO_EFFECT.getCode());
        }
        // 设置有效自身版本
        insertTempList1.add(0L);
        // 设置首版本日期
        insertTempList1.add(value.get("FBSED"));
        // 设置修订版本
        insertTempList1.add("V0001");
        insertTempList1.add("0");
        // The single-row case stops here, with only the first array completed.
        if (CollectionUtils.isEmpty(insertTempList2)) {
            return;
        }
        insertTempList2.add(value.get("FID"));
        // The second slice is also linked to the original row and is not current.
        insertTempList2.add("0");
        // 若第一条数据的设置为失效，则第二条数据只能为生效或待生效
        if (SITDateTimeUtils.dayBefore((Date) value.get("FBSLED"),
                SitDateUtil.ceil(new Date()))
                && !CollectionUtils.isEmpty(insertTempList2)) {
            // The second slice starts the day after FBSLED, so it is effecting once FBSLED has
            // passed and pending otherwise. FBSLED is non-null here because only the split case
            // fills this array.
            insertTempList2.add(DataStatusEnum.EFFECTING.getCode());
        } else {
            insertTempList2.add(DataStatusEnum.TO_EFFECT.getCode());
        }
        // 设置有效自身版本
        insertTempList2.add(insertTempList1.get(0));
        // 设置首版本日期
        insertTempList2.add(value.get("FBSED"));
        // 设置修订版本
        insertTempList2.add("V0002");
        // Before this, FSOURCEVID of the second slice was set to the first slice's new FID, read
        // from index 0 of its array, where the FID branch placed it.
        insertTempList2.add("0");
    }
    /**
     * 获取一个 新的时间戳
     */
    private Timestamp getNewTimestamp(Date date) {
        // Wraps the same millisecond value in a java.sql.Timestamp for binding; a null date throws
        // NullPointerException at getTime.
        return new Timestamp(date.getTime());
    }
}
