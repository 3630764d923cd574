/*
 * Binds the pre-submit operation of agent-pay bills to the factory's before-submit service; the
 * base plugin handles field loading, validation and processing.
 */
package kd.fi.cas.opplugin;

import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;

/**
 * 代发单提交前校验：由代发单提交前操作服务校验单据状态、必录字段、账户币别和金额
 */
public class AgentPayBeforeSubmitOp extends CommonOpServicePlugIn {

    @Override
    protected IOpService registerService() {
        return AgentPayBillFactory.getBeforeSubmitService();
    }
}
