/*
 * Audit operation for agent pay bills: validate accepts only submitted bills and, for delegated
 * ones, requires the delegating organisation to have finished cashier/fund settlement
 * initialisation. For delegated bills, process then launches the gendelegagent operation on
 * cas_agentpaybill. getSelector names the fields to load with each bill.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.fi.cas.business.errorcode.AgentPayErrorCode;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

public class AgentPayAuditImpl extends AbstractOpService {

    public List<String> getSelector() {
        List<String> selectors = new ArrayList();
        selectors.add("billstatus");
        selectors.add("payamount");
        selectors.add("creator");
        selectors.add("billtype");
        selectors.add("delegorg");
        selectors.add("bookdate_hw");
        return selectors;
    }


    public void validate(DynamicObject info) throws KDException {
        String status = info.getString("billstatus");
        // Any status other than submitted is rejected with STATUS_CANNOT_AUDIT before the
        // delegation checks run.
        if (!status.equals(BillStatusEnum.SUBMIT.getValue())) {
            throw new KDBizException(new AgentPayErrorCode().STATUS_CANNOT_AUDIT());
        } else {
            if (AgentPayBillHelper.isDelegAgent(info)) {
                // The delegating organisation's primary key is cast to Long, and isInitEnable with
                // that id tells whether its initialisation is complete.
                boolean isFinishInit = SystemStatusCtrolHelper.isInitEnable(((Long)info.getDynamicObject("delegorg").getPkValue()).longValue());
                if (!isFinishInit) {
                    // Both branches reject the bill, and the messages differ only in wording: when
                    // isInitOnlySet is true the text refers to initialisation setup rather than
                    // initialisation itself.
                    if (ExtendConfigHelper.isInitOnlySet()) {
                        throw new KDBizException(String.format(ResManager.loadKDString("委托付款组织:%s，还未进行出纳/资金结算初始化设置，不能委托！", "AgentPayAuditImpl_0", "fi-cas-business", new Object[0]), CasHelper.getLocalValue(info.getDynamicObject("delegorg"), "name")));
                    }

                    throw new KDBizException(String.format(ResManager.loadKDString("委托付款组织:%s，还未进行出纳/资金结算初始化，不能委托！", "AgentPayAuditImpl_1", "fi-cas-business", new Object[0]), CasHelper.getLocalValue(info.getDynamicObject("delegorg"), "name")));
                }
            }

        }
    }

    public void process(DynamicObject info) throws KDException {
        if (AgentPayBillHelper.isDelegAgent(info)) {
            // Runs only for delegated bills and passes this bill's id alone with default operation
            // options.
            OperateServiceHelper.execOperate("gendelegagent", "cas_agentpaybill", new Long[]{info.getLong("id")}, OperateOption.create());
        }

    }


}
