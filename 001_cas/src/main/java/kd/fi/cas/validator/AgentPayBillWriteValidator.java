/*
 * Applies the payment-bill write-back check to agent-pay bills, using AgentWriteBackConsumer for
 * every operation and its own bill name.
 */
package kd.fi.cas.validator;

import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 代发单反写校验：有源单的代发单，按操作调用源单的反写校验服务，校验不通过的单据不允许操作
 */
public class AgentPayBillWriteValidator extends PayBillWriteValidator {

    public AgentPayBillWriteValidator(WriteBackOperateEnum operateEnum) {
        super(operateEnum);
    }

    @Override
    protected Class<? extends WriteBackTaskConsumer> getConsumer(WriteBackOperateEnum operateEnum) {
        // The operation argument is ignored; all operations use the same consumer.
        return AgentWriteBackConsumer.class;
    }

    @Override
    protected String getBillName() {
        // Returns the bill name string used by the parent class.
        return "代发单";
    }
}
