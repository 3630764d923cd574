/*
 * Runs the source-bill write-back check for payment bills that came from a source bill, with the
 * operation fixed at construction. getConsumer chooses the consumer class passed to the helper,
 * and getBillName labels the log line. Both are protected, so a subclass can reuse validate for
 * another bill type. A KDException from the helper is logged and becomes an error on that bill.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.PaymentSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单反写校验：有源单的付款单，按操作调用源单的反写校验服务，校验不通过的单据不允许操作
 */
public class PayBillWriteValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(PayBillWriteValidator.class);

    private static final String FR_GLREIM_PAYBILL = "fr_glreim_paybill";

    private WriteBackOperateEnum operateEnum;

    public PayBillWriteValidator(WriteBackOperateEnum operateEnum) {
        this.operateEnum = operateEnum;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            String sourceBillType = payBill.getString("sourcebilltype");
            if (EmptyUtil.isEmpty(sourceBillType)) {
                continue;
            }
            // 总账付款单的保存、提交反写校验由总账付款单反写校验器处理
            if (FR_GLREIM_PAYBILL.equals(sourceBillType) && (WriteBackOperateEnum.SAVEVALIDATE == operateEnum
                    || WriteBackOperateEnum.SUBMITVALIDATE == operateEnum)) {
                continue;
            }
            try {
                // Exceptions other than KDException are not caught and leave validate.
                WriteBackValidateHelper.writeBackValidate(payBill, operateEnum, getConsumer(operateEnum));
            } catch (KDException e) {
                logger.info(String.format("%s%s反写校验不通过：%s", getBillName(), payBill.getString("billno"), e.getMessage()));
                this.addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }

    /**
     * 按操作取源单反写校验服务的消费者
     */
    protected Class<? extends WriteBackTaskConsumer> getConsumer(WriteBackOperateEnum operateEnum) {
        // Save and submit checks get the save-or-submit consumer. Every other operation value
        // falls through to the dispose consumer.
        if (WriteBackOperateEnum.SAVEVALIDATE == operateEnum || WriteBackOperateEnum.SUBMITVALIDATE == operateEnum) {
            return PaymentSaveOrSubmitWriteBackConsumer.class;
        }
        return PaymentDisposeConsumer.class;
    }

    /**
     * Used only in the log message, not in the error shown on the bill.
     */
    protected String getBillName() {
        return "付款单";
    }
}
