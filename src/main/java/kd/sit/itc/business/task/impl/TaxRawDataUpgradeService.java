/*
 * Repairs the references on raw detail rows whose basic row is registered in t_itc_dataupgrade
 * under t_itc_taxrawdatabasic. The tax file id is settled first, from the linked declaration data
 * row and then by mapping an fboid to its matching tax file version. The employment, non-ts
 * property, position-org relation, credential and person columns are then derived from that tax
 * file and its t_itc_taxfile_a row, so the statement order in doExecute carries this dependency.
 */
package kd.sit.itc.business.task.impl;

/**
 * 更新原始明细的个税档案、任职、人员等字段
 */
public class TaxRawDataUpgradeService extends AbstractUpgradeService {

    /**
     * Overwrites ftaxfileid from the linked t_itc_taxdata row whenever ftaxdataid is non-zero,
     * even if the raw row already has a value.
     */
    private static final String TAX_FILE_ID_FROM_DATA = "update t_itc_taxrawdata td set ftaxfileid = (select ftaxfileid from t_itc_taxdata tdb where tdb.fid = td"
            + ".ftaxdataid) where td.ftaxdataid != 0   and exists (select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxrawdatabasic' and fdataid = td"
            + ".ftaxrawdatabasicid)";

    /**
     * Applies the same fboid-to-version mapping used on the basic table to raw rows whose
     * ftaxfileid still holds an fboid after the copy above.
     */
    private static final String TAX_FILE_FROM_FILE = "update t_itc_taxrawdata trdb set ftaxfileid = (select tf.fid from t_itc_taxfile tf, t_itc_taxfile_a tfa "
            + "where tf.fboid = trdb.ftaxfileid and tf.fid = tfa.fid and tf.fiscurrentversion = '0' and tf.ftaxstatus = '1' and tfa.fhisversion = 'V0001') "
            + "where exists (select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxrawdatabasic' and fdataid = trdb.ftaxrawdatabasicid)   "
            + "and exists (select 1 from t_itc_taxfile tf, t_itc_taxfile_a tfa where tf.fboid = trdb.ftaxfileid and tf.fid = tfa.fid "
            + "              and tf.fiscurrentversion = '0' and tf.ftaxstatus = '1' and tfa.fhisversion = 'V0001')";

    /**
     * Picks the employment whose ftaxfileid equals the tax file's fboid, with fiscurrentversion
     * '0' and fhisversion 'V0001'. It also replaces a femploymentid that points at an employment
     * with fiscurrentversion '1'. Unlike the other statements here, it also requires the fixed
     * batch key.
     */
    private static final String EMPLOYMENT_UPDATE_SQL = "update t_itc_taxrawdata td set femploymentid = (select te.fid from t_itc_taxfile tf, t_itc_employment te"
            + " where td.ftaxfileid = tf.fid and tf.fboid = te.ftaxfileid and te.fiscurrentversion = '0' and te.fhisversion = 'V0001' ) where (femploymentid is "
            + "null or femploymentid = 0 or exists (select 1 from t_itc_employment epm where femploymentid = epm.fid and epm.fiscurrentversion = '1')) and"
            + " exists (select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxrawdatabasic' and fbatchkey = '20221128' and fdataid = td.ftaxrawdatabasicid)"
            + " and exists (select 1 from t_itc_employment te, t_itc_taxfile tf where te.ftaxfileid = tf.fboid and tf.fid = td.ftaxfileid and te"
            + ".fiscurrentversion = '0' and te.fhisversion = 'V0001' )";

    /**
     * Fills only empty targets, and only from a non-null, non-zero t_itc_taxfile_a value. For
     * example, 0 becomes 77 when the tax file's row holds 77, but stays 0 when that row holds 0.
     */
    private static final String PER_NON_TS_PROP = "update t_itc_taxrawdata td set fpernontspropid = (select fpernontspropid from t_itc_taxfile_a tf where "
            + "tf.fid = td.ftaxfileid) where (fpernontspropid is null or fpernontspropid = 0)   and exists (select 1 from t_itc_dataupgrade where ftablename = "
            + "'t_itc_taxrawdatabasic' and fdataid = td.ftaxrawdatabasicid)   and exists (select 1 from t_itc_taxfile_a tf where tf.fid = td.ftaxfileid and tf"
            + ".fpernontspropid is not null and tf.fpernontspropid != 0)";

    private static final String EMP_POS_ORG_REL = "update t_itc_taxrawdata td set fempposorgrelid = (select fempposorgrelid from t_itc_taxfile_a tf where tf"
            + ".fid = ftaxfileid ) where (fempposorgrelid is null or fempposorgrelid = 0)   and exists (select 1 from t_itc_dataupgrade where ftablename = "
            + "'t_itc_taxrawdatabasic' and fdataid = td.ftaxrawdatabasicid)   and exists (select 1 from t_itc_taxfile_a tf where tf.fid = td.ftaxfileid and tf"
            + ".fempposorgrelid is not null and tf.fempposorgrelid != 0)";

    private static final String PER_CRE = "update t_itc_taxrawdata td set fpercreid = (select fpercreid from t_itc_taxfile_a tf where tf.fid = ftaxfileid) "
            + "where (fpercreid is null or fpercreid = 0)   and exists (select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxrawdatabasic' and "
            + "fdataid = td.ftaxrawdatabasicid)   and exists (select 1 from t_itc_taxfile_a tf where tf.fid = td.ftaxfileid and tf.fpercreid is not null and"
            + " tf.fpercreid != 0)";

    /**
     * Replaces ftaxpersonid with the tax file's fpersonvid whenever they differ. A null on either
     * side makes the comparison unknown in SQL, so such rows are skipped.
     */
    private static final String PERSON = "update t_itc_taxrawdata td set ftaxpersonid = (select case when fpersonvid is null then 0 else fpersonvid end from "
            + "t_itc_taxfile_a tf where tf.fid = ftaxfileid) where exists (select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxrawdatabasic' and "
            + "fdataid = td.ftaxrawdatabasicid)   and exists (select 1 from t_itc_taxfile_a tf where tf.fid = td.ftaxfileid and td.ftaxpersonid != tf"
            + ".fpersonvid)";

    @Override
    public int order() {
        // This value sits below TaxRawDataBasicUpgradeService's 220 and above
        // TaxDataUpgradeService's 130.
        return 210;
    }

    @Override
    public void doExecute() {
        executeSqlWithoutParams(TAX_FILE_ID_FROM_DATA, TAX_FILE_FROM_FILE, EMPLOYMENT_UPDATE_SQL, PER_NON_TS_PROP, EMP_POS_ORG_REL, PER_CRE, PERSON);
    }
}
