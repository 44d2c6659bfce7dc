/*
 * Converts legacy tax-file records into a versioned layout: rows of T_ITC_TAXFILE whose FBOID is 0
 * or null are rewritten as current versions, each gets a new T_ITC_TAXFILE_A row, and history
 * versions are inserted beside them. doExecute first deletes stale A rows, then works in batches
 * of up to 10000 rows. For each batch, getTaxFileMainDoMap turns rows into main DOs,
 * getTaxFileADOMap builds A DOs from version ids read on the "hr" route, and the loop body derives
 * one or two history versions per record. Each batch is written in its own new transaction.
 * Setting FBOID to FID is what drops a row from the next query, so the loop ends once no
 * unconverted rows remain.
 */
package kd.sit.itc.business.task.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.common.update.TaxFileAUpdateDO;
import kd.sit.itc.common.update.TaxFileMainUpdateDO;
import kd.sit.sitbp.common.constants.SITConstants;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.history.model.SITHisBaseConstants;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITDbUtil;
import kd.sit.sitbp.common.util.SitDateUtil;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * <p>报税档案历史版本转换</p>
 *
 */
public class TaxFileUpgradeService extends AbstractUpgradeService {

    /**
     * Class-wide logger; the batch sizes and the HR lookup maps are logged through it so converted
     * data can be checked afterwards.
     */
    private static final Log LOGGER = LogFactory.getLog(TaxFileUpgradeService.class);

    /**
     * SQL清理脏数据
     */
    private static final String DELETE_DIRTY_DATA = "DELETE FROM T_ITC_TAXFILE_A a "
            + "WHERE NOT EXISTS (SELECT 1 FROM t_itc_taxfile b WHERE a.fid = b.fid) "
            + "OR EXISTS (SELECT 1 FROM t_itc_taxfile b WHERE a.fid = b.fid and (b.fboid = 0 OR b.fboid IS NULL));";

    /**
     * Fixed ordering value 20 handed to the base class for this upgrade step.
     */
    @Override
    public int order() {
        return 20;
    }

