/*
 * Runs the factory's manual-book service for receipt bills, handing it the whole batch in a single
 * call.
 */
package kd.fi.cas.opplugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.RecBillFactory;

/**
 * 收款单手动登账：已收款的收款单批量重新登记日记账
 */
public class RecBillManualBookOp extends CommonOpServicePlugIn {

    @Override
    protected IOpService registerService() {
        return RecBillFactory.getManualBookService();
    }

    /**
     * Skips super and the base per-bill loop, so process gets the complete entity array once.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        service.process(e.getDataEntities());
    }
}
