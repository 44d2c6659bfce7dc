// Stand-in for the Cosmic platform's AppLogInfo: one operation log entry.
package kd.bos.log.api;

/**
 * Unlike the platform's class, this stub has no getters.
 */
public class AppLogInfo {

    private String bizAppID;

    private String bizObjID;

    private String opName;

    private String opDescription;

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }
}
