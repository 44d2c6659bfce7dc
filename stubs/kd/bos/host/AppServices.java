// Host part of the stand-in platform: the services of other apps that the code calls by name, answered from the store.
package kd.bos.host;

import java.util.Arrays;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class AppServices {

    private AppServices() {
    }

    public static Object invoke(String appId, String serviceName, String methodName, Object[] args) {
        switch (appId + "." + serviceName + "." + methodName) {
            case "iit.IitPersonService.findByIdList":
                return Query.find("iit_person", new QFilter[]{new QFilter("id", "in", args[0])}, null, -1);
            case "hrpi.IHRPIPersonSyncService.listFieldsFilterInfo":
                return Query.find((String) args[2], new QFilter[]{(QFilter) args[1]}, null, -1).toArray(new kd.bos.dataentity.entity.DynamicObject[0]);
            default:
                throw new KDBizException("no service " + serviceName + " of app " + appId + " with " + Arrays.toString(args));
        }
    }
}
