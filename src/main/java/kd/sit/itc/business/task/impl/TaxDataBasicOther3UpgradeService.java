/*
 * Stamps each upgraded declaration basic row registered under the fixed batch key in
 * t_itc_dataupgrade with a change type, person status and declare status. It runs in two passes,
 * and rows the first pass leaves blank fall through to the second.
 */
package kd.sit.itc.business.task.impl;

/**
 * 已申报过的数据：变动类型为3，人员状态为1，申报状态取个税档案的申报状态
 * 其余未处理的数据：变动类型为0，人员状态为1，申报状态为1
 */
public class TaxDataBasicOther3UpgradeService extends AbstractUpgradeService {

    /**
     * Only matches rows whose tax file has a non-null declare status and whose declare month,
     * encoded as year*100+month, equals fyearmonth.
     */
    private static final String CHANGE_TYPE_CHANGE = "update t_itc_taxdatabasic t2 "
        + "set fchangetype = '3', fpersonstatus = '1', fdeclarestatus = (    "
        + "select fdeclarestatus from t_itc_taxfile tit where t2.ftaxfileid = tit.fid "
        + ") where (fchangetype = ' ' or fchangetype is null) "
        + "and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' and du.ftablename = 't_itc_taxdatabasic' and du.fdataid = t2.fid) "
        + "and exists (select 1 from t_itc_taxfile tft where t2.ftaxfileid = tft.fid and fdeclarestatus is not null "
        + "and year(tft.fdeclaremonth) * 100 + month(tft.fdeclaremonth) = t2.fyearmonth)";

    private static final String CHANGE_TYPE_NO_CHANGE = "update t_itc_taxdatabasic t2 "
        + "set fchangetype = '0', fpersonstatus = '1', fdeclarestatus = '1' "
        + "where (fchangetype = ' ' or fchangetype is null) "
        + "and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' and du.ftablename = 't_itc_taxdatabasic' and du.fdataid = t2.fid)";

    @Override
    // 背景 其他三项 需要改下申报状态和变动类型
    public int order() {
        return 350;
    }

    @Override
    public void doExecute() {
        // Both statements select rows with a blank or null fchangetype, so the second skips rows
        // the first stamped with '3' only if it runs after it.
        executeSqlWithoutParams(CHANGE_TYPE_CHANGE, CHANGE_TYPE_NO_CHANGE);
    }

}
