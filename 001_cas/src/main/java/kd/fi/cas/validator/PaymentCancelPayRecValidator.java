/*
 * Blocks cancel-pay for each payment bill that already has a refund. A bill counts as refunded if
 * it links a nonzero refund bill id on its header, or if any entry row has a nonzero refund
 * amount; such a bill gets one error.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 付款单取消付款的退款校验：已由收款单退款、退票（关联了退款收款单或分录有退款金额）的付款单不能取消付款
 */
public class PaymentCancelPayRecValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            // An id of 0 means no linked refund bill, but the entry scan below can still set the
            // flag.
            boolean hasRefund = payBill.getLong("refundbillid") != 0L;
            for (DynamicObject row : payBill.getDynamicObjectCollection("entry")) {
                // compareTo ignores scale, so 0.00 counts as zero while any positive or negative
                // amount counts as a refund. The first such row ends the scan because one error
                // per bill is enough.
                if (BigDecimal.ZERO.compareTo(row.getBigDecimal("e_refundamt")) != 0) {
                    hasRefund = true;
                    break;
                }
            }
            if (hasRefund) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款单已发生退款或退票，不能取消付款。",
                        "PaymentCancelPayRecValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
