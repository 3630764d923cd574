package kd.fi.cas.enums;

/**
 * 排款单释放金额的操作类型
 */
public enum PayScheOpType {

    /**
     * There is no stored code; identify an operation by the constant or name().
     */
    PAY,    // 付款
    BACK,   // 退单
    DELETE  // 删除
}
