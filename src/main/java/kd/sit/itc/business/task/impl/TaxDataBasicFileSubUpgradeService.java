/*
 * Back-fills link columns on tax data basic rows (t_itc_taxdatabasic) that have an entry in
 * t_itc_dataupgrade under that table name. It does this by passing a fixed list of UPDATE
 * statements to the inherited executeSqlWithoutParams. Each statement sets one id column from a
 * correlated "select top 1" subquery. A matching EXISTS guard on each statement keeps a row from
 * being touched when no source row is found, so a missed lookup never writes null. Most statements
 * fill only columns that are null or 0, so a rerun leaves already-filled rows alone; the
 * ftaxpersonid statement instead rewrites any value that differs from its source.
 */
package kd.sit.itc.business.task.impl;

/**
 * 个税处理底表更新分表业务ID服务
 *
 */
public class TaxDataBasicFileSubUpgradeService extends AbstractUpgradeService {
    /**
     * Links each marked row to a t_itc_employment record of the same tax file (matched on
     * ftaxfileboid) with fiscurrentversion '0' and fhisversion 'V0002'. The record's fbsled must
     * be on or after the start date and its fbsed on or before the end date of the task reached
     * through ftaxtaskid. For example, a task from day 1 to day 31 matches a record with fbsed 20
     * and fbsled 45, because 45 >= 1 and 20 <= 31. The outer EXISTS repeats these filters so rows
     * without a match are skipped rather than set to null; top 1 takes any one record when several
     * match, as there is no ORDER BY.
     */
    private final static String EMPLOYMENT_UPDATE_SQL_1 =
            "update t_itc_taxdatabasic td set femploymentid = (select top 1 te.fid from t_itc_employment te, t_itc_taxtask tt " +
                    "where te.ftaxfileid = ftaxfileboid and te.fiscurrentversion = '0' and te.fhisversion = 'V0002' " +
                    "and tt.fid = td.ftaxtaskid and te.fbsled >= tt.ftaxstartdate and te.fbsed <= tt.ftaxenddate) " +
                    "where (femploymentid is null or femploymentid = 0) " +
                    "and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid) " +
                    "and exists ( select 1 from t_itc_employment te, t_itc_taxtask tt where te.ftaxfileid = td.ftaxfileboid " +
                    "and te.fiscurrentversion = '0' and te.fhisversion = 'V0002' and tt.fid = td.ftaxtaskid " +
                    "and te.fbsled >= tt.ftaxstartdate and te.fbsed <= tt.ftaxenddate and (femploymentid is null or femploymentid = 0) " +
                    "and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid))";
    /**
     * Fallback for femploymentid using 'V0001' records under the same tax-file, version-flag and
     * date-window rules. Its null-or-0 guard lets it reach only rows that the 'V0002' statement
     * left unset, given the order doExecute lists them in.
     */
    private final static String EMPLOYMENT_UPDATE_SQL_2 =
            "update t_itc_taxdatabasic td set femploymentid = (select top 1 te.fid from t_itc_employment te, t_itc_taxtask tt " +
                    "where te.ftaxfileid = ftaxfileboid and te.fiscurrentversion = '0' and te.fhisversion = 'V0001' and tt.fid = td.ftaxtaskid " +
                    "and te.fbsled >= tt.ftaxstartdate and te.fbsed <= tt.ftaxenddate ) where (femploymentid is null or femploymentid = 0) " +
                    "and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid) " +
                    "and exists ( select 1 from t_itc_employment te, t_itc_taxtask tt where te.ftaxfileid = td.ftaxfileboid " +
                    "and te.fiscurrentversion = '0' and te.fhisversion = 'V0001' and tt.fid = td.ftaxtaskid and te.fbsled >= tt.ftaxstartdate " +
                    "and te.fbsed <= tt.ftaxenddate and (femploymentid is null or femploymentid = 0) " +
                    "and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid))";
    /**
     * Same two-step pattern as the employment statements, applied to foverseaspersonid from
     * t_itc_overseasperson, with the 'V0002' records tried first and the same task date-window
     * test. A row whose tax file has only records outside the task's date range keeps its null or
     * 0.
     */
    private final static String OVERSEA_PERSON_UPDATE_SQL_1 =
            "update t_itc_taxdatabasic td set foverseaspersonid = (select top 1 te.fid from t_itc_overseasperson te, t_itc_taxtask tt "
                    + "where te.ftaxfileid = ftaxfileboid and te.fiscurrentversion = '0' and te.fhisversion = 'V0002' "
                    + "and tt.fid = ftaxtaskid and te.fbsled >= tt.ftaxstartdate and te.fbsed <= tt.ftaxenddate ) where "
                    + "(foverseaspersonid is null or foverseaspersonid = 0) "
                    + "and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid) "
                    + "and exists ( select 1 from t_itc_overseasperson te, t_itc_taxtask tt where te.ftaxfileid = td.ftaxfileboid " +
                    "and te.fiscurrentversion = '0' and te.fhisversion = 'V0002' and tt.fid = td.ftaxtaskid " +
                    "and te.fbsled >= tt.ftaxstartdate and te.fbsed <= tt.ftaxenddate and (foverseaspersonid is null or foverseaspersonid = 0) " +
                    "and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid))";
    /**
     * 'V0001' fallback for foverseaspersonid; because of the null-or-0 guard it only touches rows
     * the 'V0002' statement above could not fill.
     */
    private final static String OVERSEA_PERSON_UPDATE_SQL_2 =
            "update t_itc_taxdatabasic td set foverseaspersonid = (select top 1 te.fid from t_itc_overseasperson te, t_itc_taxtask tt "
                    + "where te.ftaxfileid = ftaxfileboid and te.fiscurrentversion = '0' and te.fhisversion = 'V0001' "
                    + "and tt.fid = ftaxtaskid and te.fbsled >= tt.ftaxstartdate and te.fbsed <= tt.ftaxenddate ) "
                    + "where (foverseaspersonid is null or foverseaspersonid = 0) and exists ( select 1 from t_itc_dataupgrade "
                    + "where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid) and exists ( select 1 from t_itc_overseasperson te"
                    + ", t_itc_taxtask tt where te.ftaxfileid = td.ftaxfileboid and te.fiscurrentversion = '0' and te.fhisversion = 'V0001' "
                    + "and tt.fid = td.ftaxtaskid and te.fbsled >= tt.ftaxstartdate and te.fbsed <= tt.ftaxenddate and "
                    + "(foverseaspersonid is null or foverseaspersonid = 0) and exists ( select 1 from t_itc_dataupgrade "
                    + "where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid))";
    /**
     * Fills fspecialinfoid from t_itc_specialinfo records of the same tax file that are 'V0002',
     * fiscurrentversion '0' and within the task's date window, skipping rows with no such record.
     */
    private final static String SPECIAL_INFO_UPDATE_SQL_1 =
            "update t_itc_taxdatabasic td set fspecialinfoid = (select top 1 te.fid from t_itc_specialinfo te, t_itc_taxtask tt " +
                    "where te.ftaxfileid = ftaxfileboid and te.fiscurrentversion = '0' and te.fhisversion = 'V0002' and tt.fid = ftaxtaskid " +
                    "and te.fbsled >= tt.ftaxstartdate and te.fbsed <= tt.ftaxenddate ) " +
                    "where (fspecialinfoid is null or fspecialinfoid = 0) and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid) " +
                    "and exists ( select 1 from t_itc_specialinfo te, t_itc_taxtask tt where te.ftaxfileid = td.ftaxfileboid " +
                    "and te.fiscurrentversion = '0' and te.fhisversion = 'V0002' and tt.fid = td.ftaxtaskid and te.fbsled >= tt.ftaxstartdate " +
                    "and te.fbsed <= tt.ftaxenddate and (fspecialinfoid is null or fspecialinfoid = 0) " +
                    "and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid))";
    /**
     * 'V0001' fallback for fspecialinfoid, reaching only rows still null or 0 after the 'V0002'
     * statement.
     */
    private final static String SPECIAL_INFO_UPDATE_SQL_2 =
            "update t_itc_taxdatabasic td set fspecialinfoid = (select top 1 te.fid from t_itc_specialinfo te,t_itc_taxtask tt " +
                    "where te.ftaxfileid = ftaxfileboid and te.fiscurrentversion = '0' and te.fhisversion = 'V0001' " +
                    "and tt.fid = ftaxtaskid and te.fbsled >= tt.ftaxstartdate and te.fbsed <= tt.ftaxenddate ) " +
                    "where (fspecialinfoid is null or fspecialinfoid = 0) and exists ( select 1 from t_itc_dataupgrade " +
                    "where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid) and exists ( select 1 from t_itc_specialinfo te, t_itc_taxtask tt " +
                    "where te.ftaxfileid = td.ftaxfileboid and te.fiscurrentversion = '0' " +
                    "and te.fhisversion = 'V0001' and tt.fid = td.ftaxtaskid and te.fbsled >= tt.ftaxstartdate and te.fbsed <= tt.ftaxenddate " +
                    "and (fspecialinfoid is null or fspecialinfoid = 0) and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid))";
    /**
     * Copies fpereduexpid from the t_itc_taxfile_a row whose fid equals the row's ftaxfileid, a
     * different key from the ftaxfileboid used by the versioned lookups above. The guard requires
     * the source value to be non-null and non-zero, so when the tax file also holds 0 the row
     * keeps its 0 and is not written again. There is no version or date filter on this copy.
     */
    private final static String PER_EDU_EXP_UPDATE_SQL =
            "update t_itc_taxdatabasic td set fpereduexpid = (select top 1 fpereduexpid from t_itc_taxfile_a tf " +
                    "where tf.fid = ftaxfileid ) where (fpereduexpid is null or fpereduexpid = 0) " +
                    "and exists (select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid) " +
                    "and exists (select 1 from t_itc_taxfile_a tf where tf.fid = td.ftaxfileid and (td.fpereduexpid is null or td.fpereduexpid = 0) " +
                    "and tf.fpereduexpid is not null and tf.fpereduexpid != 0 " +
                    "and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid))";

