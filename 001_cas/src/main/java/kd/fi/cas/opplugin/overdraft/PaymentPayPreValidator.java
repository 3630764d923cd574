/*
 * Allows payment only for audited payment bills that are not committed to bank-enterprise. When
 * the option has a draftbillno variable, bills in the drafting status are also accepted. A status
 * failure stops further checks on that bill.
 */
package kd.fi.cas.opplugin.overdraft;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 付款单付款前校验：只有已审核（由票据发起付款时也可为出票中）且未提交银企的付款单允许付款
 */
public class PaymentPayPreValidator extends AbstractValidator {

    @Override
    public void validate() {
        PaymentErrorCode errorCode = new PaymentErrorCode();
        // The presence of draftbillno, whatever its value, marks the payment as started from the
        // draft side.
        boolean isFromCdm = getOption().containsVariable("draftbillno");
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            String billStatus = payBill.getString("billstatus");
            // The drafting status is accepted only with draftbillno; otherwise only audited bills
            // pass.
            boolean rightStatus = BillStatusEnum.AUDIT.getValue().equals(billStatus)
                    || (isFromCdm && BillStatusEnum.DRAFTING.getValue().equals(billStatus));
            if (!rightStatus) {
                this.addErrorMessage(dataEntity, errorCode.STATUS_CANNOT_PAY().getMessage());
                // A bill in the wrong status is not checked for bank-enterprise commit, so it gets
                // one error only.
                continue;
            }
            // A bill of the right status already committed to bank-enterprise still fails.
            if (payBill.getBoolean("iscommitbe")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已提交银企的付款单，不能确认付款！",
                        "PaymentPayPreValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
