// Stand-in for the SIT base's SITDbUtil: SQL on the one in-memory database, whatever the route.
package kd.sit.sitbp.common.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DBRoute;
import kd.bos.host.Database;

public class SITDbUtil {

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql) {
        return Database.query(sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        return Database.query(sql, params);
    }

    public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
        return Database.executeBatch(sql, paramsList);
    }
}
