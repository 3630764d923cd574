/*
 * Runs the factory's manual-book service for agent-pay bills, passing the whole batch to it in a
 * single call.
 */
package kd.fi.cas.opplugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;

/**
 * 代发单手动登账：已付款的代发单批量重新登记日记账
 */
public class AgentPayManualBookOp extends CommonOpServicePlugIn {

    @Override
    protected IOpService registerService() {
        return AgentPayBillFactory.getManualBookService();
    }

    /**
     * Replaces the base per-bill loop without calling super, so process receives the full entity
     * array once rather than each bill separately.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        service.process(e.getDataEntities());
    }
}
