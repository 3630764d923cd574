/*
 * Supplies a new payment-bill delete service on each call, so no state is shared.
 */
package kd.fi.cas.business.opservice.factory;

import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.impl.PaymentDeleteImpl;

/**
 * 付款单操作服务工厂
 */
public class PaymentBillFactory {

    public static IOpService getDeleteService() {
        return new PaymentDeleteImpl();
    }
}
