/*
 * Repairs the tax file reference on tax data basic rows listed in t_itc_dataupgrade under the
 * batch key, so that ftaxfileid ends up pointing at a tax file version row, and then copies that
 * id onto the linked deduction rows. All four updates are passed to executeSqlWithoutParams in one
 * call, and each step relies on the one before it. First, an id that matches no tax file falls
 * back to the boid. Next, a blank boid is filled from the id. Then rows whose two ids are equal
 * get the matching version row's id. Last, deductions take the repaired id.
 */
package kd.sit.itc.business.task.impl;

public class TaxDataBasicFileUpgradeService extends AbstractUpgradeService {

    /**
     * Only rows with a non-zero boid whose ftaxfileid matches no t_itc_taxfile row are touched.
     * Copying the boid makes the two ids equal, which is the condition UPDATE_BASIC_FILE_ID_SQL
     * selects on.
     */
    private static final String UPDATE_BASIC_INVALID_FILE_SQL = "update t_itc_taxdatabasic td set ftaxfileid = ftaxfileboid " +
            "where not exists (select 1 from t_itc_taxfile itf where td.ftaxfileid = itf.fid) " +
            "and ftaxfileboid != 0 " +
            "and exists (select 1 from t_itc_dataupgrade du where du.ftablename = 't_itc_taxdatabasic' " +
            "                and du.fbatchkey = '20221128' and du.fdataid = td.fid)";
    /**
     * A zero or null boid is taken from ftaxfileid, so these rows also end up with equal ids for
     * the next statement.
     */
    private static final String UPDATE_BASIC_FILE_BOID_SQL= "update t_itc_taxdatabasic td set ftaxfileboid = ftaxfileid " +
            "where (ftaxfileboid = 0 or ftaxfileboid is null) " +
            "and exists (select 1 from t_itc_dataupgrade du where du.ftablename = 't_itc_taxdatabasic' " +
            "                and du.fbatchkey = '20221128' and du.fdataid = td.fid)";
    /**
     * The outer exists keeps rows with no matching non-current, status '1', 'V0001' version
     * untouched, since for them the scalar subquery would yield null.
     */
    private static final String UPDATE_BASIC_FILE_ID_SQL= "update t_itc_taxdatabasic td set ftaxfileid = (select tf.fid from t_itc_taxfile tf " +
            "     join t_itc_taxfile_a tfa on tf.fid = tfa.fid where tf.fboid = td.ftaxfileboid " +
            "     and tf.fiscurrentversion = '0' and tf.ftaxstatus = '1' and tfa.fhisversion = 'V0001') " +
            "where td.ftaxfileid = td.ftaxfileboid and exists (select 1 from t_itc_dataupgrade du where du.ftablename = 't_itc_taxdatabasic' " +
            "              and du.fbatchkey = '20221128' and du.fdataid = td.fid) " +
            "and exists (select 1 from t_itc_taxfile tf, t_itc_taxfile_a tfa where tf.fboid = td.ftaxfileboid and tf.fid = tfa.fid " +
            "              and tf.fiscurrentversion = '0' and tf.ftaxstatus = '1' and tfa.fhisversion = 'V0001' " +
            "              and exists (select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxdatabasic' and fdataid = td.fid))";

    /**
     * Rows whose basic record still has a null ftaxfileid are skipped, so a deduction never loses
     * an existing file id.
     */
    private static final String UPDATE_DEDUCT_SQL= "update t_itc_taxdeduct tdd set ftaxfileid = (select tdb.ftaxfileid from t_itc_taxdatabasic tdb where tdb.fid = tdd.ftaxdatabasicid) " +
            "where exists (select 1 from t_itc_dataupgrade du where du.ftablename = 't_itc_taxdatabasic' " +
            " and du.fbatchkey = '20221128' and du.fdataid = tdd.ftaxdatabasicid) " +
            "  and exists (select 1 from t_itc_taxdatabasic tdb where tdb.fid = tdd.ftaxdatabasicid and tdb.ftaxfileid is not null)";

    @Override
    public int order() {
        return 100;
    }

    @Override
    public void doExecute()  {
        // 确保ftaxfileid一定是档案版本id
        executeSqlWithoutParams(UPDATE_BASIC_INVALID_FILE_SQL, UPDATE_BASIC_FILE_BOID_SQL, UPDATE_BASIC_FILE_ID_SQL, UPDATE_DEDUCT_SQL);
    }

}
