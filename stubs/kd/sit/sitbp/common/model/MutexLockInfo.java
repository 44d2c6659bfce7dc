// Stand-in for the SIT base's MutexLockInfo: who holds a lock on a record, for which operation.
package kd.sit.sitbp.common.model;

public class MutexLockInfo {

    private final String userId;

    private final String opKey;

    public MutexLockInfo(String userId, String opKey) {
        this.userId = userId;
        this.opKey = opKey;
    }

    public String getUserId() {
        return userId;
    }

    public String getOpKey() {
        return opKey;
    }
}
