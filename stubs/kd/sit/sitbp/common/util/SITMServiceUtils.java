// Stand-in for the SIT base's SITMServiceUtils: calls a service by app and name; the app's BizServices are found through ServiceLoader by name().
package kd.sit.sitbp.common.util;

import java.lang.reflect.Method;
import java.util.ServiceLoader;

import kd.bos.exception.KDBizException;
import kd.bos.host.AppServices;
import kd.bos.host.Values;
import kd.sit.sitbp.common.api.BizService;

public class SITMServiceUtils {

    public static Object invokeSITService(String appId, String serviceName, String methodName, Object... args) {
        for (BizService service : ServiceLoader.load(BizService.class)) {
            if (service.name().equals(serviceName)) {
                return invoke(service, methodName, args);
            }
        }
        return AppServices.invoke(appId, serviceName, methodName, args);
    }

    private static Object invoke(Object service, String methodName, Object[] args) {
        int count = args == null ? 0 : args.length;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                Object[] actual = new Object[count];
                Class<?>[] types = method.getParameterTypes();
                for (int i = 0; i < count; i++) {
                    actual[i] = types[i] == long.class || types[i] == Long.class ? (Object) Values.toLong(args[i])
                            : types[i] == int.class || types[i] == Integer.class ? (Object) (int) Values.toLong(args[i])
                            : types[i] == boolean.class || types[i] == Boolean.class ? (Object) Values.toBool(args[i]) : args[i];
                }
                try {
                    return method.invoke(service, actual);
                } catch (ReflectiveOperationException e) {
                    throw new KDBizException(e, null);
                }
            }
        }
        throw new KDBizException("no method " + methodName + " with " + count + " arguments");
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... args) {
        return AppServices.invoke(appId, serviceName, methodName, args);
    }
}
