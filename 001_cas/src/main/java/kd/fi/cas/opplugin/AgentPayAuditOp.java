/*
 * Binds the agent-pay audit operation to the audit service from AgentPayBillFactory; the inherited
 * base plugin runs that service's checks and processing.
 */
package kd.fi.cas.opplugin;

import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;

/**
 * 代发单审核：由代发单审核操作服务校验，委托代发的单据生成委托代发单
 */
public class AgentPayAuditOp extends CommonOpServicePlugIn {

    @Override
    protected IOpService registerService() {
        return AgentPayBillFactory.getAuditService();
    }
}