    /**
     * Same tax-file copy rule for fpertspropid: the target must be null or 0 and the
     * t_itc_taxfile_a value must be non-null and non-zero.
     */
    private final static String PER_TS_PROP_UPDATE_SQL =
            "update t_itc_taxdatabasic td set fpertspropid = (select top 1 fpertspropid from t_itc_taxfile_a tf " +
                    "where tf.fid = ftaxfileid ) where (fpertspropid is null or fpertspropid = 0) " +
                    "and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid) " +
                    "and exists (select 1 from t_itc_taxfile_a tf where tf.fid = td.ftaxfileid " +
                    "and (td.fpertspropid is null or td.fpertspropid = 0) " +
                    "and tf.fpertspropid is not null and tf.fpertspropid != 0 " +
                    "and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid))";
    /**
     * Same tax-file copy rule for fpernontspropid, leaving rows whose target already holds a
     * non-zero value unchanged.
     */
    private final static String PER_NON_TS_PROP_UPDATE_SQL =
            "update t_itc_taxdatabasic td set fpernontspropid = (select top 1 fpernontspropid from t_itc_taxfile_a tf " +
                    "where tf.fid = ftaxfileid ) where (fpernontspropid is null or fpernontspropid = 0) " +
                    "and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid) " +
                    "and exists (select 1 from t_itc_taxfile_a tf where tf.fid = td.ftaxfileid and (td.fpernontspropid is null or td.fpernontspropid = 0) " +
                    "and tf.fpernontspropid is not null and tf.fpernontspropid != 0 " +
                    "and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid))";
    /**
     * Same tax-file copy rule for fempposorgrelid, with t_itc_taxfile_a matched on ftaxfileid.
     */
    private final static String EMP_POS_ORG_REL_UPDATE_SQL =
            "update t_itc_taxdatabasic td set fempposorgrelid = (select top 1 fempposorgrelid from t_itc_taxfile_a tf " +
                    "where tf.fid = ftaxfileid ) where (fempposorgrelid is null or fempposorgrelid = 0) " +
                    "and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid) " +
                    "and exists (select 1 from t_itc_taxfile_a tf where tf.fid = td.ftaxfileid and (td.fempposorgrelid is null or td.fempposorgrelid = 0) " +
                    "and tf.fempposorgrelid is not null and tf.fempposorgrelid != 0 " +
                    "and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid))";
    /**
     * Same tax-file copy rule for fpercreid; a row whose ftaxfileid finds no t_itc_taxfile_a row
     * is left as it is.
     */
    private final static String PER_CRE_UPDATE_SQL =
            "update t_itc_taxdatabasic td set fpercreid = (select top 1 fpercreid from t_itc_taxfile_a tf where tf.fid = ftaxfileid ) " +
                    "where (fpercreid is null or fpercreid = 0) " +
                    "and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid) " +
                    "and exists (select 1 from t_itc_taxfile_a tf where tf.fid = td.ftaxfileid and (td.fpercreid is null or td.fpercreid = 0) " +
                    "and tf.fpercreid is not null and tf.fpercreid != 0 " +
                    "and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid))";
    /**
     * Unlike the other statements, this one has no null-or-0 guard on the target: it rewrites
     * ftaxpersonid whenever it differs from the tax file's fpersonvid, with a null fpersonvid
     * treated as 0. For example, a row holding 7 whose tax file has a null fpersonvid becomes 0. A
     * row holding null whose file has 12 becomes 12, and a row already holding 12 is skipped. A
     * row with no matching t_itc_taxfile_a row is left untouched.
     */
    private final static String PERSON_UPDATE_SQL =
            "update t_itc_taxdatabasic td set ftaxpersonid = (select top 1 case when fpersonvid is null then 0 else fpersonvid end " +
                    "from t_itc_taxfile_a tf where tf.fid = ftaxfileid) " +
                    "where exists (select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid) " +
                    "and exists (select 1 from t_itc_taxfile_a tf where tf.fid = td.ftaxfileid and (td.ftaxpersonid is null or td.ftaxpersonid != (case when tf.fpersonvid is null then 0 else tf.fpersonvid end)) " +
                    "and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid))";

