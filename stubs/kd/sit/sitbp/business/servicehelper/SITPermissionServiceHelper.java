// Stand-in for the SIT base's SITPermissionServiceHelper: the current user has every organisation and no data rule unless the host limits them.
package kd.sit.sitbp.business.servicehelper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class SITPermissionServiceHelper {

    private static volatile List<Long> permOrgs;

    /**
     * Limits the current user to these organisations; null gives every organisation (host use).
     */
    public static void setPermOrgs(List<Long> orgIds) {
        permOrgs = orgIds;
    }

    public static HasPermOrgResult getPermOrgs(String orgViewType, String appId, String entity, String permItem) {
        return new HasPermOrgResult(permOrgs == null, permOrgs);
    }

    public static QFilter getDataRuleForBdProp(long userId, String appId, String entity, String prop, String permissionStatus) {
        return null;
    }

    public static boolean isSuperUser() {
        return false;
    }

    /**
     * The tax units the user may work on for the item; null: no restriction (the host limits none).
     */
    public static java.util.Set<Long> getTaxUnitSetByPermItem(Long userId, String appId, String entity, String permItem) {
        return null;
    }

    /**
     * The data rules of the user for the item: none (an empty list) unless the host limits them.
     */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entity, String permItem) {
        return new java.util.ArrayList<>();
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entity) {
        return new HasPermOrgResult(permOrgs == null, permOrgs);
    }
}
