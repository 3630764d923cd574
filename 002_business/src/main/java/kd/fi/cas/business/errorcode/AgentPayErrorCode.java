/*
 * Builds the error codes for agent payment bills. These cover status rules for submit, audit,
 * cancel payment and bank-enterprise submission, delegation and refund blocks, amount, exchange
 * rate and settlement checks, required entry fields, and the period limit on business date. Each
 * method returns a new ErrorCode whose code string equals the method name and whose message is
 * looked up by a resource key in the fi-cas-business group. Several messages keep format
 * placeholders that the caller must fill.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Extending BillErrorCode makes BILL_CANNOT_NULL available on the same instance.
 */
public class AgentPayErrorCode extends BillErrorCode {

    /**
     * The code text matches ReceivErrorCode's STATUS_CANNOT_SUBMIT, but the message comes from a
     * different resource key, so the two can be translated separately.
     */
    public ErrorCode STATUS_CANNOT_SUBMIT() {
        return ErrorCodeUtils.create("STATUS_CANNOT_SUBMIT",
                ResManager.loadKDString("只有暂存状态的单据允许提交。", "AgentPayErrorCode_0", "fi-cas-business"));
    }

    public ErrorCode STATUS_CANNOT_AUDIT() {
        return ErrorCodeUtils.create("STATUS_CANNOT_AUDIT",
                ResManager.loadKDString("只有已提交状态的单据允许审核。", "AgentPayErrorCode_1", "fi-cas-business"));
    }

    public ErrorCode STATUS_CANNOT_CANCELPAY() {
        return ErrorCodeUtils.create("STATUS_CANNOT_CANCELPAY",
                ResManager.loadKDString("只有已付款状态的单据允许取消付款。", "AgentPayErrorCode_2", "fi-cas-business"));
    }

    public ErrorCode HASCOMMITBE_CANNOT_CANCELPAY() {
        return ErrorCodeUtils.create("HASCOMMITBE_CANNOT_CANCELPAY",
                ResManager.loadKDString("已提交银企的单据，不能取消付款！", "AgentPayErrorCode_3", "fi-cas-business"));
    }

    public ErrorCode DELEG_AGENTCANCELPAY() {
        return ErrorCodeUtils.create("DELEG_AGENTCANCELPAY",
                ResManager.loadKDString("已委托其他组织付款，由受理方取消付款！", "AgentPayErrorCode_4", "fi-cas-business"));
    }

    /**
     * The message has four positional placeholders, %1$s to %4$s, and is returned unformatted, so
     * the caller must supply all four, for example with String.format.
     */
    public ErrorCode DELEG_AGENTTAGCANCELPAY() {
        return ErrorCodeUtils.create("DELEG_AGENTTAGCANCELPAY",
                ResManager.loadKDString(
                        "%1$s代发单生成了%2$s的%3$s其他应收单，目前不是暂存状态，不能删除，请先反向操作%4$s其他应收单,再取消付款",
                        "AgentPayErrorCode_5", "fi-cas-business"));
    }

    public ErrorCode REFUND_AGENTCANCELPAY() {
        return ErrorCodeUtils.create("REFUND_AGENTCANCELPAY",
                ResManager.loadKDString("代发单存在已退款或退票的分录，不能取消付款！", "AgentPayErrorCode_6", "fi-cas-business"));
    }

    public ErrorCode STATUS_CANNOT_COMMITBE() {
        return ErrorCodeUtils.create("STATUS_CANNOT_COMMITBE",
                ResManager.loadKDString("只有已审核状态的单据允许提交银企！", "AgentPayErrorCode_7", "fi-cas-business"));
    }

    public ErrorCode DELEG_AGENTPAY() {
        return ErrorCodeUtils.create("DELEG_AGENTPAY",
                ResManager.loadKDString("已委托其他组织付款，由受理方完成付款！", "AgentPayErrorCode_8", "fi-cas-business"));
    }

    /**
     * Only builds the error text; no amount is checked in this method.
     */
    public ErrorCode AMOUNT_MUST_MORETHANZERO() {
        return ErrorCodeUtils.create("AMOUNT_MUST_MORETHANZERO",
                ResManager.loadKDString("付款金额必须大于零！", "AgentPayErrorCode_9", "fi-cas-business"));
    }

    public ErrorCode EMPTYSETTLETYEP_CANNOT_COMMITBE() {
        return ErrorCodeUtils.create("EMPTYSETTLETYEP_CANNOT_COMMITBE",
                ResManager.loadKDString("结算方式为空，不能提交银企！", "AgentPayErrorCode_10", "fi-cas-business"));
    }

    public ErrorCode SETTLETYEP_MUSTSUPPORT_PAYTHROUGHBE() {
        return ErrorCodeUtils.create("SETTLETYEP_MUSTSUPPORT_PAYTHROUGHBE",
                ResManager.loadKDString("本单选择的支付渠道不支持提交银企付款。", "AgentPayErrorCode_11", "fi-cas-business"));
    }

    public ErrorCode EXCHANGERATE_MUST_MORETHRANZERO() {
        return ErrorCodeUtils.create("EXCHANGERATE_MUST_MORETHRANZERO",
                ResManager.loadKDString("汇率不能为0或负数。", "AgentPayErrorCode_12", "fi-cas-business"));
    }

    /**
     * Returned with the raw %s placeholder for the entry row; formatting with 3 names row 3. The
     * three methods that follow work the same way.
     */
    public ErrorCode EMPTYBANKNUM_CANNOT_COMMITBE() {
        return ErrorCodeUtils.create("EMPTYBANKNUM_CANNOT_COMMITBE",
                ResManager.loadKDString("分录第%s行-收款银行联行号为空，不能提交银企！", "AgentPayErrorCode_13", "fi-cas-business"));
    }

    public ErrorCode EMPTYPROVINCE_CANNOT_COMMITBE() {
        return ErrorCodeUtils.create("EMPTYPROVINCE_CANNOT_COMMITBE",
                ResManager.loadKDString("分录第%s行-收款方省份为空，不能提交银企！", "AgentPayErrorCode_14", "fi-cas-business"));
    }

    public ErrorCode EMPTYCITY_CANNOT_COMMITBE() {
        return ErrorCodeUtils.create("EMPTYCITY_CANNOT_COMMITBE",
                ResManager.loadKDString("分录第%s行-收款方市/县为空，不能提交银企！", "AgentPayErrorCode_15", "fi-cas-business"));
    }

    public ErrorCode EMPTYREMARK_CANNOT_COMMITBE() {
        return ErrorCodeUtils.create("EMPTYREMARK_CANNOT_COMMITBE",
                ResManager.loadKDString("分录第%s行-摘要为空，不能提交银企！", "AgentPayErrorCode_16", "fi-cas-business"));
    }

    /**
     * Resource keys run from AgentPayErrorCode_0 to AgentPayErrorCode_17 in method order; reusing
     * a key would show another method's text.
     */
    public ErrorCode BIZDATE_BEFORE_CURRENTPERIOD() {
        return ErrorCodeUtils.create("BIZDATE_BEFORE_CURRENTPERIOD",
                ResManager.loadKDString("不允许录入当前期间之前的代发单！", "AgentPayErrorCode_17", "fi-cas-business"));
    }
}
