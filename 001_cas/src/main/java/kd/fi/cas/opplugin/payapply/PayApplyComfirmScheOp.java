/*
 * Adds PayApplyComfirmScheValidator to the confirm-scheduling operation of payment-apply bills.
 */
package kd.fi.cas.opplugin.payapply;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.cas.validator.payapply.PayApplyComfirmScheValidator;

/**
 * 付款申请单确认排款操作
 */
public class PayApplyComfirmScheOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registered after the inherited validators, so it applies to every bill in the operation.
        e.addValidator(new PayApplyComfirmScheValidator());
    }
}
