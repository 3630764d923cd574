package kd.bos.entity;

/**
 * Stand-in for the Cosmic platform's app metadata: an app's id is its number (or the id the settings file's "apps"
 * section gives it).
 */
public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        Object id = kd.bos.host.HostSettings.section("apps").get(appNumber);
        return new AppInfo(appNumber, id == null ? appNumber : id.toString());
    }
}
