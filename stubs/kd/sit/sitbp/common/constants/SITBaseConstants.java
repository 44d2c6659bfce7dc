// Stand-in for the SIT base's SITBaseConstants: the SIT database route.
package kd.sit.sitbp.common.constants;

import kd.bos.db.DBRoute;

public class SITBaseConstants {

    public static final DBRoute DB_ROUTE_SIT = new DBRoute("sit");
}
