// Stand-in for the HR base's HRDBUtil: SQL on the one in-memory database, whatever the route.
package kd.hr.hbp.common.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DBRoute;
import kd.bos.host.Database;

public class HRDBUtil {

    public static int execute(DBRoute dbRoute, String sql, Object[] params) {
        return Database.execute(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        return Database.query(sql, params);
    }
}
