/*
 * Allows a charge-back (returning the bill for editing) only for payment bills that are in
 * submitted or audited status and have a source bill type. Each failure message starts with the
 * bill number.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单退单（打回改单）校验：只有有源单、且为已提交或已审核状态的付款单允许退单
 */
public class PaymentChargeBackValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            String billStatus = payBill.getString("billstatus");
            // The status check runs first and skips the source check, so a bill gets at most one
            // error.
            if (!BillStatusEnum.SUBMIT.getValue().equals(billStatus) && !BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：只有已提交或已审核状态的单据允许退单。",
                        "PaymentChargeBackValidator_0", "fi-cas-opplugin"), payBill.getString("billno")));
                continue;
            }
            // A bill with no source bill type has nothing to be charged back to.
            if (EmptyUtil.isEmpty(payBill.getString("sourcebilltype"))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：没有源单的单据不允许退单。",
                        "PaymentChargeBackValidator_1", "fi-cas-opplugin"), payBill.getString("billno")));
            }
        }
    }
}
