/*
 * Calls a kd.bos.stub.service class by reflection, one cached instance per name; cloud and app
 * only label errors, unlike the platform, which routes by them.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's service dispatch: calls the stand-in service of that name in
 * kd.bos.stub.service (one instance each), by method name and argument count.
 */
public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloud, String app, String service, String method, Object... params) {
        try {
            Object target;
            synchronized (SERVICES) {
                target = SERVICES.get(service);
                if (target == null) {
                    target = Class.forName("kd.bos.stub.service." + service).getDeclaredConstructor().newInstance();
                    SERVICES.put(service, target);
                }
            }
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == params.length) {
                    return (T) m.invoke(target, params);
                }
            }
            throw new IllegalArgumentException(cloud + "." + app + "." + service + "." + method);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
