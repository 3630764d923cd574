/*
 * Binds the cancel-payment operation of agent-pay bills to the factory's cancel-pay service;
 * validation and processing come from the base plugin.
 */
package kd.fi.cas.opplugin;

import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;

/**
 * 代发单取消付款：由代发单取消付款操作服务校验并逐张取消付款、取消登账
 */
public class AgentPayCancelPayOp extends CommonOpServicePlugIn {

    @Override
    protected IOpService registerService() {
        return AgentPayBillFactory.getCancelPayService();
    }
}
