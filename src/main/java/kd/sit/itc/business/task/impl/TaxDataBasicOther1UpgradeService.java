/*
 * Normalises upgraded tax data in four tables (raw data basic, raw data, data basic, data) by
 * running a fixed list of SQL updates. Each update is limited to rows recorded in
 * t_itc_dataupgrade under one batch key. Basic rows are matched by their own fid, while detail
 * rows are matched through their parent basic id recorded under the basic table's name. The
 * statements fill status, creator, organisation, prepare status, source reference count and change
 * type. Several of them read values written by earlier ones, so doExecute passes them in
 * dependency order.
 */
package kd.sit.itc.business.task.impl;

public class TaxDataBasicOther1UpgradeService extends AbstractUpgradeService {
    /**
     * Marks a scoped raw data basic row 'E' when its tax file's status is anything but 'C'. It
     * comes before the matching TO_C statement so that those rows are excluded there.
     */
    private final static String RAW_DATA_BASIC_STATUS_TO_E = "update t_itc_taxrawdatabasic t2 set fstatus = 'E' "
            + "where exists (select 1 from t_itc_taxfile tt where t2.ftaxfileid = tt.fid and tt.fstatus != 'C') "
            + "and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' "
            + "   and du.ftablename = 't_itc_taxrawdatabasic' and du.fdataid = t2.fid)";

    /**
     * Any scoped row not already 'E' becomes 'C', so the result depends on
     * RAW_DATA_BASIC_STATUS_TO_E having run first.
     */
    private final static String RAW_DATA_BASIC_STATUS_TO_C = "update t_itc_taxrawdatabasic t2 set fstatus = 'C' "
            + "where fstatus != 'E'"
            + " and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' "
            + "   and du.ftablename = 't_itc_taxrawdatabasic' and du.fdataid = t2.fid)";

    /**
     * A raw data row becomes 'E' if its tax file is not 'C' or its parent raw data basic row is
     * already 'E', which requires RAW_DATA_BASIC_STATUS_TO_E to have run.
     */
    private final static String RAW_DATA_STATUS_TO_E = "update t_itc_taxrawdata t2 set fstatus = 'E' "
            + "where exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' "
            + "   and du.ftablename = 't_itc_taxrawdatabasic' and du.fdataid = t2.ftaxrawdatabasicid) "
            + "and (exists (select 1 from t_itc_taxfile tt where t2.ftaxfileid = tt.fid and tt.fstatus != 'C') "
            + "   or exists (select 1 from t_itc_taxrawdatabasic tt2 where t2.ftaxrawdatabasicid = tt2.fid and tt2.fstatus = 'E'))";

    /**
     * Unlike the basic-level TO_C, this also requires the tax file status to differ from 'E', so a
     * detail row whose tax file is 'E' keeps its current status.
     */
    private final static String RAW_DATA_STATUS_TO_C = "update t_itc_taxrawdata t2 set fstatus = 'C' "
            + "where fstatus != 'E' "
            + "and exists (select 1 from t_itc_taxfile tt where t2.ftaxfileid = tt.fid and tt.fstatus != 'E') "
            + "and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' "
            + "   and du.ftablename = 't_itc_taxrawdatabasic' and du.fdataid = t2.ftaxrawdatabasicid)";


    /**
     * Applies the same 'E'-then-'C' rule as the raw data basic pair, here to t_itc_taxdatabasic.
     */
    private final static String DATA_BASIC_STATUS_TO_E = "update t_itc_taxdatabasic t2 set fstatus = 'E' "
            + "where  exists (select 1 from t_itc_taxfile tt where t2.ftaxfileid = tt.fid and tt.fstatus != 'C') "
            + "and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' "
            + "   and du.ftablename = 't_itc_taxdatabasic' and du.fdataid = t2.fid)";

    private final static String DATA_BASIC_STATUS_TO_C = "update t_itc_taxdatabasic t2 set fstatus = 'C' "
            + "where fstatus != 'E'"
            + " and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' "
            + "   and du.ftablename = 't_itc_taxdatabasic' and du.fdataid = t2.fid)";

