package kd.bos.servicehelper.license;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.license.pojo.LicenseCheckResult;

/**
 * Stand-in for the Cosmic platform's LicenseServiceHelper: every feature group is licensed except those revoked
 * in this process (revoke/grant).
 */
public class LicenseServiceHelper {

    private static final Set<String> REVOKED = ConcurrentHashMap.newKeySet();

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        if (groupNumber != null && REVOKED.contains(groupNumber)) {
            return new LicenseCheckResult(Boolean.FALSE, "no license for group " + groupNumber);
        }
        return new LicenseCheckResult(Boolean.TRUE, null);
    }

    public static void revoke(String groupNumber) {
        REVOKED.add(groupNumber);
    }

    public static void grant(String groupNumber) {
        REVOKED.remove(groupNumber);
    }
}
