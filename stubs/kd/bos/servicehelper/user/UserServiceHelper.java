// Stand-in for the Cosmic platform's UserServiceHelper: user information read from the store's bos_user records.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class UserServiceHelper {

    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = DataStore.load("bos_user", userId);
        if (user == null) {
            return null;
        }
        Map<String, Object> info = new HashMap<>(4);
        info.put("id", userId);
        info.put("name", user.getString("name"));
        return info;
    }
}
