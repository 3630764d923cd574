package kd.bos.dataentity.resource;

/**
 * Stand-in for the Cosmic platform's resource manager: one language, the default text of each resource.
 */
public class ResManager {

    public static String loadKDString(String defaultText, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return defaultText;
        }
        return String.format(defaultText, args);
    }
}