    /**
     * Detail rows inherit 'E' from either their tax file or their parent data basic row, so
     * DATA_BASIC_STATUS_TO_E must precede this.
     */
    private final static String DATA_STATUS_TO_E = "update t_itc_taxdata t2 set fstatus = 'E' "
            + "where exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' "
            + "   and du.ftablename = 't_itc_taxdatabasic' and du.fdataid = t2.ftaxdatabasicid) "
            + "and (exists (select 1 from t_itc_taxfile tt where t2.ftaxfileid = tt.fid and tt.fstatus != 'C') "
            + "    or exists (select 1 from t_itc_taxdatabasic tt2 where t2.ftaxdatabasicid = tt2.fid and tt2.fstatus = 'E'))";

    private final static String DATA_STATUS_TO_C = "update t_itc_taxdata t2 set fstatus = 'C' "
            + "where fstatus != 'E' and exists (select 1 from t_itc_taxfile tt where t2.ftaxfileid = tt.fid and tt.fstatus != 'E') "
            + "and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' "
            + "   and du.ftablename = 't_itc_taxdatabasic' and du.fdataid = t2.ftaxdatabasicid)";

    /**
     * Where the creator id is 0, copies the modifier id into it; all four CREATE_USER statements
     * follow this pattern for their own table.
     */
    private final static String DATA_BASIC_CREATE_USER = "update t_itc_taxdatabasic t2 set fcreatorid = fmodifierid "
            + "where (fcreatorid = 0) and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' and du.ftablename = 't_itc_taxdatabasic' and du.fdataid = t2.fid)";

    private final static String DATA_CREATE_USER = "update t_itc_taxdata t2 set fcreatorid = fmodifierid "
            + "where (fcreatorid = 0) and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' and du.ftablename = 't_itc_taxdatabasic' and du.fdataid = t2.ftaxdatabasicid)";

    private final static String RAW_DATA_BASIC_CREATE_USER = "update t_itc_taxrawdatabasic t2 set fcreatorid = fmodifierid "
            + "where (fcreatorid = 0) and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' and du.ftablename = 't_itc_taxrawdatabasic' and du.fdataid = t2.fid)";

    private final static String RAW_DATA_CREATE_USER = "update t_itc_taxrawdata t2 set fcreatorid = fmodifierid "
            + "where (fcreatorid = 0) and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' and du.ftablename = 't_itc_taxrawdatabasic' and du.fdataid = t2.ftaxrawdatabasicid)";

    /**
     * Fills a missing organisation (0 or null) from the row's tax file and skips rows whose tax
     * file status is 'E'. Rows that already have an organisation are left alone; the three ORG
     * statements share this rule.
     */
    private static final String DATA_BASIC_ORG = "update t_itc_taxdatabasic t2 set forgid = (select forgid from t_itc_taxfile tit where t2.ftaxfileid = tit.fid) "
            + "where (forgid = 0 or forgid is null) and exists (select 1 from t_itc_taxfile tt where t2.ftaxfileid = tt.fid and tt.fstatus != 'E') "
            + "and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' "
            + "   and du.ftablename = 't_itc_taxdatabasic' and du.fdataid = t2.fid)";

    private static final String DATA_ORG = "update t_itc_taxdata t2 set forgid = (select forgid from t_itc_taxfile tit where t2.ftaxfileid = tit.fid) "
            + "where (forgid = 0 or forgid is null) and exists (select 1 from t_itc_taxfile tt where t2.ftaxfileid = tt.fid and tt.fstatus != 'E') "
            + "and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' "
            + "   and du.ftablename = 't_itc_taxdatabasic' and du.fdataid = t2.ftaxdatabasicid)";

    private static final String RAW_DATA_BASIC_ORG = "update t_itc_taxrawdatabasic t2 set forgid = (select forgid from t_itc_taxfile tit where t2.ftaxfileid = tit.fid ) "
            + "where (forgid = 0 or forgid is null) and exists (select 1 from t_itc_taxfile tt where t2.ftaxfileid = tt.fid and tt.fstatus != 'E') "
            + "and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' "
            + "   and du.ftablename = 't_itc_taxrawdatabasic' and du.fdataid = t2.fid)";

