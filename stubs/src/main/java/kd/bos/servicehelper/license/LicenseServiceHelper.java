package kd.bos.servicehelper.license;

import kd.bos.license.pojo.LicenseCheckResult;

/**
 * Stand-in for the Cosmic platform's LicenseServiceHelper. There is no licence server here: every feature group is
 * refused.
 */
public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(Boolean.FALSE, "no license for group " + groupNumber);
    }
}