    /**
     * Fills ftaxcontactid from t_itc_taxcontact records of the same tax file with
     * fiscurrentversion '0' and fhisversion 'V0001' only. There is no 'V0002' step and no task
     * date window, so any such record qualifies and top 1 picks one when there are several.
     */
    private final static String CONTACT_UPDATE_SQL =
            "update t_itc_taxdatabasic td set ftaxcontactid = (select top 1 fid from t_itc_taxcontact tt "+
                    "where tt.ftaxfileid = ftaxfileboid and tt.fiscurrentversion = '0' and tt.fhisversion = 'V0001') "+
                    "where (ftaxcontactid is null or ftaxcontactid = 0) and exists (select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid) "+
                    "and exists (select 1 from t_itc_taxcontact tt where tt.ftaxfileid = td.ftaxfileboid and tt.fiscurrentversion = '0' and tt.fhisversion = 'V0001' "+
                    "and (td.ftaxcontactid is null or td.ftaxcontactid = 0) and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid))";

    /**
     * Same rule for fbankcardid from t_itc_bankcard: only 'V0001' records with fiscurrentversion
     * '0' of the row's tax file, with no date check.
     */
    private final static String BANK_CARD_UPDATE_SQL =
            "update t_itc_taxdatabasic td set fbankcardid = (select top 1 fid from t_itc_bankcard tt "+
                    "where tt.ftaxfileid = ftaxfileboid and tt.fiscurrentversion = '0' and tt.fhisversion = 'V0001') "+
                    "where (fbankcardid is null or fbankcardid = 0) and exists (select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid) "+
                    "and exists (select 1 from t_itc_bankcard tt where tt.ftaxfileid = td.ftaxfileboid and tt.fiscurrentversion = '0' and tt.fhisversion = 'V0001' "+
                    "and (td.fbankcardid is null or td.fbankcardid = 0) and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid))";

