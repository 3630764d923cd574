/*
 * Maps a service to a class name via the services settings, trying cloud.app.service, then
 * app.service, then the bare name; an entry is text or an object's class field. Each invoke makes
 * a fresh instance with the no-argument constructor. It runs a public method of that name and
 * argument count, preferring one whose parameter types accept the non-null arguments, and the
 * method's unchecked exceptions pass through unwrapped.
 */
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.alibaba.fastjson.JSONObject;

/**
 * Part of the host stand-in: the services that the settings file binds by name ("services": name -> class name;
 * "cloud.app.name" or "app.name" bind one app's service where names clash). A bound class is created for each call
 * and its method is found by name and argument count.
 */
public final class Services {

    private Services() {
    }

    /** The class bound to a service, or null. */
    public static String boundClass(String cloud, String app, String service) {
        JSONObject services = HostSettings.section("services");
        for (String key : new String[] {cloud + "." + app + "." + service, app + "." + service, service}) {
            Object v = services.get(key);
            if (v instanceof JSONObject) {
                v = ((JSONObject) v).getString("class");
            }
            if (v != null) {
                return v.toString();
            }
        }
        return null;
    }

    public static Object create(String cloud, String app, String service) {
        String cls = boundClass(cloud, app, service);
        if (cls == null) {
            throw new IllegalStateException("service " + cloud + "/" + app + "/" + service
                    + " is not bound in the settings file");
        }
        try {
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + cls, e);
        }
    }

    public static Object invoke(String cloud, String app, String service, String method, Object[] args) {
        return call(create(cloud, app, service), method, args);
    }

    /** Calls a public method by name and argument count (and argument types where several fit). */
    public static Object call(Object target, String method, Object[] args) {
        Object[] a = args == null ? new Object[0] : args;
        Method found = null;
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != a.length) {
                continue;
            }
            if (found == null || fits(m, a)) {
                found = m;
                if (fits(m, a)) {
                    break;
                }
            }
        }
        if (found == null) {
            throw new IllegalStateException(target.getClass().getName() + " has no method " + method + " with "
                    + a.length + " arguments");
        }
        try {
            return found.invoke(target, a);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean fits(Method m, Object[] args) {
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        if (c == double.class) {
            return Double.class;
        }
        return Object.class;
    }
}
