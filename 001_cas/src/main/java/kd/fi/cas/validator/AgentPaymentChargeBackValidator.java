/*
 * Checks the agent-pay bill named in a charge-back operation. It applies only when the entityname
 * variable is cas_agentpaybill and a billid is given. The bill is loaded by that id and must exist
 * with status submitted or audited. One message is built and then added to every entity in the
 * operation.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 代发单退单校验：退单单据（操作参数 entityname、billid）为代发单时，代发单须存在且为已提交或已审核状态
 */
public class AgentPaymentChargeBackValidator extends AbstractValidator {

    private static final String AGENT_PAY_BILL = "cas_agentpaybill";

    @Override
    public void validate() {
        // A missing entityname is null here and does not equal the constant, so the check is
        // skipped for any other or absent entity.
        if (!AGENT_PAY_BILL.equals(getOption().getVariableValue("entityname", null))) {
            return;
        }
        // No bill id means nothing to check.
        String billId = getOption().getVariableValue("billid", null);
        if (EmptyUtil.isEmpty(billId)) {
            return;
        }
        // Loads only id, billno and billstatus, which is enough for the checks and the message.
        DynamicObject agentPayBill = BusinessDataServiceHelper.loadSingle(billId, AGENT_PAY_BILL,
                "id,billno,billstatus");
        String message = null;
        if (agentPayBill == null) {
            message = ResManager.loadKDString("退单的代发单不存在。", "AgentPaymentChargeBackValidator_0", "fi-cas-opplugin");
        } else {
            String billStatus = agentPayBill.getString("billstatus");
            // Any status other than submitted or audited fails, and the message names the bill by
            // its number.
            if (!BillStatusEnum.SUBMIT.getValue().equals(billStatus) && !BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                message = String.format(ResManager.loadKDString("代发单%s：只有已提交或已审核状态的代发单允许退单。",
                        "AgentPaymentChargeBackValidator_1", "fi-cas-opplugin"), agentPayBill.getString("billno"));
            }
        }
        // A null message means the bill passed.
        if (message == null) {
            return;
        }
        // The checked bill comes from option variables, not from the entities, so every entity in
        // the batch gets the same error.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            this.addErrorMessage(dataEntity, message);
        }
    }
}
