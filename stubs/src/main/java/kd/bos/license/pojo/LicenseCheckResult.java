package kd.bos.license.pojo;

/**
 * Stand-in for the Cosmic platform's LicenseCheckResult: whether a feature group is licensed, and the reason if not.
 */
public class LicenseCheckResult {

    private final Boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
