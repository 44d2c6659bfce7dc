// Stand-in for the Cosmic platform's QueryServiceHelper: flat rows keyed by the select strings, read from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Query.dataSet(entityName, selectFields, filters, orderBy, -1);
    }
}
