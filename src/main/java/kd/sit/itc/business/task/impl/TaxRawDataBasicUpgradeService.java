/*
 * Resolves the tax file reference of upgraded raw detail basic rows and pushes it down to their
 * raw detail rows. The first two statements rewrite t_itc_taxrawdatabasic.ftaxfileid: first from
 * one of its raw rows, then by mapping a value that matches a tax file's fboid to that file's
 * version fid. The third copies the result into raw rows that lack one.
 */
package kd.sit.itc.business.task.impl;

/**
 * 更新原始明细基础数据的ftaxfileid，再回写到原始明细中ftaxfileid为空的数据
 */
public class TaxRawDataBasicUpgradeService extends AbstractUpgradeService {

    /**
     * Uses top 1 to take a single raw row's ftaxfileid, and only fires when some raw row of the
     * basic row points at a tax file with fiscurrentversion '0'.
     */
    private static final String TAX_FILE_FROM_RAW_DATA = "update t_itc_taxrawdatabasic trdb "
        + "set ftaxfileid = (select top 1 ftaxfileid from t_itc_taxrawdata trd where trd.ftaxrawdatabasicid = trdb.fid) "
        + "where exists (select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxrawdatabasic'"
        + " and fdataid = trdb.fid) and exists (select 1 from t_itc_taxrawdata trd, t_itc_taxfile tf where trd.ftaxrawdatabasicid = trdb.fid "
        + "               and trd.ftaxfileid = tf.fid and tf.fiscurrentversion = '0')";

    /**
     * Treats the current ftaxfileid as a tax file fboid and replaces it with the fid of the
     * version marked fiscurrentversion '0', ftaxstatus '1' and fhisversion 'V0001'. Rows with no
     * such version keep their value.
     */
    private static final String TAX_FILE_FROM_FILE = "update t_itc_taxrawdatabasic trdb "
        + "set ftaxfileid = (select tf.fid from t_itc_taxfile tf, t_itc_taxfile_a tfa where tf.fboid = trdb.ftaxfileid   "
        + "and tf.fid = tfa.fid and tf.fiscurrentversion = '0' and tf.ftaxstatus = '1' and tfa.fhisversion = 'V0001') "
        + "where exists ("
        + "select 1 from t_itc_dataupgrade where ftablename = 't_itc_taxrawdatabasic' and fdataid = trdb.fid)   "
        + "and exists (select 1 from t_itc_taxfile tf, t_itc_taxfile_a tfa where tf.fboid = trdb.ftaxfileid "
        + "and tf.fid = tfa.fid  "
        + "                and tf.fiscurrentversion = '0' and tf.ftaxstatus = '1' and tfa.fhisversion = 'V0001')";

    /**
     * Not limited by t_itc_dataupgrade: any raw row with a null or 0 ftaxfileid is filled if its
     * basic row now points at a fiscurrentversion '0' tax file, so this must run after the two
     * statements above.
     */
    private static final String TAX_FILE_TO_RAW_DATA = "update t_itc_taxrawdata trd set ftaxfileid = (select ftaxfileid from "
            + "t_itc_taxrawdatabasic trdb where trd.ftaxrawdatabasicid = trdb.fid) "
            + "where (trd.ftaxfileid is null or trd.ftaxfileid = 0)   "
            + "and exists (select 1 from t_itc_taxrawdatabasic trdb, t_itc_taxfile tf where trd.ftaxrawdatabasicid = trdb.fid "
            + "                 and trdb.ftaxfileid = tf.fid and tf.fiscurrentversion = '0')";

    @Override
    public int order() {
        return 220;
    }

    @Override
    public void doExecute() {
        executeSqlWithoutParams(TAX_FILE_FROM_RAW_DATA, TAX_FILE_FROM_FILE, TAX_FILE_TO_RAW_DATA);
    }

}
