// Stand-in for the Cosmic platform's ServiceFactory: the platform services are the stand-in classes themselves.
package kd.bos.service;

public class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + type.getName(), e);
        }
    }
}