    /**
     * Sets the prepare status from the linked tax task: '1' when ftaskstatus compares as a string
     * at or above '20', otherwise '0'. For example, '30' gives '1' and '10' gives '0'. Only blank
     * or null values are filled, and rows without a task are skipped.
     */
    private static final String PREPARE_STATUS = "update t_itc_taxdatabasic t2 set fpreparestatus = (select case when ftaskstatus >= '20' then '1' else '0' end from t_itc_taxtask tit "
            + "   where t2.ftaxtaskid = tit.fid ) where (fpreparestatus = ' ' or fpreparestatus is null) and exists (select 1 from t_itc_taxtask tt where t2.ftaxtaskid = tt.fid) "
            + "and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' "
            + "   and du.ftablename = 't_itc_taxdatabasic' and du.fdataid = t2.fid)";
    /**
     * Stores, per tax file and task pair, the number of distinct raw data basic ids among raw data
     * rows not in status 'E'. It therefore relies on the raw data status statements having run
     * first. Example: raw rows under basic ids 7, 7 and 9 give a count of 2. Only rows with a
     * null, blank or '0' count and at least one such raw row are touched.
     */
    private static final String REF_NUM_STEP1 = "update t_itc_taxdatabasic t2 set fsrcrefnum = (select count(distinct ftaxrawdatabasicid) from t_itc_taxrawdata tit "
            + "   where t2.ftaxfileid = tit.ftaxfileid and t2.ftaxtaskid = tit.ftaxtaskid and tit.fstatus != 'E' group by ftaxfileid, ftaxtaskid) where (fsrcrefnum is null or fsrcrefnum = ' ' or fsrcrefnum = '0') "
            + "and exists (select 1 from t_itc_taxrawdata tit where t2.ftaxfileid = tit.ftaxfileid and t2.ftaxtaskid = tit.ftaxtaskid and tit.fstatus != 'E') "
            + "and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' "
            + "   and du.ftablename = 't_itc_taxdatabasic' and du.fdataid = t2.fid)";

    /**
     * Collapses counts to '0', '1' or '2': blank becomes '0', and anything comparing above '1' as
     * a string becomes '2'. So a count of 3 from the previous step ends as '2'.
     */
    private final static String REF_NUM_STEP2 = "update t_itc_taxdatabasic t2 set fsrcrefnum = "
            + " (case when fsrcrefnum is null then '0' when fsrcrefnum = ' ' then '0' when fsrcrefnum > '1' then '2' else fsrcrefnum end) "
            + "where fsrcrefnum != '1' and fsrcrefnum != '0' "
            + "and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' and du.ftablename = 't_itc_taxdatabasic' and du.fdataid = t2.fid)";

    /**
     * For data basic rows with no change type whose tax file has ftaxstatus '0', sets change type
     * '2' and person status '0', and copies the tax file's declare status.
     */
    private static final String CHANGE_TYPE_STOP = "update t_itc_taxdatabasic t2 set fchangetype = '2', fpersonstatus = '0', fdeclarestatus = ( "
            + "   select fdeclarestatus from t_itc_taxfile tit where t2.ftaxfileid = tit.fid ) where (fchangetype = ' ' or fchangetype is null) "
            + "and exists (select 1 from t_itc_taxfile tit where tit.ftaxstatus = '0' and t2.ftaxfileid = tit.fid) "
            + "and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128'  "
            + "   and du.ftablename = 't_itc_taxdatabasic' and du.fdataid = t2.fid)";

    @Override
    public int order() {
        return 330;
    }

    @Override
    public void doExecute() {
        // Each TO_E must come before its TO_C and before the detail-level statements.
        // REF_NUM_STEP1 must follow the raw data status updates and precede REF_NUM_STEP2.
        executeSqlWithoutParams(
                RAW_DATA_BASIC_STATUS_TO_E,
                RAW_DATA_BASIC_STATUS_TO_C,
                RAW_DATA_STATUS_TO_E,
                RAW_DATA_STATUS_TO_C,
                DATA_BASIC_STATUS_TO_E,
                DATA_BASIC_STATUS_TO_C,
                DATA_STATUS_TO_E,
                DATA_STATUS_TO_C,
                DATA_BASIC_CREATE_USER,
                DATA_CREATE_USER,
                RAW_DATA_BASIC_CREATE_USER,
                RAW_DATA_CREATE_USER,
                DATA_BASIC_ORG,
                DATA_ORG,
                RAW_DATA_BASIC_ORG,
                PREPARE_STATUS,
                REF_NUM_STEP1,
                REF_NUM_STEP2,
                CHANGE_TYPE_STOP
        );
    }
}
