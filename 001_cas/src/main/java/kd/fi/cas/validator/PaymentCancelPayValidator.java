/*
 * Checks payment bills before payment is cancelled. All bill ids are gathered first so the
 * distributed-transaction lock lookup runs once for the batch, and then each bill is checked in
 * turn. A locked bill, or one not in paid status, gets a single error and skips the rest. The
 * remaining checks each add their own error, so one bill can collect several: submitted to the
 * bank-enterprise link, closed payer account, and red-reversal state.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;

/**
 * 付款单取消付款校验：仍在分布式事务中、非已付款状态、已提交银企、付款账户已销户、已发生红冲的付款单不能取消付款
 */
public class PaymentCancelPayValidator extends AbstractValidator {

    @Override
    public void validate() {
        PaymentErrorCode errorCode = new PaymentErrorCode();
        // Ids are kept as strings because the lock lookup takes and returns string ids, and the
        // contains test below must use the same conversion to match.
        List<String> ids = new ArrayList<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            ids.add(String.valueOf(dataEntity.getDataEntity().getLong("id")));
        }
        // One lookup for the whole batch returns the subset of ids still held by a distributed
        // transaction.
        List<String> lockedIds = TxCheckUtil.getLocked(ids);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            if (lockedIds.contains(String.valueOf(payBill.getLong("id")))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("还在分布式事务中，不能操作。",
                        "PaymentCancelPayValidator_5", "fi-cas-opplugin"));
                // A locked bill is not checked further, so it gets only this message.
                continue;
            }
            // Only bills in PAY status can have payment cancelled, and any other status stops
            // here.
            if (!BillStatusEnum.PAY.getValue().equals(payBill.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, errorCode.STATUS_CANNOT_CANCELPAY().getMessage());
                continue;
            }
            // There is no continue here, so the account and reversal checks still run and may add
            // more errors.
            if (payBill.getBoolean("iscommitbe")) {
                this.addErrorMessage(dataEntity, errorCode.COMMITBE_CANNOT_CANCELPAY().getMessage());
            }
            DynamicObject payerAcctBank = payBill.getDynamicObject("payeracctbank");
            // A bill with no payer bank account skips this check.
            if (payerAcctBank != null && "closed".equals(payerAcctBank.getString("acctstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款账户状态是已销户状态不允许操作取消付款",
                        "PaymentCancelPayValidator_4", "fi-cas-opplugin"));
            }
            String hotAccount = payBill.getString("hotaccount");
            // The reversing bill and the reversed bill are both rejected.
            if (HotAccountEnum.HOTBILL.getValue().equals(hotAccount) || HotAccountEnum.HOTEDBILL.getValue().equals(hotAccount)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款单已发生红冲业务，不允许取消付款。",
                        "PaymentCancelPayValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
