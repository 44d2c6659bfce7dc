/*
 * Migrates rows of the overseas person table that have no FBOID (zero or null) into a versioned
 * time-slice layout, reading up to 10000 rows per batch. doExecute loads a batch into a map keyed
 * by FID, and createTimeSliceOverseaPersonInfo turns each row into parameter arrays for UPDATE_SQL
 * and INSERT_SQL. Each batch is written in a new transaction and then the query runs again. Every
 * row written gets a nonzero FBOID, so it no longer matches the query, and the loop moves on to
 * unprocessed rows. The history rows built here link to each other through FSOURCEVID and carry
 * version labels V0001 and V0002, while the original row is kept as the current version.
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

public class OverseaPersonUpgradeService extends AbstractUpgradeService {

  private static final Log LOGGER = LogFactory.getLog(OverseaPersonUpgradeService.class);


  private static final String TABLE_NAME = "t_itc_overseasperson";
  /**
   * Picks only rows not yet migrated, capped at 10000 per batch; the same statement is run again
   * after each batch to fetch the next one.
   */
  private static final String QUERY_SQL =
          "SELECT TOP 10000 FID,FNUMBER,FCREATORID,FCREATETIME,FMODIFIERID,"
                  + "FMODIFYTIME,FENABLE,FINDEX,FSTATUS,FDISABLERID,FDISABLEDATE,FISSYSPRESET,FMASTERID,FBSED,FBSLED,"
                  + "FNAME,FCHINESENAME,FSIMPLENAME,FDESCRIPTION,FTAXREASONID,FOTHERIDTYPEID,FOTHERIDNUMBER,FBIRTHPLACEID,"
                  + "FFIRSTENTRYDATE,FDEPARTDATE,FADDRESSID,FADDRESSINFO,FTAXFILEID,FADDRESSCITYID,FADDRESSCOUNTYID "
                  + "FROM T_ITC_OVERSEASPERSON WHERE FBOID = 0 OR FBOID IS NULL";

  /**
   * Order matters: building the insert rows walks this array, so its 30 entries must match the
   * first 30 columns of INSERT_SQL in the same order.
   */
  private static final String[] QUERY_FIELD = new String[]{"FID", "FNUMBER", "FCREATORID", "FCREATETIME", "FMODIFIERID", "FMODIFYTIME",
          "FENABLE", "FINDEX", "FSTATUS", "FDISABLERID", "FDISABLEDATE", "FISSYSPRESET", "FMASTERID", "FBSED", "FBSLED", "FNAME", "FCHINESENAME",
          "FSIMPLENAME", "FDESCRIPTION", "FTAXREASONID", "FOTHERIDTYPEID", "FOTHERIDNUMBER", "FBIRTHPLACEID", "FFIRSTENTRYDATE", "FDEPARTDATE",
          "FADDRESSID", "FADDRESSINFO", "FTAXFILEID", "FADDRESSCITYID", "FADDRESSCOUNTYID"};

  /**
   * Has 37 placeholders: the 30 copied fields followed by seven version fields (FBOID through
   * FISMODIFY) appended by setInsertTempListTimeSliceInfo.
   */
  private static final String INSERT_SQL =
          "INSERT INTO T_ITC_OVERSEASPERSON (FID,FNUMBER,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,"
                  + "FENABLE,FINDEX,FSTATUS,FDISABLERID,FDISABLEDATE,FISSYSPRESET,FMASTERID,FBSED,FBSLED,FNAME,FCHINESENAME,"
                  + "FSIMPLENAME,FDESCRIPTION,FTAXREASONID,FOTHERIDTYPEID,FOTHERIDNUMBER,FBIRTHPLACEID,FFIRSTENTRYDATE,FDEPARTDATE,"
                  + "FADDRESSID,FADDRESSINFO,FTAXFILEID,FADDRESSCITYID,FADDRESSCOUNTYID,FBOID,FISCURRENTVERSION,FDATASTATUS,"
                  + "FSOURCEVID,FFIRSTBSED,FHISVERSION,FISMODIFY) VALUES(?,?,?,?,?,?,?,?,?,?,"
                  + "?,?,?,?,?,?,?,?,?,?,"
                  + "?,?,?,?,?,?,?,?,?,?,"
                  + "?,?,?,?,?,?,?)";

  /**
   * Has 11 parameters; every update array must hold FSTATUS, FBSED and FBSLED, then the seven
   * version values, then FID as the key.
   */
  private static final String UPDATE_SQL =
          "UPDATE T_ITC_OVERSEASPERSON SET FSTATUS = ?,FBSED = ?,FBSLED = ?,FBOID = ?,FISCURRENTVERSION = ?,FDATASTATUS = ?,FSOURCEVID = ?,FFIRSTBSED = ?,FHISVERSION = ?,FISMODIFY = ? WHERE FID = ?";

  @Override
  public int order() {
    return 40;
  }

  @Override
  protected String statusTableName() {
    return TABLE_NAME;
  }

  @Override
  public void doExecute() {
    DataSet dataSet = null;
    try {
      dataSet = SITDbUtil.queryDataSet("OverseaPersonUpgradeService", SITBaseConstants.DB_ROUTE_SIT, QUERY_SQL);

      while (dataSet.hasNext()) {
        // A fresh map per batch keyed by FID; a duplicate FID keeps only the last row read.
        Map<Long, Map<String, Object>> empBaseMap = Maps.newHashMapWithExpectedSize(16);
        getOverseaPersonBaseData(empBaseMap, dataSet);
        // Ends the whole migration when a batch yields no rows.
        if (CollectionUtils.isEmpty(empBaseMap)) {
          return;
        }

        List<Object[]> updateList = new ArrayList<>(empBaseMap.size());
        List<Object[]> insertList = new ArrayList<>(empBaseMap.size());
        createTimeSliceOverseaPersonInfo(empBaseMap, updateList, insertList);
        // Each batch runs in its own new transaction, so a failure rolls back only the current
        // batch before the exception is rethrown.
        TXHandle txHandle = TX.requiresNew();
        try {
          if (!CollectionUtils.isEmpty(updateList)) {
            SITDbUtil.executeBatch(SITBaseConstants.DB_ROUTE_SIT, UPDATE_SQL, updateList);
          }

          if (!CollectionUtils.isEmpty(insertList)) {
            SITDbUtil.executeBatch(SITBaseConstants.DB_ROUTE_SIT, INSERT_SQL, insertList);
          }

          LOGGER.info("EmploymentUpdateService end");
        } catch (Exception e) {
          LOGGER.error("EmploymentUpdateService error,", e);
          txHandle.markRollback();
          throw new KDBizException(e, new ErrorCode("", "Exception was occured when upgrading EmploymentUpdateService of 2022-11-28"));
        } finally {
          txHandle.close();
        }
        // 查询下一批未处理的数据
        dataSet.close();
        dataSet = SITDbUtil.queryDataSet("queryTaxFileSQL", SITConstants.SIT_ROUTE, QUERY_SQL);
      }
    } finally {
      if (dataSet != null) {
        dataSet.close();
      }
    }

  }

  /**
   * Drains every remaining row of the data set into the map, copying each QUERY_FIELD column with
   * a typed getter.
   */
  private void getOverseaPersonBaseData(Map<Long, Map<String, Object>> empBaseMap, DataSet dataSet) {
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
      tempMap.put("FCHINESENAME", row.getString("FCHINESENAME"));
      tempMap.put("FSIMPLENAME", row.getString("FSIMPLENAME"));
      tempMap.put("FDESCRIPTION", row.getString("FDESCRIPTION"));
      tempMap.put("FTAXREASONID", row.getLong("FTAXREASONID"));
      tempMap.put("FOTHERIDTYPEID", row.getLong("FOTHERIDTYPEID"));
      tempMap.put("FOTHERIDNUMBER", row.getString("FOTHERIDNUMBER"));
      tempMap.put("FBIRTHPLACEID", row.getLong("FBIRTHPLACEID"));
      tempMap.put("FFIRSTENTRYDATE", row.getDate("FFIRSTENTRYDATE"));
      tempMap.put("FDEPARTDATE", row.getDate("FDEPARTDATE"));
      tempMap.put("FADDRESSID", row.getLong("FADDRESSID"));
      tempMap.put("FADDRESSINFO", row.getString("FADDRESSINFO"));
      tempMap.put("FTAXFILEID", row.getLong("FTAXFILEID"));
      tempMap.put("FADDRESSCITYID", row.getLong("FADDRESSCITYID"));
      tempMap.put("FADDRESSCOUNTYID", row.getLong("FADDRESSCOUNTYID"));
      empBaseMap.put(row.getLong("FID"), tempMap);
    }
  }

  //生成时间切片数据
  private void createTimeSliceOverseaPersonInfo(Map<Long, Map<String, Object>> empBaseMap, List<Object[]> updateList, List<Object[]> insertList) {

    for (Map.Entry<Long, Map<String, Object>> entry : empBaseMap.entrySet()) {
      Map<String, Object> value = entry.getValue();
      // Status A rows are only updated in place as a draft; all other statuses also get new
      // history rows.
      if ("A".equals(value.get("FSTATUS"))) {
        getUpdateObject(value, updateList);
      } else {
        getInsertAndUpdateObject(value, updateList, insertList);
      }
    }
  }

  /**
   * Builds the 11 UPDATE_SQL parameters for a status A row: the row becomes its own FBOID, the
   * current version, and a draft with no source version.
   */
  private void getUpdateObject(Map<String, Object> value, List<Object[]> updateList) {
    List<Object> updateTempList = new ArrayList<>(QUERY_FIELD.length);
    // FSTATUS,FBSED,FBSLED,FBOID,FISCURRENTVERSION,FDATASTATUS,FSOURCEVID ,FFIRSTBSED,FHISVERSION,FISMODIFY,FID
    updateTempList.add(value.get("FSTATUS"));
    updateTempList.add(value.get("FBSED"));
    // A missing end date becomes the open-ended NEW_BSLED.
    if (null == value.get("FBSLED")) {
      updateTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
    } else {
      updateTempList.add(value.get("FBSLED"));
    }
    updateTempList.add(value.get("FID")); //FBOID
    updateTempList.add("1"); //FISCURRENTVERSION
    updateTempList.add(DataStatusEnum.DRAFT.getCode()); //FDATASTATUS
    updateTempList.add(Long.valueOf(0));//FSOURCEVID
    // Unlike the versioned path, FFIRSTBSED is left null here.
    updateTempList.add(null); //FFIRSTBSED
    updateTempList.add(" ");//FHISVERSION
    updateTempList.add("0");//FISMODIFY
    updateTempList.add(value.get("FID")); //FID
    updateList.add(updateTempList.toArray());
  }

  /**
   * Builds the current-version update and the history inserts for a non-A row. It splits into two
   * history rows when FBSLED is a real end date, and adds one open-ended copy otherwise.
   */
  private void getInsertAndUpdateObject(Map<String, Object> value, List<Object[]> updateList, List<Object[]> insertList) {
    //有第二条数据， 老库的时间极值切分数据
    Object fbsled = value.get("FBSLED");
    // A real end date is one that is set and falls on neither the OLD_BSLED nor the NEW_BSLED day;
    // only such a row gets a second time slice.
    if (null != fbsled && !SITDateTimeUtils.dayEquals(SITHisBaseConstants.OLD_BSLED, (Date) fbsled) && !SITDateTimeUtils.dayEquals(
            SITHisBaseConstants.NEW_BSLED, (Date) fbsled)) {
      List<Object> updateTempList = new ArrayList<>(value.size());
      List<Object> insertTempList1 = new ArrayList<>(value.size());
      List<Object> insertTempList2 = new ArrayList<>(value.size());
      Pair<Long, Long> idPairs = idPairs(TABLE_NAME);
      long fsourceVid = 0L;
      long insertTemp1Fid = 0L;
      long insertTemp2Fid = 0L;
      // FID is first in QUERY_FIELD, so both new ids are known before the FBSLED branch uses them
      // to choose fsourceVid. The update list only receives FSTATUS, FBSED and FBSLED, in that
      // order, matching UPDATE_SQL.
      for (String field : QUERY_FIELD) {
        if ("FID".equals(field)) {
          insertTempList1.add(idPairs.getKey());
          insertTemp1Fid = idPairs.getKey();
          insertTempList2.add(idPairs.getValue());
          insertTemp2Fid = idPairs.getValue();
        } else if ("FSTATUS".equals(field)) {
          // Status D is written as C in the current row and in both history rows.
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
          // The second slice starts the day after the old end date; for example, an FBSLED on day
          // N gives the second slice a start of day N+1.
          Date date = SITDateTimeUtils.addDay((Date) fbsled, 1);
          insertTempList2.add(getNewTimestamp(date));
          // If the end date is before today, the current row takes over the second slice's range
          // (day N+1 to NEW_BSLED) and points to it. If not, it keeps its original range and
          // points to the first slice.
          if (SITDateTimeUtils.dayBefore((Date) fbsled, SitDateUtil.ceil(new Date()))) {
            //当前日期 > 结束日期 老库.FBSLED = 前一条记录.FBSED - 1
            updateTempList.add(getNewTimestamp(SITDateTimeUtils.addDay((Date) fbsled, 1)));
          } else {
            updateTempList.add(value.get(field));
          }
        } else if ("FBSLED".equals(field)) {
          insertTempList1.add(value.get(field));
          insertTempList2.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
          if (SITDateTimeUtils.dayBefore((Date) fbsled, SitDateUtil.ceil(new Date()))) {
            fsourceVid = insertTemp2Fid;
            updateTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
          } else {
            fsourceVid = insertTemp1Fid;
            updateTempList.add(value.get(field));
          }
        } else {
          insertTempList1.add(value.get(field));
          insertTempList2.add(value.get(field));
        }
      }
      // The update must be built first because setUpdateTempListTimeSliceInfo may default a null
      // FBSED in the map, which the insert rows then read.
      setUpdateTempListTimeSliceInfo(value, updateTempList, fsourceVid);
      setInsertTempListTimeSliceInfo(value, insertTempList1, insertTempList2);
      updateList.add(updateTempList.toArray());
      insertList.add(insertTempList1.toArray());
      insertList.add(insertTempList2.toArray());
    } else {
      // insertTempList2 stays empty here, which tells setInsertTempListTimeSliceInfo to fill only
      // one history row.
      List<Object> updateTempList = new ArrayList<>(value.size());
      List<Object> insertTempList = new ArrayList<>(value.size());
      List<Object> insertTempList2 = new ArrayList<>(value.size());
      // One new id for the single history copy, which also becomes the current row's FSOURCEVID.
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
          // Both the current row and its copy become open-ended, whatever end date was read.
          updateTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
          insertTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
        } else if ("FBSED".equals(field)) {
          insertTempList.add(value.get(field));
          updateTempList.add(value.get(field));
        } else {
          insertTempList.add(value.get(field));
        }

      }
      setUpdateTempListTimeSliceInfo(value, updateTempList, fid);
      setInsertTempListTimeSliceInfo(value, insertTempList, insertTempList2);
      updateList.add(updateTempList.toArray());
      insertList.add(insertTempList.toArray());

    }
  }

  /**
   * Appends FBOID through FID. The status is EFFECTING if the end date is before today. Otherwise
   * it depends on FBSED, which is set in the shared map to a fixed default start when null, so
   * later reads of FBSED (including FFIRSTBSED and the insert rows) see that default.
   */
  private void setUpdateTempListTimeSliceInfo(Map<String, Object> value, List<Object> updateTempList, Long sourceVid) {
    // FBOID,FISCURRENTVERSION,FDATASTATUS,FSOURCEVID ,FFIRSTBSED,FHISVERSION,FISMODIFY,FID
    updateTempList.add(value.get("FID"));
    updateTempList.add("1");
    if (null != value.get("FBSLED") && SITDateTimeUtils.dayBefore((Date) value.get("FBSLED"), SitDateUtil.ceil(new Date()))) {
      updateTempList.add(DataStatusEnum.EFFECTING.getCode());
    } else {
      if (value.get("FBSED") == null) {
        try {
          // A parse failure is swallowed and leaves FBSED null.
          value.put("FBSED", getNewTimestamp(SitDateUtil.parseDate("2019-01-01", "yyyy-MM-dd")));
        } catch (Exception ignored) {
          //do nothing.
        }
      }
      // A start date before today means the data is already in effect; otherwise it is TO_EFFECT.
      if (SITDateTimeUtils.dayBefore((Date) value.get("FBSED"), SitDateUtil.ceil(new Date()))) {
        updateTempList.add(DataStatusEnum.EFFECTING.getCode());
      } else {
        //生效日期不早于系统日期，数据状态为待生效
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
   * Two separate generated ids, used for the first and second history rows.
   */
  private Pair<Long, Long> idPairs(String tableName) {
    return new Pair(DB.genLongId(tableName), DB.genLongId(tableName));
  }

  /**
   * Appends the seven version fields to each history row. Both rows share FBOID with the original
   * and are not current versions. FFIRSTBSED is the original start date in both.
   */
  private void setInsertTempListTimeSliceInfo(Map<String, Object> value, List<Object> insertTempList1, List<Object> insertTempList2) {
    insertTempList1.add(value.get("FID"));
    insertTempList1.add("0");
    // The first slice is EXPIRED only when a second slice exists and the end date has already
    // passed; the second slice then covers the time after it.
    if (null != value.get("FBSLED") && SITDateTimeUtils.dayBefore((Date) value.get("FBSLED"), SitDateUtil.ceil(new Date()))
            && !CollectionUtils.isEmpty(insertTempList2)) {
      insertTempList1.add(DataStatusEnum.EXPIRED.getCode());
    } else if (SITDateTimeUtils.dayBefore((Date) value.get("FBSED"), SitDateUtil.ceil(new Date()))) {
      insertTempList1.add(DataStatusEnum.EFFECTING.getCode());
    } else {
      insertTempList1.add(DataStatusEnum.TO_EFFECT.getCode());
    }
    insertTempList1.add(Long.valueOf(0));
    insertTempList1.add(value.get("FBSED"));
    insertTempList1.add("V0001");
    insertTempList1.add("0");
    // In the single-copy case, list2 is empty and gets no fields; the caller does not insert it.
    if (CollectionUtils.isEmpty(insertTempList2)) {
      return;
    }
    insertTempList2.add(value.get("FID"));
    insertTempList2.add("0");
    // The second slice is in effect once the original end date has passed, because it starts the
    // day after; otherwise it is still pending.
    if (SITDateTimeUtils.dayBefore((Date) value.get("FBSLED"), SitDateUtil.ceil(new Date())) && !CollectionUtils.isEmpty(insertTempList2)) {
      insertTempList2.add(DataStatusEnum.EFFECTING.getCode());
    } else {
      insertTempList2.add(DataStatusEnum.TO_EFFECT.getCode());
    }
    // Element 0 is the first slice's FID, so the second slice records the first as its source
    // version.
    insertTempList2.add(insertTempList1.get(0));
    insertTempList2.add(value.get("FBSED"));
    insertTempList2.add("V0002");
    insertTempList2.add("0");
  }

  /**
   * The caller must pass a non-null date, because getTime() is called on it directly.
   */
  private Timestamp getNewTimestamp(Date date) {
    return new Timestamp(date.getTime());
  }
}
