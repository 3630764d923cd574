package kd.bos.servicehelper;

import kd.bos.host.Services;

/**
 * Stand-in for the Cosmic platform's service dispatcher: calls the class that the settings file binds to the service
 * name (see kd.bos.host.Services).
 */
public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        return (T) Services.invoke(cloudId, appId, serviceName, methodName, paras);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        return (T) Services.invoke(cloudId, appId, serviceName, methodName, paras);
    }
}
