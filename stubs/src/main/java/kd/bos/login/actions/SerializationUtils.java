package kd.bos.login.actions;

import java.util.List;

/**
 * Stand-in for the Cosmic platform's login-side serialization helper: the same as
 * kd.bos.dataentity.serialization.SerializationUtils.
 */
public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(obj);
    }

    public static <T> T fromJsonString(String json, Class<?> cls) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, cls);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonStringToList(json, cls);
    }
}
