/*
 * Runs the write-back validation for payment bills whose source bill type is the general-ledger
 * payment bill key, passing PaymentDisposeConsumer to the helper. The operation key chooses the
 * submit or the save check. Any KDException message is recorded as an error on that bill.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 付款单保存/提交时总账付款单（企业垫付）反写校验：源单为总账付款单的付款单，调用源单的反写校验服务
 */
public class PaymentWriteFrGlPayValidator extends AbstractValidator {

    public static final String FR_GLREIM_PAYBILL = "fr_glreim_paybill";

    @Override
    public void validate() {
        WriteBackOperateEnum operateEnum = "submit".equals(getOperateKey())
                ? WriteBackOperateEnum.SUBMITVALIDATE : WriteBackOperateEnum.SAVEVALIDATE;
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            if (!FR_GLREIM_PAYBILL.equals(payBill.getString("sourcebilltype"))) {
                continue;
            }
            try {
                // Only KDException is caught; an exception of any other type leaves this method
                // and stops validation of the remaining bills.
                WriteBackValidateHelper.writeBackValidate(payBill, operateEnum, PaymentDisposeConsumer.class);
            } catch (KDException e) {
                this.addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }
}
