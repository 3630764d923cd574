package kd.fi.cas.enums;

/**
 * 自动关联匹配的业务单据类型
 */
public enum MatchBizTypeEnum {

    /**
     * There is no value field, so only the constant or name() identifies it.
     */
    PAY, // 付款单
    REC  // 收款单
}
