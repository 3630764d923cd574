/*
 * Defines the two trace log levels whose string values PayLogger compares against.
 */
package kd.fi.cas.business.ebservice.log.enums;

/**
 * 付款跟踪日志级别
 */
public enum PayLogLevelEnum {

    INFO("info"),
    ERROR("error");

    private final String value;

    PayLogLevelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
