package kd.bos.login.utils;

/**
 * Stand-in for the Cosmic platform's JSON helper: JSON text of an object.
 */
public class JSONUtils {

    public static String toString(Object obj) throws java.io.IOException {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(obj);
    }
}
