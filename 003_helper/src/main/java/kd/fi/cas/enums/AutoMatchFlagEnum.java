/*
 * Match flag codes stored as the strings "0" to "3". There is no reverse lookup, so stored text is
 * compared through getValue.
 */
package kd.fi.cas.enums;

/**
 * 自动关联匹配标志
 */
public enum AutoMatchFlagEnum {

    NONE("0"),   // 未匹配
    ALL("1"),    // 完全匹配
    SOME("2"),   // 部分匹配
    ERROR("3");  // 匹配失败

    private final String value;

    AutoMatchFlagEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
