/*
 * Allows payment only of agent-pay bills that are audited, not committed to bank-enterprise, not
 * delegated and have a positive amount. A wrong status gives one error and ends checking for that
 * bill. For audited bills, the other three checks are independent, so one bill can get several
 * messages.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.errorcode.AgentPayErrorCode;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;

/**
 * 代发单付款校验：只有已审核状态、未提交银企、非委托付款且付款金额大于零的代发单允许付款
 */
public class AgentPayValidator extends AbstractValidator {

    @Override
    public void validate() {
        AgentPayErrorCode errorCode = new AgentPayErrorCode();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject agentPayBill = dataEntity.getDataEntity();
            // A bill that is not audited gets only the status error, because the loop moves on.
            if (!BillStatusEnum.AUDIT.getValue().equals(agentPayBill.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有已审核状态的单据允许付款。",
                        "AgentPayValidator_0", "fi-cas-opplugin"));
                continue;
            }
            // This and the following two checks do not stop each other, so their errors add up.
            if (agentPayBill.getBoolean("iscommitbe")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已提交银企的单据，不能确认付款！",
                        "AgentPayValidator_1", "fi-cas-opplugin"));
            }
            // AgentPayBillHelper decides whether a bill is a delegated agent payment; such bills
            // cannot be paid here.
            if (AgentPayBillHelper.isDelegAgent(agentPayBill)) {
                this.addErrorMessage(dataEntity, errorCode.DELEG_AGENTPAY().getMessage());
            }
            // Fails for zero as well as negative payamount, since the test holds whenever the
            // amount is at most zero.
            if (BigDecimal.ZERO.compareTo(agentPayBill.getBigDecimal("payamount")) >= 0) {
                this.addErrorMessage(dataEntity, errorCode.AMOUNT_MUST_MORETHANZERO().getMessage());
            }
        }
    }
}
