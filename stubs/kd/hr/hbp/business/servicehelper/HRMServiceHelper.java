// Stand-in for the HR base's HRMServiceHelper: calls another HR app's micro-service by name; the service is the stand-in class kd.hr.<app>.mservice.<service name without its leading I>.
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class HRMServiceHelper {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        try {
            Class<?> type = Class.forName("kd.hr." + appId + ".mservice." + serviceName.substring(1));
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(type.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new KDBizException("no method " + methodName + " in " + appId + "/" + serviceName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("no service " + appId + "/" + serviceName);
        }
    }
}
