/*
 * Binds the cancel-receipt operation of receipt bills to the cancel-rec service from
 * RecBillFactory; the base plugin validates and processes each bill.
 */
package kd.fi.cas.opplugin;

import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.RecBillFactory;

/**
 * 收款单取消收款（操作服务方式）：由收款单操作服务校验并逐张取消收款
 */
public class RecBillCancelRecServiceOp extends CommonOpServicePlugIn {

    @Override
    protected IOpService registerService() {
        return RecBillFactory.getCancelRecService();
    }
}