    /**
     * Same rule for finvestorid from t_itc_investor, filling only rows whose finvestorid is null
     * or 0.
     */
    private final static String INVESTOR_UPDATE_SQL =
            "update t_itc_taxdatabasic td set finvestorid = (select top 1 fid from t_itc_investor tt "+
                    "where tt.ftaxfileid = ftaxfileboid and tt.fiscurrentversion = '0' and tt.fhisversion = 'V0001') "+
                    "where (finvestorid is null or finvestorid = 0) and exists (select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid) "+
                    "and exists (select 1 from t_itc_investor tt where tt.ftaxfileid = td.ftaxfileboid and tt.fiscurrentversion = '0' and tt.fhisversion = 'V0001' "+
                    "and (td.finvestorid is null or td.finvestorid = 0) and exists ( select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid))";


    @Override
    public int order() {
        return 120;
    }

    /**
     * Runs all fifteen statements in one call. Each 'V0002' statement is listed before its 'V0001'
     * partner so the fallback sees what the first left unset. Every statement writes its own
     * column and none reads a column another one writes, so apart from those pairs their relative
     * order does not change the outcome.
     */
    @Override
    public void doExecute() {
        executeSqlWithoutParams(
                // 任职受雇情况
                EMPLOYMENT_UPDATE_SQL_1, EMPLOYMENT_UPDATE_SQL_2,
                // 境外情况
                OVERSEA_PERSON_UPDATE_SQL_1, OVERSEA_PERSON_UPDATE_SQL_2,
                // 专项附加扣除
                SPECIAL_INFO_UPDATE_SQL_1, SPECIAL_INFO_UPDATE_SQL_2,
                // 历史底表刷数据
                PER_EDU_EXP_UPDATE_SQL, PER_TS_PROP_UPDATE_SQL, PER_NON_TS_PROP_UPDATE_SQL, EMP_POS_ORG_REL_UPDATE_SQL,
                PER_CRE_UPDATE_SQL, PERSON_UPDATE_SQL, CONTACT_UPDATE_SQL, BANK_CARD_UPDATE_SQL, INVESTOR_UPDATE_SQL);

    }
}
