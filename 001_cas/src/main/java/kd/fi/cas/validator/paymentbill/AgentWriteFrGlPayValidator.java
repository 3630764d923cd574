/*
 * Runs the write-back validation for records whose source bill type is the general-ledger payment
 * bill key, passing AgentWriteBackConsumer to the helper. Any KDException becomes an error message
 * on that record. Records with any other source type are skipped without a check.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 代发单保存/提交时总账付款单（企业垫付）反写校验：源单为总账付款单的代发单，调用源单的反写校验服务
 */
public class AgentWriteFrGlPayValidator extends AbstractValidator {

    private static final String FR_GLREIM_PAYBILL = "fr_glreim_paybill";

    @Override
    public void validate() {
        // Only the exact key "submit" selects the submit check; any other operation key, save
        // included, falls back to the save check.
        WriteBackOperateEnum operateEnum = "submit".equals(getOperateKey())
                ? WriteBackOperateEnum.SUBMITVALIDATE : WriteBackOperateEnum.SAVEVALIDATE;
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject agentPayBill = dataEntity.getDataEntity();
            if (!FR_GLREIM_PAYBILL.equals(agentPayBill.getString("sourcebilltype"))) {
                continue;
            }
            try {
                WriteBackValidateHelper.writeBackValidate(agentPayBill, operateEnum, AgentWriteBackConsumer.class);
            } catch (KDException e) {
                this.addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }
}
