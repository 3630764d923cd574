/*
 * Runs the source-bill write-back check for currency exchange bills that came from a source bill.
 * The operation given to the constructor picks which check runs, and WriteBackConfigInvoker is
 * always passed as the consumer. A KDException from the helper is logged and becomes an error on
 * that bill. Bills without a source bill type pass unchecked.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.writeback.WriteBackConfigInvoker;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 外币兑换单反写校验：有源单的外币兑换单，按操作调用源单的反写校验服务，校验不通过的单据不允许操作
 */
public class ExchangeBillWriteBackValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(ExchangeBillWriteBackValidator.class);

    private WriteBackOperateEnum operateEnum;

    public ExchangeBillWriteBackValidator(WriteBackOperateEnum operateEnum) {
        this.operateEnum = operateEnum;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject exchangeBill = dataEntity.getDataEntity();
            if (EmptyUtil.isEmpty(exchangeBill.getString("sourcebilltype"))) {
                continue;
            }
            try {
                // Only KDException is caught, so any other failure leaves validate and ends the
                // loop.
                WriteBackValidateHelper.writeBackValidate(exchangeBill, operateEnum, WriteBackConfigInvoker.class);
            } catch (KDException e) {
                logger.info(String.format("外币兑换单%s反写校验不通过：%s", exchangeBill.getString("billno"), e.getMessage()));
                this.addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }
}
