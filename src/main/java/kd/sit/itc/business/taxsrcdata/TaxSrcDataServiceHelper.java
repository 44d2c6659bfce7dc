/*
 * Looks up the distinct tax-file ids of raw tax data rows that match filters the caller supplies.
 */
package kd.sit.itc.business.taxsrcdata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 个税源数据（算薪数据）服务
 */
public class TaxSrcDataServiceHelper {

    private TaxSrcDataServiceHelper() {
    }

    /**
     * 查询符合条件的源数据所属的纳税档案 id
     */
    public static List<Long> findTaxFileIdFromSrcData(List<QFilter> qFilters) {
        List<Long> taxFileIds = new ArrayList<>(16);
        // Only the taxfile.id column is read, and try-with-resources closes the data set even when
        // reading fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(TaxSrcDataServiceHelper.class.getName(), "itc_taxrawdata",
                "taxfile.id", qFilters.toArray(new QFilter[0]), "")) {
            // distinct() drops repeated ids, so each tax file is listed once.
            for (Row row : dataSet.distinct()) {
                taxFileIds.add(row.getLong("taxfile.id"));
            }
        }
        return taxFileIds;
    }
}
