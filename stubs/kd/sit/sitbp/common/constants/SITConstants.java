// Stand-in for the SIT base's SITConstants: the SIT database route (the same database as SITBaseConstants.DB_ROUTE_SIT).
package kd.sit.sitbp.common.constants;

import kd.bos.db.DBRoute;

public class SITConstants {

    public static final DBRoute SIT_ROUTE = new DBRoute("sit");
}
