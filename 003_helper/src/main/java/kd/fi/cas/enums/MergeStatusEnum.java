/*
 * Gives the codes for a claim notice that is unmerged, was created by merging, or was merged into
 * another.
 */
package kd.fi.cas.enums;

/**
 * 认领通知单合并状态
 */
public enum MergeStatusEnum {

    UNMARGE("0"),  // 未合并
    ALMARGE("1"),  // 合并生成的通知单
    MARFED("2");   // 已被合并

    private final String value;

    MergeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
