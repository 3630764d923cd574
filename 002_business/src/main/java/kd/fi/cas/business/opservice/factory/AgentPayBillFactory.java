/*
 * Hands out agent-pay bill operation services by operation: save, before-submit, audit, cancel-pay
 * and manual booking. Each call builds a new instance, so state that prepare stores in one service
 * is not shared with another operation.
 */
package kd.fi.cas.business.opservice.factory;

import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.impl.AgentPayAuditImpl;
import kd.fi.cas.business.opservice.impl.AgentPayBeforeSubmitImpl;
import kd.fi.cas.business.opservice.impl.AgentPayCancelPayImpl;
import kd.fi.cas.business.opservice.impl.AgentPaySaveImpl;
import kd.fi.cas.business.opservice.impl.CasAgentManualBookImpl;

/**
 * 代发单操作服务工厂
 */
public class AgentPayBillFactory {

    /**
     * The save service loads the full payment and booking field list, not the shorter
     * save-required list.
     */
    public static IOpService getSaveService() {
        return new AgentPaySaveImpl();
    }

    public static IOpService getBeforeSubmitService() {
        return new AgentPayBeforeSubmitImpl();
    }

    public static IOpService getAuditService() {
        return new AgentPayAuditImpl();
    }

    public static IOpService getCancelPayService() {
        return new AgentPayCancelPayImpl();
    }

    public static IOpService getManualBookService() {
        return new CasAgentManualBookImpl();
    }
}
