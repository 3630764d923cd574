/*
 * Holds one facade instance, created at class initialization, and returns it on every call.
 */
package kd.fi.cas.business.ebservice.api;

import kd.fi.cas.business.ebservice.api.impl.EBServiceFacadeImpl;

/**
 * 银企服务接口工厂
 */
public class EBServiceFacadeFactory {

    private static final IEBServiceFacade BANK_SERVICE = new EBServiceFacadeImpl();

    private EBServiceFacadeFactory() {
    }

    public static IEBServiceFacade getBankService() {
        return BANK_SERVICE;
    }
}