    /**
     * Runs the whole conversion. Dirty A rows are removed once, then the loop keeps reading
     * unconverted rows until a query returns none. Rows in status "A" are rewritten and get an A
     * row but no history version. Every other row gets history version V0001, plus V0002 when its
     * end date is not one of the two default maximum dates. Batches committed before a failure
     * stay converted; a later run picks up only rows whose FBOID is still 0 or null.
     */
    @Override
    public void doExecute() {
        LOGGER.info("TaxFileUpdateService begin.");
        // 清理脏数据
        cleanDirtyData();
        // 查询
        String queryTaxFileSQL = "SELECT TOP 10000 FID,FNUMBER,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FENABLE,FINDEX,FSTATUS,FDISABLERID,FDISABLEDATE,"
                + "FISSYSPRESET,FMASTERID,FBSED,FBSLED,FNAME,FSIMPLENAME,FDESCRIPTION,FPERSONID,FORGID,FTAXREGIONID,FDEPCYTYPEID,FADMINORGID,FATTACHADMINORGID,"
                + "FEMPGROUPID,FTAXUNITID,FADMINDIVISIONID,FSTARTTAXDATE,FISESCROWSTAFF,FTAXPERSONID,FPOSITIONID,FCOMPANYID,FDEPARTMENTID,FEMPLOYMENTID,FEMPPOSINFOENTID,"
                + "FTMPID,FDECLARESTATUS,FDECLAREWAY,FDECLAREMONTH,FREPORTSTATUS,FLOCKSTATUS,FTAXFILEMODIFYTIME,FCHANGETYPE,FJOBID,FEMPPOSINFOID,FTAXSTATUS,FBOID,FISCURRENTVERSION,FDATASTATUS " +
                "FROM T_ITC_TAXFILE WHERE FBOID = 0 OR FBOID IS NULL";

        // Declared outside the loop so the outer finally can close whatever set the current pass
        // opened.
        DataSet dataSet = null;
        // Each pass sets FBOID to FID on every row it read, so those rows no longer match the
        // query and the next pass sees the next batch. A pass whose query or conversion yields no
        // rows breaks out.
        while (true) {
            try {
                // Reads at most 10000 unconverted rows per pass, which bounds the size of every
                // map and batch built below.
                dataSet = SITDbUtil.queryDataSet("queryTaxFileSQL", SITConstants.SIT_ROUTE,
                        queryTaxFileSQL);
                if (dataSet.hasNext()) {
                    // 存储报税档案进行主表相关数据存储
                    // key=fid,value=TaxFileMainUpdateDO
                    Map<Long, TaxFileMainUpdateDO> taxFileMainDoMap = Maps
                            .newHashMapWithExpectedSize(100000);
                    // 额外添加缓存减少对象创建
                    TaxFileMainUpdateDO.Builder taxFileMainBuilder = new TaxFileMainUpdateDO.Builder();
                    // One builder per pass is shared by all rows of the batch for the A DOs, as
                    // the main-DO builder is for the main DOs.
                    TaxFileAUpdateDO.Builder taxFileABuilder = new TaxFileAUpdateDO.Builder();

                    // 旧数据数据转换
                    getTaxFileMainDoMap(dataSet, taxFileMainDoMap, taxFileMainBuilder);
                    // Guards against a data set that reported rows but produced no entries;
                    // without it the code below would run with empty maps.
                    if (taxFileMainDoMap.size() == 0) {
                        break;
                    }

                    // 存储报税档案进行子表相关数据存储
                    Map<Long, TaxFileAUpdateDO> taxFileADOMap = Maps
                            .newHashMapWithExpectedSize(taxFileMainDoMap.size());
                    // 组装报税档案基础信息(taxFileADOMap)
                    getTaxFileADOMap(taxFileMainDoMap, taxFileABuilder, taxFileADOMap);

                    // 组装新增的历史版本
                    Map<Long, TaxFileMainUpdateDO> taxFileMainDoHisVersionMap = Maps
                            .newHashMapWithExpectedSize(taxFileMainDoMap.size());
                    // Keyed by the newly generated history ids. Those ids are distinct, so no
                    // version overwrites another in this map or its main-table counterpart.
                    Map<Long, TaxFileAUpdateDO> taxFileADoHisVersionMap = Maps
                            .newHashMapWithExpectedSize(taxFileMainDoMap.size());
                    LOGGER.info("begin to generate hisversion");

                    // 预生成两组历史版本ID
                    Map<Long, Long> taxFileHisVersionId1Maps = Maps
                            .newHashMapWithExpectedSize(taxFileMainDoMap.size());
                    // Two separate id sets are drawn, each with one id per loaded row whatever its
                    // status. Id set 1 is used for V0001 and id set 2 only when a V0002 split
                    // happens.
                    fullIdsToMap(taxFileMainDoMap, taxFileHisVersionId1Maps);
                    Map<Long, Long> taxFileHisVersionId2Maps = Maps
                            .newHashMapWithExpectedSize(taxFileMainDoMap.size());
                    // Id set 2 is generated before the loop so the split case can fetch it by FID
                    // without another id request per row.
                    fullIdsToMap(taxFileMainDoMap, taxFileHisVersionId2Maps);
                    // Entries are keyed by the old FID, which equals the new FBOID, so the same
                    // key finds the A DO and both pre-generated ids.
                    for (Map.Entry<Long, TaxFileMainUpdateDO> entry : taxFileMainDoMap.entrySet()) {
                        Long taxFileBoid = entry.getKey();
                        TaxFileMainUpdateDO taxFileMainUpdateDO = entry.getValue();
                        TaxFileAUpdateDO taxFileAUpdateDO = taxFileADOMap.get(taxFileBoid);
                        // 数据为A状态的不生成历史版本
                        if ("A".equals(taxFileMainUpdateDO.getFSTATUS())) {
                            // Approval-pending rows keep only their rewritten current row and A
                            // row; no history ids are consumed for them.
                            continue;
                        }
                        long taxFileHisVersionId1 = taxFileHisVersionId1Maps.get(taxFileBoid);
                        // 历史版本1
                        TaxFileMainUpdateDO taxFileMainHisVersion1 = taxFileMainUpdateDO.copy();
                        // Copies are taken before the current A DO is changed, so V0001 starts
                        // from the current record's values and then gets its own id, master id and
                        // version fields.
                        TaxFileAUpdateDO taxFileAHisVersion1 = taxFileAUpdateDO.copy();
                        // 当前数据A表的源版本id指向历史版本1
                        taxFileAUpdateDO.setFSOURCEVID(taxFileHisVersionId1);
                        // The history main row gets its own FID and FMASTERID but keeps FBOID from
                        // the copy, which links it back to the current record.
                        taxFileMainHisVersion1.setFID(taxFileHisVersionId1);
                        taxFileMainHisVersion1.setFMASTERID(taxFileHisVersionId1);
                        taxFileAHisVersion1.setFID(taxFileHisVersionId1);
                        // 历史版本不是当前版本
                        taxFileMainHisVersion1.setFISCURRENTVERSION(YesOrNoEnum.NO.getCode());
                        // History versions point to no source version (0); only the current A row
                        // and V0002 reference another version id.
                        taxFileAHisVersion1.setFSOURCEVID(0L);
                        // 历史版本不记录首次生效日期
                        taxFileAHisVersion1.setFFIRSTBSED(null);
                        // The current A row keeps the single-space FHISVERSION set by the builder,
                        // while history rows are labelled V0001 and V0002.
                        taxFileAHisVersion1.setFHISVERSION("V0001");
                        // 第一个版本的报税结束日期(旧数据的bsled可能存在null的情况，实际就是+oo)
                        Date fbsled = taxFileMainUpdateDO.getFBSLED();
                        // getTaxFileMainDoMap already replaced a null FBSLED with NEW_BSLED, so
                        // fbsled is not null here. Instants are compared because Timestamp.equals
                        // only matches another Timestamp, while the constants are plain Dates.
                        Instant fbsledInstant = fbsled.toInstant();
                        Instant oldBsledInstant = SITHisBaseConstants.OLD_BSLED.toInstant();
                        Instant newBsledInstant = SITHisBaseConstants.NEW_BSLED.toInstant();
                        // Assigned only in the split branch; the V0001 maps below use id 1 in both
                        // cases.
                        long taxFileHisVersionId2;
                        // 结束日期不是默认最大日期时拆分出第二个版本
                        if (!(fbsledInstant.equals(oldBsledInstant) || fbsledInstant.equals(newBsledInstant))) {
                            // 历史版本2
                            TaxFileMainUpdateDO taxFileMainHisVersion2 = taxFileMainHisVersion1.copy();
                            // V0002 is copied from V0001 after its id and version fields are set,
                            // so it inherits FISCURRENTVERSION NO, a null FFIRSTBSED and the same
                            // FBOID. It then gets its own id and points its source at V0001.
                            TaxFileAUpdateDO taxFileAHisVersion2 = taxFileAHisVersion1.copy();
                            // Unboxing is safe because fullIdsToMap put an id for every key of
                            // taxFileMainDoMap.
                            taxFileHisVersionId2 = taxFileHisVersionId2Maps.get(taxFileBoid);
                            taxFileMainHisVersion2.setFID(taxFileHisVersionId2);
                            taxFileMainHisVersion2.setFMASTERID(taxFileHisVersionId2);
                            taxFileAHisVersion2.setFID(taxFileHisVersionId2);
                            taxFileAHisVersion2.setFSOURCEVID(taxFileHisVersionId1);
                            taxFileAHisVersion2.setFHISVERSION("V0002");
                            // 将时间转换为当月最后一天、下一次报税的开始日期
                            Date lastDateOfMonth = SitDateUtil.lastDateOfMonth(fbsled);
                            // Example: an end date on the 15th of a month becomes the last day of
                            // that month for V0001 and the current row. V0002, in which tax
                            // reporting has stopped, starts on the next day, the first of the
                            // following month.
                            Date beginStopTaxDate = SITDateTimeUtils.addDay(lastDateOfMonth, 1L);
                            // 更新第一个历史数据版本的结束日期
                            taxFileMainUpdateDO.setFBSLED(new Timestamp(lastDateOfMonth.getTime()));
                            // The end date of the current row is changed before its data status is
                            // recomputed on the next line, so that status uses the month-end date
                            // rather than the original one.
                            taxFileMainHisVersion1.setFBSLED(new Timestamp(lastDateOfMonth.getTime()));
                            // Data status is worked out from status, start date and the new end
                            // date; V0001 then takes the same value.
                            taxFileMainUpdateDO.setFDATASTATUS(getDataStatus(taxFileMainUpdateDO.getFSTATUS(),
                                    taxFileMainUpdateDO.getFBSED(), taxFileMainUpdateDO.getFBSLED()));
                            taxFileMainHisVersion1.setFDATASTATUS(taxFileMainUpdateDO.getFDATASTATUS());
                            // 更新第二个版本的生效日期和结束日期
                            taxFileMainHisVersion2.setFBSED(new Timestamp(beginStopTaxDate.getTime()));
                            // V0002 runs from the day after month end to the new maximum date and
                            // has FTAXSTATUS NO.
                            taxFileMainHisVersion2.setFBSLED(new Timestamp(SITHisBaseConstants.NEW_BSLED.getTime()));
                            taxFileMainHisVersion2.setFTAXSTATUS(YesOrNoEnum.NO.getCode());
                            // Data status "0" is the not-yet-effective value, matching what
                            // getDataStatus returns for a start date in the future.
                            taxFileMainHisVersion2.setFDATASTATUS("0");
                            // 停止报税日期不晚于今天时，第二个版本生效，第一个版本失效
                            Date today = SitDateUtil.ceil(new Date());
                            // Today is taken through SitDateUtil.ceil, and the switch happens when
                            // the stop date is on or before it. Example: if month end has already
                            // passed, the current row takes V0002's status and dates.
                            if (!beginStopTaxDate.after(today)) {
                                taxFileMainUpdateDO.setFTAXSTATUS(taxFileMainHisVersion2.getFTAXSTATUS());
                                taxFileMainUpdateDO.setFBSED(taxFileMainHisVersion2.getFBSED());
                                // The current row copies V0002's start, end and tax status so it
                                // mirrors the effective stopped version.
                                taxFileMainUpdateDO.setFBSLED(taxFileMainHisVersion2.getFBSLED());
                                // 更新A表生效版本
                                taxFileAUpdateDO.setFSOURCEVID(taxFileMainHisVersion2.getFID());
                                // 当前数据与第二个版本生效，第一个版本失效
                                taxFileMainUpdateDO.setFDATASTATUS("1");
                                // After the switch both the current row and V0002 carry "1", while
                                // V0001 is marked "2" because it has already ended.
                                taxFileMainHisVersion2.setFDATASTATUS("1");
                                taxFileMainHisVersion1.setFDATASTATUS("2");
                            }
                            taxFileMainDoHisVersionMap.put(taxFileHisVersionId2, taxFileMainHisVersion2);
                            // The V0002 pair is added only in the split branch; V0001 is added for
                            // every non-"A" record just below.
                            taxFileADoHisVersionMap.put(taxFileHisVersionId2, taxFileAHisVersion2);
                        }
                        taxFileMainDoHisVersionMap.put(taxFileHisVersionId1, taxFileMainHisVersion1);
                        // Both history maps receive entries together, so their sizes stay equal
                        // for the two inserts.
                        taxFileADoHisVersionMap.put(taxFileHisVersionId1, taxFileAHisVersion1);
                    }
                    // The history map sizes are logged so each batch's count of history rows can
                    // be checked.
                    LOGGER.info("taxFileMainDoHisVersionMap size is {}", taxFileMainDoHisVersionMap.size());
                    LOGGER.info("taxFileADoHisVersionMap size is {}", taxFileADoHisVersionMap.size());


                    // Opened after all parameter lists are built, so the transaction covers only
                    // the four batch writes.
                    TXHandle txHandle;
                    // 更新旧数据
                    String updateTaxFileMainSql = "UPDATE T_ITC_TAXFILE SET FNUMBER  = ? ,FCREATORID = ? ,FCREATETIME = ? ,FMODIFIERID = ? ,FMODIFYTIME = ? ,FENABLE = ? ,FINDEX = ? ,FSTATUS = ? ," +
                            "FDISABLERID = ? ,FDISABLEDATE = ? ,FISSYSPRESET = ? ,FMASTERID = ? ,FBSED = ? ,FBSLED = ? ,FNAME = ? ,FSIMPLENAME = ? ,FDESCRIPTION = ? ,FPERSONID = ? ,FORGID = ? ," +
                            "FTAXREGIONID = ? ,FDEPCYTYPEID = ? ,FADMINORGID = ? ,FATTACHADMINORGID = ? ,FEMPGROUPID = ? ,FTAXUNITID = ? ,FADMINDIVISIONID = ? ,FSTARTTAXDATE = ? ,FISESCROWSTAFF = ? ," +
                            "FTAXPERSONID = ? ,FPOSITIONID = ? ,FCOMPANYID = ? ,FDEPARTMENTID = ? ,FEMPLOYMENTID = ? ,FTMPID = ? ,FDECLARESTATUS = ? ,FDECLAREWAY = ? ,FDECLAREMONTH = ? ," +
                            "FREPORTSTATUS = ? ,FLOCKSTATUS = ? ,FTAXFILEMODIFYTIME = ? ,FCHANGETYPE = ? ,FJOBID = ? ,FEMPPOSINFOID = ? ,FTAXSTATUS = ? ,FBOID = ? ,FISCURRENTVERSION = ? ," +
                            "FDATASTATUS = ? WHERE FID = ?";
                    // 新增历史版本
                    String insertTaxFileMainSql = "INSERT INTO T_ITC_TAXFILE" +
                            "(FID,FNUMBER,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FENABLE,FINDEX,FSTATUS,FDISABLERID,FDISABLEDATE,FISSYSPRESET,FMASTERID,FBSED,FBSLED,FNAME,FSIMPLENAME,FDESCRIPTION,FPERSONID," +
                            "FORGID,FTAXREGIONID,FDEPCYTYPEID,FADMINORGID,FATTACHADMINORGID,FEMPGROUPID,FTAXUNITID,FADMINDIVISIONID,FSTARTTAXDATE,FISESCROWSTAFF,FTAXPERSONID,FPOSITIONID,FCOMPANYID,FDEPARTMENTID,FEMPLOYMENTID,FTMPID,FDECLARESTATUS,FDECLAREWAY,FDECLAREMONTH," +
                            "FREPORTSTATUS,FLOCKSTATUS,FTAXFILEMODIFYTIME,FCHANGETYPE,FJOBID,FEMPPOSINFOID,FTAXSTATUS,FBOID,FISCURRENTVERSION,FDATASTATUS)" +
                            " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    // 新增a表数据
                    String insertTaxFileASql = "INSERT INTO T_ITC_TAXFILE_A" +
                            "(FID,FSOURCEVID,FFIRSTBSED,FCHANGEBSED,FBRED,FBRLED,FBRFD,FHISVERSION,FISMODIFY,FPERCREID,FPEREDUEXPID,FPERTSPROPID,FPERNONTSPROPID,FEMPPOSORGRELID,FPERSONVID)" +
                            " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

                    // 转换为批量更新参数
                    List<Object[]> taxFileMainUpdateParamList = Lists.newArrayListWithExpectedSize(taxFileMainDoMap.size());
                    // Parameter arrays are filled in the exact column order of the SQL strings
                    // above, so reordering a getter misplaces data in the database.
                    List<Object[]> taxFileAUpdateParamList = Lists.newArrayListWithExpectedSize(taxFileADOMap.size());
                    // History main rows are inserted with FID first, while current rows are
                    // updated with FID last because it binds the WHERE clause.
                    List<Object[]> insertTaxFileMainHisParamList = Lists.newArrayListWithExpectedSize(taxFileMainDoHisVersionMap.size());
                    List<Object[]> insertTaxFileAHisParamList = Lists.newArrayListWithExpectedSize(taxFileADoHisVersionMap.size());
                    // Every loaded record is updated here, including status "A" rows and records
                    // whose dates were moved by the split above.
                    for (Map.Entry<Long, TaxFileMainUpdateDO> entry : taxFileMainDoMap.entrySet()) {
                        TaxFileMainUpdateDO taxFileMainUpdateDO = entry.getValue();
                        // Forty-eight values bind the forty-seven SET columns followed by the FID
                        // of the WHERE clause. FEMPPOSINFOENTID is read by the query but not
                        // written back.
                        taxFileMainUpdateParamList.add(new Object[]{taxFileMainUpdateDO.getFNUMBER(),
                                taxFileMainUpdateDO.getFCREATORID(),
                                taxFileMainUpdateDO.getFCREATETIME(),
                                taxFileMainUpdateDO.getFMODIFIERID(),
                                taxFileMainUpdateDO.getFMODIFYTIME(),
                                taxFileMainUpdateDO.getFENABLE(),
                                taxFileMainUpdateDO.getFINDEX(),
                                taxFileMainUpdateDO.getFSTATUS(),
                                taxFileMainUpdateDO.getFDISABLERID(),
                                taxFileMainUpdateDO.getFDISABLEDATE(),
                                taxFileMainUpdateDO.getFISSYSPRESET(),
                                taxFileMainUpdateDO.getFMASTERID(),
                                taxFileMainUpdateDO.getFBSED(),
                                taxFileMainUpdateDO.getFBSLED(),
                                taxFileMainUpdateDO.getFNAME(),
                                taxFileMainUpdateDO.getFSIMPLENAME(),
                                taxFileMainUpdateDO.getFDESCRIPTION(),
                                taxFileMainUpdateDO.getFPERSONID(),
                                taxFileMainUpdateDO.getFORGID(),
                                taxFileMainUpdateDO.getFTAXREGIONID(),
                                taxFileMainUpdateDO.getFDEPCYTYPEID(),
                                taxFileMainUpdateDO.getFADMINORGID(),
                                taxFileMainUpdateDO.getFATTACHADMINORGID(),
                                taxFileMainUpdateDO.getFEMPGROUPID(),
                                taxFileMainUpdateDO.getFTAXUNITID(),
                                taxFileMainUpdateDO.getFADMINDIVISIONID(),
                                taxFileMainUpdateDO.getFSTARTTAXDATE(),
                                taxFileMainUpdateDO.getFISESCROWSTAFF(),
                                taxFileMainUpdateDO.getFTAXPERSONID(),
                                taxFileMainUpdateDO.getFPOSITIONID(),
                                taxFileMainUpdateDO.getFCOMPANYID(),
                                taxFileMainUpdateDO.getFDEPARTMENTID(),
                                taxFileMainUpdateDO.getFEMPLOYMENTID(),
                                taxFileMainUpdateDO.getFTMPID(),
                                taxFileMainUpdateDO.getFDECLARESTATUS(),
                                taxFileMainUpdateDO.getFDECLAREWAY(),
                                taxFileMainUpdateDO.getFDECLAREMONTH(),
                                taxFileMainUpdateDO.getFREPORTSTATUS(),
                                taxFileMainUpdateDO.getFLOCKSTATUS(),
                                taxFileMainUpdateDO.getFTAXFILEMODIFYTIME(),
                                taxFileMainUpdateDO.getFCHANGETYPE(),
                                taxFileMainUpdateDO.getFJOBID(),
                                taxFileMainUpdateDO.getFEMPPOSINFOID(),
                                taxFileMainUpdateDO.getFTAXSTATUS(),
                                taxFileMainUpdateDO.getFBOID(),
                                taxFileMainUpdateDO.getFISCURRENTVERSION(),
                                taxFileMainUpdateDO.getFDATASTATUS(),
                                taxFileMainUpdateDO.getFID()});
                    }

                    // One A row per loaded record, built in the same 15-column order as
                    // insertTaxFileASql.
                    for (Map.Entry<Long, TaxFileAUpdateDO> entry : taxFileADOMap.entrySet()) {
                        TaxFileAUpdateDO taxFileAUpdateDO = entry.getValue();
                        // FCHANGEDESCRIPTION is set on the builder but has no column in this
                        // insert, so it is not written.
                        taxFileAUpdateParamList.add(new Object[]{
                                taxFileAUpdateDO.getFID(),
                                taxFileAUpdateDO.getFSOURCEVID(),
                                taxFileAUpdateDO.getFFIRSTBSED(),
                                taxFileAUpdateDO.getFCHANGEBSED(),
                                taxFileAUpdateDO.getFBRED(),
                                taxFileAUpdateDO.getFBRLED(),
                                taxFileAUpdateDO.getFBRFD(),
                                taxFileAUpdateDO.getFHISVERSION(),
                                taxFileAUpdateDO.getFISMODIFY(),
                                taxFileAUpdateDO.getFPERCREID(),
                                taxFileAUpdateDO.getFPEREDUEXPID(),
                                taxFileAUpdateDO.getFPERTSPROPID(),
                                taxFileAUpdateDO.getFPERNONTSPROPID(),
                                taxFileAUpdateDO.getFEMPPOSORGRELID(),
                                taxFileAUpdateDO.getFPERSONVID()});
                    }

                    // Each history main DO becomes one insert of all 48 columns, with FID first.
                    for (Map.Entry<Long, TaxFileMainUpdateDO> entry : taxFileMainDoHisVersionMap.entrySet()) {
                        TaxFileMainUpdateDO taxFileMainUpdateHisDO = entry.getValue();
                        // FBOID here still holds the current record's FID, which ties each history
                        // row to its current row.
                        insertTaxFileMainHisParamList.add(new Object[]{taxFileMainUpdateHisDO.getFID(),
                                taxFileMainUpdateHisDO.getFNUMBER(),
                                taxFileMainUpdateHisDO.getFCREATORID(),
                                taxFileMainUpdateHisDO.getFCREATETIME(),
                                taxFileMainUpdateHisDO.getFMODIFIERID(),
                                taxFileMainUpdateHisDO.getFMODIFYTIME(),
                                taxFileMainUpdateHisDO.getFENABLE(),
                                taxFileMainUpdateHisDO.getFINDEX(),
                                taxFileMainUpdateHisDO.getFSTATUS(),
                                taxFileMainUpdateHisDO.getFDISABLERID(),
                                taxFileMainUpdateHisDO.getFDISABLEDATE(),
                                taxFileMainUpdateHisDO.getFISSYSPRESET(),
                                taxFileMainUpdateHisDO.getFMASTERID(),
                                taxFileMainUpdateHisDO.getFBSED(),
                                taxFileMainUpdateHisDO.getFBSLED(),
                                taxFileMainUpdateHisDO.getFNAME(),
                                taxFileMainUpdateHisDO.getFSIMPLENAME(),
                                taxFileMainUpdateHisDO.getFDESCRIPTION(),
                                taxFileMainUpdateHisDO.getFPERSONID(),
                                taxFileMainUpdateHisDO.getFORGID(),
                                taxFileMainUpdateHisDO.getFTAXREGIONID(),
                                taxFileMainUpdateHisDO.getFDEPCYTYPEID(),
                                taxFileMainUpdateHisDO.getFADMINORGID(),
                                taxFileMainUpdateHisDO.getFATTACHADMINORGID(),
                                taxFileMainUpdateHisDO.getFEMPGROUPID(),
                                taxFileMainUpdateHisDO.getFTAXUNITID(),
                                taxFileMainUpdateHisDO.getFADMINDIVISIONID(),
                                taxFileMainUpdateHisDO.getFSTARTTAXDATE(),
                                taxFileMainUpdateHisDO.getFISESCROWSTAFF(),
                                taxFileMainUpdateHisDO.getFTAXPERSONID(),
                                taxFileMainUpdateHisDO.getFPOSITIONID(),
                                taxFileMainUpdateHisDO.getFCOMPANYID(),
                                taxFileMainUpdateHisDO.getFDEPARTMENTID(),
                                taxFileMainUpdateHisDO.getFEMPLOYMENTID(),
                                taxFileMainUpdateHisDO.getFTMPID(),
                                taxFileMainUpdateHisDO.getFDECLARESTATUS(),
                                taxFileMainUpdateHisDO.getFDECLAREWAY(),
                                taxFileMainUpdateHisDO.getFDECLAREMONTH(),
                                taxFileMainUpdateHisDO.getFREPORTSTATUS(),
                                taxFileMainUpdateHisDO.getFLOCKSTATUS(),
                                taxFileMainUpdateHisDO.getFTAXFILEMODIFYTIME(),
                                taxFileMainUpdateHisDO.getFCHANGETYPE(),
                                taxFileMainUpdateHisDO.getFJOBID(),
                                taxFileMainUpdateHisDO.getFEMPPOSINFOID(),
                                taxFileMainUpdateHisDO.getFTAXSTATUS(),
                                taxFileMainUpdateHisDO.getFBOID(),
                                taxFileMainUpdateHisDO.getFISCURRENTVERSION(),
                                taxFileMainUpdateHisDO.getFDATASTATUS()});

                    }
                    // History A rows use the same insert statement as current A rows.
                    for (Map.Entry<Long, TaxFileAUpdateDO> entry : taxFileADoHisVersionMap.entrySet()) {
                        TaxFileAUpdateDO taxFileAUpdateHisDO = entry.getValue();
                        // FSOURCEVID is 0 for V0001 and the V0001 id for V0002, as set in the
                        // version loop.
                        insertTaxFileAHisParamList.add(new Object[]{
                                taxFileAUpdateHisDO.getFID(),
                                taxFileAUpdateHisDO.getFSOURCEVID(),
                                taxFileAUpdateHisDO.getFFIRSTBSED(),
                                taxFileAUpdateHisDO.getFCHANGEBSED(),
                                taxFileAUpdateHisDO.getFBRED(),
                                taxFileAUpdateHisDO.getFBRLED(),
                                taxFileAUpdateHisDO.getFBRFD(),
                                taxFileAUpdateHisDO.getFHISVERSION(),
                                taxFileAUpdateHisDO.getFISMODIFY(),
                                taxFileAUpdateHisDO.getFPERCREID(),
                                taxFileAUpdateHisDO.getFPEREDUEXPID(),
                                taxFileAUpdateHisDO.getFPERTSPROPID(),
                                taxFileAUpdateHisDO.getFPERNONTSPROPID(),
                                taxFileAUpdateHisDO.getFEMPPOSORGRELID(),
                                taxFileAUpdateHisDO.getFPERSONVID()});

                    }

                    // Each batch gets its own new transaction, independent of any caller
                    // transaction, and commits before the next query.
                    txHandle = TX.requiresNew();
                    // 批量更新数据
                    try {
                        // The main update runs first; the A inserts follow and the history inserts
                        // come last.
                        if (!CollectionUtils.isEmpty(taxFileMainUpdateParamList)) {
                            SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, updateTaxFileMainSql, taxFileMainUpdateParamList);
                        }

                        if (!CollectionUtils.isEmpty(taxFileAUpdateParamList)) {
                            // An insert is used, not an update, because cleanDirtyData removed the
                            // A rows of every record whose FBOID was 0 or null, so these FIDs have
                            // no A row at this point.
                            SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, insertTaxFileASql, taxFileAUpdateParamList);
                        }


                        if (!CollectionUtils.isEmpty(insertTaxFileMainHisParamList)) {
                            // The history ids come from DB.genLongIds for T_ITC_TAXFILE, which
                            // keeps them apart from existing FIDs in the same table.
                            SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, insertTaxFileMainSql, insertTaxFileMainHisParamList);
                        }

                        if (!CollectionUtils.isEmpty(insertTaxFileAHisParamList)) {
                            // Runs only when at least one non-"A" record was in the batch;
                            // otherwise the list is empty and the call is skipped.
                            SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, insertTaxFileASql, insertTaxFileAHisParamList);
                        }

                        // Logged at the end of every batch, not only the last one.
                        LOGGER.info("TaxFileUpdateService end");
                    } catch (Exception e) {
                        // Any batch failure is logged with its stack trace before the rollback.
                        LOGGER.error("TaxFileUpdateService error,", e);
                        // Rollback undoes only this batch; batches that committed earlier remain
                        // converted.
                        txHandle.markRollback();
                        // The original exception is wrapped as the cause, which stops the loop and
                        // sends the failure to the caller.
                        throw new KDBizException(e, new ErrorCode("", "Exception was occured when upgrading tax file of 2022-11-28"));
                    } finally {
                        // Closing the handle in finally ends the transaction on both paths,
                        // committing unless it was marked for rollback.
                        txHandle.close();
                    }
                } else {
                    // Normal exit: the query found no remaining rows with FBOID 0 or null.
                    break;
                }
            } finally {
                // Covers passes where conversion never ran; getTaxFileMainDoMap also closes the
                // set it was handed.
                if (dataSet != null) {
                    // Closes the data set of the current pass.
                    dataSet.close();
                }
            }
        }
    }

    /**
     * 清理脏数据
     */
    private void cleanDirtyData() {
        // Runs DELETE_DIRTY_DATA in its own new transaction. It removes A rows that have no main
        // row, and A rows whose main row still has FBOID 0 or null, which makes room for the fresh
        // A inserts.
        TXHandle handle = TX.requiresNew();
        try {
            // executeSqlWithoutParams comes from the parent class; the statement takes no bind
            // values.
            executeSqlWithoutParams(DELETE_DIRTY_DATA);
        } catch (Exception e) {
            LOGGER.error("Error occurs when TaxFileUpgradeService.cleanDirtyData", e);
            // On failure the delete is rolled back and the exception is rethrown unchanged, so
            // doExecute stops before reading any batch.
            handle.markRollback();
            throw e;
        } finally {
            // The handle is closed on both paths, which commits the delete when no rollback was
            // marked.
            handle.close();
        }
    }

    /**
     * 主动生成历史版本id
     */
    private void fullIdsToMap(Map<Long, TaxFileMainUpdateDO> taxFileMainDoMap, Map<Long, Long> taxFileHisVersionId1Maps) {
        // Asks for exactly as many ids as there are entries in the map and hands them out in the
        // map's iteration order, so each FID gets exactly one id. Called twice per batch to fill
        // two separate id maps.
        long[] taxFileHisVersionIds = DB.genLongIds("T_ITC_TAXFILE", taxFileMainDoMap.size());
        int num = 0;
        for (Map.Entry<Long, TaxFileMainUpdateDO> entry : taxFileMainDoMap.entrySet()) {
            // The index cannot run past the array because its length equals the number of entries
            // iterated.
            taxFileHisVersionId1Maps.put(entry.getKey(), taxFileHisVersionIds[num++]);
        }
    }

    /**
     * Builds one A DO per main DO, keyed by FID. Five HR tables, plus the primary position
     * relation, are queried once per batch for all person ids together, rather than once per
     * record. Any id not found falls back to 0. The method also overwrites FEMPLOYMENTID on the
     * main DOs with the position relation's FBOID, so it must run before the main parameter list
     * is built.
     */
    private void getTaxFileADOMap(Map<Long, TaxFileMainUpdateDO> taxFileMainDoMap, TaxFileAUpdateDO.Builder taxFileABuilder, Map<Long, TaxFileAUpdateDO> taxFileADOMap) {
        // Person ids are collected as they are, duplicates included; each lookup joins them into
        // an IN list.
        List<Long> personIds = taxFileMainDoMap.values().stream().map(TaxFileMainUpdateDO::getFPERSONID)
                .collect(Collectors.toList());
        // 查询报税档案a表依赖各个数据源的版本id,用于后面组装
        Map<Long, Long> personVidMap = getHrpiPersonVidMap(personIds);
        Map<Long, Long> percreVidMap = getHrpiPercreVidMap(personIds);
        Map<Long, Long> pernontspropVidMap = getHrpiPernontspropVidMap(personIds);
        Map<Long, Long> pereduexpVidMap = getHrpiPereduexpVidMap(personIds);
        Map<Long, Long> pertspropVidMap = getHrpiPertspropVidMap(personIds);
        // Kept as a table because two values are needed per person: the "vid" column feeds the A
        // row and the "boid" column feeds the main row.
        Table<Long, String, Long> empposorgrelIdMap = getHrpiEmpposorgrelIdMap(personIds);
        // log日志便于排查数据
        LOGGER.info("personVidMap is {}", personVidMap);
        LOGGER.info("percreVidMap is {}", percreVidMap);
        LOGGER.info("pernontspropVidMap is {}", pernontspropVidMap);
        LOGGER.info("pereduexpVidMap is {}", pereduexpVidMap);
        LOGGER.info("pertspropVidMap is {}", pertspropVidMap);
        LOGGER.info("empposorgrelIdMap is {}", empposorgrelIdMap);
        for (Map.Entry<Long, TaxFileMainUpdateDO> entry : taxFileMainDoMap.entrySet()) {
            Long taxFileBoid = entry.getKey();
            TaxFileMainUpdateDO taxFileMainUpdateDO = entry.getValue();
            Long personBoid = taxFileMainUpdateDO.getFPERSONID();
            // 未查到对应版本时使用默认id 0
            Long defId = (Long) BaseDataConverter.convert("0", Long.class);
            // All A rows start with FSOURCEVID 0, FISMODIFY "0", a single-space version label and
            // null change and report dates. The version loop later changes only FSOURCEVID on the
            // current A DOs.
            taxFileADOMap.put(taxFileBoid, taxFileABuilder.fid(taxFileMainUpdateDO.getFID())
                    .fsourcevid(0L)
                    // 审批中的报税档案的生效日期没有值
                    .ffirstbsed("A".equals(taxFileMainUpdateDO.getFSTATUS()) ? null : taxFileMainUpdateDO.getFBSED())
                    .fchangebsed(null)
                    .fbred(null)
                    .fbrled(null)
                    .fbrfd(null)
                    .fchangedescription(null)
                    .fhisversion(" ")
                    .fismodify("0")
                    .fpercreid(Optional.ofNullable(percreVidMap.get(personBoid)).orElse(defId))
                    .fpereduexpid(Optional.ofNullable(pereduexpVidMap.get(personBoid)).orElse(defId))
                    .fpertspropid(Optional.ofNullable(pertspropVidMap.get(personBoid)).orElse(defId))
                    .fpernontspropid(Optional.ofNullable(pernontspropVidMap.get(personBoid)).orElse(defId))
                    .fempposorgrelid(Optional.ofNullable(empposorgrelIdMap.get(personBoid, "vid")).orElse(defId))
                    .fpersonvid(Optional.ofNullable(personVidMap.get(personBoid)).orElse(defId)).build());
            // Replaces the value copied from FEMPPOSINFOID during conversion. If the person has no
            // current primary relation, it becomes 0.
            taxFileMainUpdateDO.setFEMPLOYMENTID(Optional.ofNullable(empposorgrelIdMap.get(personBoid, "boid")).orElse(defId));

        }
        LOGGER.info("taxFileAUpdateDOMap size is {}", taxFileADOMap.size());
    }

    /**
     * Reads every row of the data set into a main DO keyed by FID, setting FBOID and FMASTERID to
     * that same FID. Several columns are fixed to constants or 0 instead of copied, FSTATUS is
     * normalised, and a null FBSLED becomes NEW_BSLED. The data set is closed here even if
     * conversion throws.
     */
    private void getTaxFileMainDoMap(DataSet dataSet, Map<Long, TaxFileMainUpdateDO> taxFileMainDoMap, TaxFileMainUpdateDO.Builder taxFileMainBuilder) {
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // If two rows shared an FID, the later one would replace the earlier in the map.
                taxFileMainDoMap.put(row.getLong("FID"), taxFileMainBuilder.fid(row.getLong("FID"))
                        .fnumber(row.getString("FNUMBER"))
                        .fcreatorid(row.getLong("FCREATORID"))
                        .fcreatetime(row.getDate("FCREATETIME"))
                        .fmodifierid(row.getLong("FMODIFIERID"))
                        .fmodifytime(row.getDate("FMODIFYTIME"))
                        .fenable(row.getString("FENABLE"))
                        .findex(row.getInteger("FINDEX"))
                        .fstatus(getStatus(row.getString("FSTATUS")))
                        .fdisablerid(row.getLong("FDISABLERID"))
                        .fdisabledate(row.getDate("FDISABLEDATE"))
                        .fissyspreset("0")
                        .fmasterid(row.getLong("FID"))
                        .fbsed(row.getDate("FBSED"))
                        .fbsled(row.getDate("FBSLED") != null ? row.getDate("FBSLED") : new Timestamp(SITHisBaseConstants.NEW_BSLED.getTime()))
                        .fname(row.getString("FNAME"))
                        .fsimplename(row.getString("FSIMPLENAME"))
                        .fdescription(row.getString("FDESCRIPTION"))
                        .fpersonid(row.getLong("FPERSONID"))
                        .forgid(row.getLong("FORGID"))
                        .ftaxregionid(row.getLong("FTAXREGIONID"))
                        .fdepcytypeid(row.getLong("FDEPCYTYPEID"))
                        .fadminorgid(0L)
                        .fattachadminorgid(0L)
                        .fempgroupid(row.getLong("FEMPGROUPID"))
                        .ftaxunitid(row.getLong("FTAXUNITID"))
                        .fadmindivisionid(row.getLong("FADMINDIVISIONID"))
                        .fstarttaxdate(null)
                        .fisescrowstaff(row.getString("FISESCROWSTAFF"))
                        .ftaxpersonid(0L)
                        .fpositionid(0L)
                        .fcompanyid(0L)
                        .fdepartmentid(0L)
                        .femploymentid(row.getLong("FEMPPOSINFOID"))
                        .ftmpid(row.getLong("FTMPID"))
                        .fdeclarestatus(row.getString("FDECLARESTATUS"))
                        .fdeclaremonth(row.getDate("FDECLAREMONTH"))
                        .fdeclareway("0")
                        .freportstatus(row.getString("FREPORTSTATUS"))
                        .flockstatus(row.getString("FLOCKSTATUS"))
                        .ftaxfilemodifytime(null)
                        .fchangetype("1")
                        .fjobid(0L)
                        .fempposinfoid(0L)
                        .ftaxstatus(YesOrNoEnum.YES.getCode())
                        .fboid(row.getLong("FID"))
                        .fiscurrentversion(YesOrNoEnum.YES.getCode())
                        .fdatastatus(getDataStatus(row.getString("FSTATUS"), row.getDate("FBSED"), row.getDate("FBSLED")))
                        .build());
            }
        } finally {
            // Closing here also covers a failure partway through the rows.
            dataSet.close();
        }
        // The logged size can be below 10000 when the batch is the last one.
        LOGGER.info("taxFileMainDoMap size is {}", taxFileMainDoMap.size());
    }

    /**
     * Returns per-person "vid" (FSOURCEVID) and "boid" (FBOID) values from current, effective,
     * active primary rows of T_HRPI_EMPPOSORGREL. An empty id list yields an empty table without
     * querying. When several rows match one person, the last row read supplies both values, so
     * they always come from the same row.
     */
    private Table<Long, String, Long> getHrpiEmpposorgrelIdMap(List<Long> personIds) {

        Table<Long, String, Long> empposorgrelIdMap = HashBasedTable.create();
        if (CollectionUtils.isEmpty(personIds)) {
            return empposorgrelIdMap;
        }
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT FID,FSOURCEVID,FPERSONID,FBOID FROM T_HRPI_EMPPOSORGREL"
                + " WHERE FISCURRENTVERSION = '1' AND FDATASTATUS = '1' AND FBUSINESSSTATUS = '1' AND FISPRIMARY = '1' AND FPERSONID IN (");
        // Ids are inlined into the SQL text; they are Longs, so only digits and signs are joined.
        sqlBuilder.append(Joiner.on(",").join(personIds)).append(')');

        try (DataSet dataSet = SITDbUtil.queryDataSet("queryEmpposorgrelVid", new DBRoute("hr"),
                sqlBuilder.toString())) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long personBoid = row.getLong("FPERSONID");
                Long empposorgrelVid = row.getLong("FSOURCEVID");
                Long empposorgrelBoid = row.getLong("FBOID");
                // Both cells are written from the same row, keeping "vid" and "boid" consistent
                // for each person.
                empposorgrelIdMap.put(personBoid, "vid", empposorgrelVid);
                empposorgrelIdMap.put(personBoid, "boid", empposorgrelBoid);
            }
        }
        return empposorgrelIdMap;
    }

    /**
     * Maps person id to the FSOURCEVID of the current, effective T_HRPI_PERTSPROP row. Returns an
     * empty map for an empty list, and a later row replaces an earlier one for the same person.
     */
    private Map<Long, Long> getHrpiPertspropVidMap(List<Long> personIds) {
        Map<Long, Long> pertspropVidMap = Maps.newHashMapWithExpectedSize(personIds.size());
        if (CollectionUtils.isEmpty(personIds)) {
            return pertspropVidMap;
        }
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT FID,FSOURCEVID,FPERSONID FROM T_HRPI_PERTSPROP"
                + " WHERE FISCURRENTVERSION = '1' AND FDATASTATUS = '1' AND FPERSONID IN (");
        sqlBuilder.append(Joiner.on(",").join(personIds)).append(')');

        try (DataSet dataSet = SITDbUtil.queryDataSet("queryPertspropVid", new DBRoute("hr"),
                sqlBuilder.toString())) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long personBoid = row.getLong("FPERSONID");
                Long pertspropVid = row.getLong("FSOURCEVID");
                pertspropVidMap.put(personBoid, pertspropVid);

            }
        }
        return pertspropVidMap;
    }

    /**
     * Maps person id to the FSOURCEVID of the current, effective highest-degree row in
     * T_HRPI_PEREDUEXP. An empty list yields an empty map without querying, and a later duplicate
     * row wins.
     */
    private Map<Long, Long> getHrpiPereduexpVidMap(List<Long> personIds) {
        Map<Long, Long> pereduexpVidMap = Maps.newHashMapWithExpectedSize(personIds.size());
        if (CollectionUtils.isEmpty(personIds)) {
            return pereduexpVidMap;
        }
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT FID,FSOURCEVID,FPERSONID FROM T_HRPI_PEREDUEXP"
                + " WHERE FISCURRENTVERSION = '1' AND FISHIGHESTDEGREE = '1' AND FDATASTATUS = '1' AND FPERSONID IN (");
        sqlBuilder.append(Joiner.on(",").join(personIds)).append(')');

        try (DataSet dataSet = SITDbUtil.queryDataSet("queryPereduexpVid", new DBRoute("hr"),
                sqlBuilder.toString())) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long personBoid = row.getLong("FPERSONID");
                Long pereduexpVid = row.getLong("FSOURCEVID");
                pereduexpVidMap.put(personBoid, pereduexpVid);

            }
        }
        return pereduexpVidMap;
    }

    /**
     * Maps person id to the FSOURCEVID of the current, effective T_HRPI_PERNONTSPROP row. It
     * follows the same empty-list and last-row-wins rules as the other lookups.
     */
    private Map<Long, Long> getHrpiPernontspropVidMap(List<Long> personIds) {
        Map<Long, Long> pernontspropVidMap = Maps.newHashMapWithExpectedSize(personIds.size());
        if (CollectionUtils.isEmpty(personIds)) {
            return pernontspropVidMap;
        }
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT FID,FSOURCEVID,FPERSONID FROM T_HRPI_PERNONTSPROP"
                + " WHERE FISCURRENTVERSION = '1' AND FDATASTATUS = '1' AND FPERSONID IN (");
        sqlBuilder.append(Joiner.on(",").join(personIds)).append(')');

        try (DataSet dataSet = SITDbUtil.queryDataSet("queryPernontspropVid", new DBRoute("hr"),
                sqlBuilder.toString())) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long personBoid = row.getLong("FPERSONID");
                Long pernontspropVid = row.getLong("FSOURCEVID");
                pernontspropVidMap.put(personBoid, pernontspropVid);

            }
        }
        return pernontspropVidMap;
    }

    /**
     * Maps person id to the FSOURCEVID of the current, effective major row in T_HRPI_PERCRE. An
     * empty list returns an empty map before any SQL is built.
     */
    private Map<Long, Long> getHrpiPercreVidMap(List<Long> personIds) {
        Map<Long, Long> percreVidMap = Maps.newHashMapWithExpectedSize(personIds.size());
        if (CollectionUtils.isEmpty(personIds)) {
            return percreVidMap;
        }
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT FID,FSOURCEVID,FPERSONID FROM T_HRPI_PERCRE"
                + " WHERE FISCURRENTVERSION = '1' AND FDATASTATUS = '1' AND FISMAJOR = '1' AND FPERSONID IN (");
        sqlBuilder.append(Joiner.on(",").join(personIds)).append(')');
        try (DataSet dataSet = SITDbUtil.queryDataSet("queryPercreVid", new DBRoute("hr"),
                sqlBuilder.toString())) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long personBoid = row.getLong("FPERSONID");
                Long percreVid = row.getLong("FSOURCEVID");
                percreVidMap.put(personBoid, percreVid);
            }
        }
        return percreVidMap;

    }

    /**
     * Unlike the other lookups, matches on T_HRPI_PERSON.FBOID, because the tax file's person id
     * holds the person's business id. Returns FBOID mapped to FSOURCEVID for current, effective
     * rows.
     */
    private Map<Long, Long> getHrpiPersonVidMap(List<Long> personIds) {
        Map<Long, Long> personVidMap = Maps.newHashMapWithExpectedSize(personIds.size());
        if (CollectionUtils.isEmpty(personIds)) {
            return personVidMap;
        }
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT FID,FSOURCEVID,FBOID FROM T_HRPI_PERSON"
                + " WHERE FISCURRENTVERSION = '1' AND FDATASTATUS = '1' AND FBOID IN (");
        sqlBuilder.append(Joiner.on(",").join(personIds)).append(')');

        try (DataSet dataSet = SITDbUtil.queryDataSet("queryPersonVid", new DBRoute("hr"),
                sqlBuilder.toString())) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long personBoid = row.getLong("FBOID");
                Long personVid = row.getLong("FSOURCEVID");
                personVidMap.put(personBoid, personVid);

            }
        }
        return personVidMap;
    }

    /**
     * Normalises legacy status to three values: "E" and "A" are kept, and anything else, null
     * included, becomes "C".
     */
    private String getStatus(String fstatus) {
        if ("E".equals(fstatus)) {
            return "E";
        }

        if ("A".equals(fstatus)) {
            return "A";
        }
        return "C";
    }

    /**
     * Derives data status from the raw status and date range. Status "A" gives "-3"; a null or
     * future start gives "0"; an end date already passed gives "2"; otherwise "1". Example: a
     * start date last month with a null end date uses NEW_BSLED and returns "1".
     */
    private String getDataStatus(String fstatus, Date rowBsed, Date rowBsled) {
        if ("A".equals(fstatus)) {
            return "-3";
        }
        Date now = new Date();
        Date bsed = rowBsed;
        // A null end date is treated as NEW_BSLED, so an open-ended record is never reported as
        // ended.
        Date bsled = rowBsled == null ? SITHisBaseConstants.NEW_BSLED : rowBsled;
        if (bsed == null || now.before(bsed)) {
            return "0";
        }

        // The first condition can no longer be true here, because a future start already returned
        // "0"; only the end-date test decides between "2" and "1".
        if (now.before(bsed) || now.after(bsled)) {
            return "2";
        }
        return "1";
    }


}
