// Stand-in for the SIT base's MutexServiceHelper: the locks users hold on records for an operation, kept in memory.
package kd.sit.sitbp.business.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

public class MutexServiceHelper {

    private static final Map<String, MutexLockInfo> LOCKS = new ConcurrentHashMap<>();

    /**
     * The current user takes the lock of a record for an operation, unless another holds it (host use: a form opening the record).
     */
    public static boolean request(String entityNumber, String pk, String operationKey) {
        MutexLockInfo lock = new MutexLockInfo(RequestContext.get().getUserId(), operationKey);
        MutexLockInfo held = LOCKS.putIfAbsent(entityNumber + "/" + pk, lock);
        return held == null || held.getUserId().equals(lock.getUserId());
    }

    /**
     * Who holds the lock of the record for the operation; no data when nobody does.
     */
    public static BaseResult<MutexLockInfo> getMutexLockInfo(String entityNumber, String pk, String operationKey) {
        MutexLockInfo held = LOCKS.get(entityNumber + "/" + pk);
        return BaseResult.success(held != null && held.getOpKey().equals(operationKey) ? held : null);
    }
}
