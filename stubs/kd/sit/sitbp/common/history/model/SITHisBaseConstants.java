// Stand-in for the SIT base's SITHisBaseConstants: the open end dates of versions, before (OLD_BSLED) and since (NEW_BSLED) the versioned model.
package kd.sit.sitbp.common.history.model;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class SITHisBaseConstants {

    public static final Date OLD_BSLED = Date.from(LocalDate.of(9999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());

    public static final Date NEW_BSLED = Date.from(LocalDate.of(2999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());
}
