// Stand-in for the Cosmic platform's AppInfo: an app's id and number.
package kd.bos.entity;

public class AppInfo {

    private final String id;

    public AppInfo(String id, String number) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
