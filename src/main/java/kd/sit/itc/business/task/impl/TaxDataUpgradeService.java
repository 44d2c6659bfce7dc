/*
 * Copies the tax file, employment, non-ts property, position-org relation, credential and person
 * references from each upgraded declaration basic row into the declaration data rows that point at
 * it through ftaxdatabasicid. Every statement is limited to basic rows registered in
 * t_itc_dataupgrade under t_itc_taxdatabasic, with any batch key. The tax file and person columns
 * are overwritten. The other four columns are filled only where the data row still holds null or
 * 0, so values already set on the data row survive a rerun.
 */
package kd.sit.itc.business.task.impl;

/**
 * 将申报基础数据中的字段同步到申报数据
 */
public class TaxDataUpgradeService extends AbstractUpgradeService {

    /**
     * Basic rows whose ftaxfileid is null or 0 are excluded, so an empty basic value is not copied
     * over an existing tax file reference.
     */
    private static final String TAX_FILE_UPDATE_SQL = "update t_itc_taxdata td set ftaxfileid = (select ftaxfileid from t_itc_taxdatabasic tdb where "
            + "tdb.fid = td.ftaxdatabasicid) where exists (select 1 from t_itc_dataupgrade du where du.ftablename = 't_itc_taxdatabasic' and "
            + "du.fdataid = td.ftaxdatabasicid)   "
            + "and exists (select 1 from t_itc_taxdatabasic tdb where td.ftaxdatabasicid = tdb.fid      "
            + "and tdb.ftaxfileid is not null and tdb.ftaxfileid != 0      and exists (select 1 from t_itc_dataupgrade "
            + "where ftablename = 't_itc_taxdatabasic' and fdataid = td.ftaxdatabasicid))";

    /**
     * Example: a data row with femploymentid 0 whose basic row holds 55 becomes 55. One already
     * holding 12 is left alone, and a basic row with a null employment is excluded by the last
     * condition.
     */
    private static final String EMPLOYMENT_UPDATE_SQL = "update t_itc_taxdata td set femploymentid = (select case when femploymentid is null then 0 else "
            + "femploymentid end from t_itc_taxdatabasic tdb where tdb.fid = td.ftaxdatabasicid) where (femploymentid is null or femploymentid = 0 ) "
            + "and exists (select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.ftaxdatabasicid)   "
            + "and exists (select 1 from t_itc_taxdatabasic tdb where tdb.fid = td.ftaxdatabasicid and tdb.femploymentid is not null)";

    private static final String PER_NON_TS_PROP_UPDATE_SQL = "update t_itc_taxdata td set fpernontspropid = (select case when fpernontspropid is null then 0"
            + " else fpernontspropid end from t_itc_taxdatabasic tdb where tdb.fid = td.ftaxdatabasicid) where (fpernontspropid is null or fpernontspropid = 0 ) "
            + "and exists (select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.ftaxdatabasicid)   "
            + "and exists (select 1 from t_itc_taxdatabasic tdb where tdb.fid = td.ftaxdatabasicid and tdb.fpernontspropid is not null)";

    private static final String EMP_POS_ORG_REL_UPDATE_SQL = "update t_itc_taxdata td set fempposorgrelid = (select case when fempposorgrelid is null then 0 "
            + "else fempposorgrelid end from t_itc_taxdatabasic tdb where tdb.fid = td.ftaxdatabasicid) where (fempposorgrelid is null or fempposorgrelid = 0 ) "
            + "and exists (select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.ftaxdatabasicid)   "
            + "and exists (select 1 from t_itc_taxdatabasic tdb where tdb.fid = td.ftaxdatabasicid and tdb.fempposorgrelid is not null)";

    private static final String PER_CRE_UPDATE_SQL = "update t_itc_taxdata td set fpercreid = (select case when fpercreid is null then 0 else fpercreid end "
            + "from t_itc_taxdatabasic tdb where tdb.fid = td.ftaxdatabasicid) where (fpercreid is null or fpercreid = 0 ) "
            + "and exists (select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.ftaxdatabasicid)   "
            + "and exists (select 1 from t_itc_taxdatabasic tdb where tdb.fid = td.ftaxdatabasicid and tdb.fpercreid is not null)";

    /**
     * Unlike the four copies above, this one does not check the current ftaxpersonid, so any
     * existing value is replaced by the basic row's non-null person id.
     */
    private static final String PERSON_UPDATE_SQL = "update t_itc_taxdata td set ftaxpersonid = (select case when ftaxpersonid is null then 0 else ftaxpersonid "
            + "end from t_itc_taxdatabasic tdb    where tdb.fid = td.ftaxdatabasicid) where exists "
            + "(select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.ftaxdatabasicid)   "
            + "and exists (select 1 from t_itc_taxdatabasic tdb where tdb.fid = td.ftaxdatabasicid and tdb.ftaxpersonid is not null)";

    @Override
    public int order() {
        return 130;
    }

    @Override
    public void doExecute() {
        // Each statement reads only t_itc_taxdatabasic and t_itc_dataupgrade and writes a
        // different column of t_itc_taxdata, so none depends on another's result.
        executeSqlWithoutParams(TAX_FILE_UPDATE_SQL, EMPLOYMENT_UPDATE_SQL, PER_NON_TS_PROP_UPDATE_SQL,
                EMP_POS_ORG_REL_UPDATE_SQL, PER_CRE_UPDATE_SQL, PERSON_UPDATE_SQL);
    }
}
