package kd.bos.service;

import kd.bos.host.HostSettings;

/**
 * Stand-in for the Cosmic platform's service factory: an implementation of a platform interface, bound in the
 * settings file's "services" section by the interface's simple or full name, or the stand-in's own default.
 */
public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        Object bound = HostSettings.section("services").get(serviceClass.getName());
        if (bound == null) {
            bound = HostSettings.section("services").get(serviceClass.getSimpleName());
        }
        String cls = bound != null ? bound.toString() : defaultFor(serviceClass);
        if (cls == null) {
            throw new IllegalStateException("no implementation bound for " + serviceClass.getName());
        }
        try {
            return (T) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + cls, e);
        }
    }

    private static String defaultFor(Class<?> serviceClass) {
        if ("kd.bos.coderule.api.ICodeRuleService".equals(serviceClass.getName())) {
            return "kd.bos.coderule.service.CodeRuleServiceImp";
        }
        return null;
    }
}
