/*
 * Hands out receipt-bill operation services for save, receive, cancel-receive and manual booking.
 * It creates a new instance on every call, so state set by prepare stays with one operation.
 */
package kd.fi.cas.business.opservice.factory;

import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.impl.CasRecManualBookImpl;
import kd.fi.cas.business.opservice.impl.RecBillCancelRecImpl;
import kd.fi.cas.business.opservice.impl.RecBillRecImpl;
import kd.fi.cas.business.opservice.impl.RecBillSaveImpl;

/**
 * 收款单操作服务工厂
 */
public class RecBillFactory {

    public static IOpService getSaveService() {
        return new RecBillSaveImpl();
    }

    public static IOpService getRecService() {
        return new RecBillRecImpl();
    }

    public static IOpService getCancelRecService() {
        return new RecBillCancelRecImpl();
    }

    /**
     * Returns the service that books the journal again for received bills.
     */
    public static IOpService getManualBookService() {
        return new CasRecManualBookImpl();
    }
}
