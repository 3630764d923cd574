/*
 * Requires that agent-pay bills with a virtual settlement type pay from a virtual bank account.
 * Accounts of the affected bills are collected, and those flagged isvirtual = "1" are found in one
 * query. Any affected bill whose account is not in that result gets an error. Bills without a
 * payer account or with another settlement type are not checked.
 */
package kd.fi.cas.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.BaseDataHelper;

/**
 * 代发单虚拟结算校验：结算方式为虚拟结算时，付款账户只能选择虚拟银行账户
 */
public class AgentBillVirtualValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> acctIds = new HashSet<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject agentPayBill = dataEntity.getDataEntity();
            DynamicObject payerAcctBank = agentPayBill.getDynamicObject("payeracctbank");
            // Only bills with both a payer account and virtual settlement are collected, the same
            // test applied again in the second loop.
            if (payerAcctBank != null && BaseDataHelper.isSettleTypeVirtual(agentPayBill.getDynamicObject("settletype"))) {
                acctIds.add(payerAcctBank.getLong("id"));
            }
        }
        // No virtual-settlement bills means no query and no errors.
        if (acctIds.isEmpty()) {
            return;
        }
        // The filter returns only ids that exist and are marked virtual, so a missing account
        // counts as not virtual.
        DynamicObjectCollection virtualAccts = QueryServiceHelper.query("bd_accountbanks", "id",
                new QFilter[]{new QFilter("id", "in", acctIds), new QFilter("isvirtual", "=", "1")});
        Set<Long> virtualAcctIds = new HashSet<>(virtualAccts.size());
        for (DynamicObject acct : virtualAccts) {
            virtualAcctIds.add(acct.getLong("id"));
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject agentPayBill = dataEntity.getDataEntity();
            DynamicObject payerAcctBank = agentPayBill.getDynamicObject("payeracctbank");
            // The condition repeats the collection test so that only bills whose ids were queried
            // are judged.
            if (payerAcctBank != null && BaseDataHelper.isSettleTypeVirtual(agentPayBill.getDynamicObject("settletype"))
                    && !virtualAcctIds.contains(payerAcctBank.getLong("id"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("虚拟结算方式只能选择虚拟银行账户。",
                        "AgentBillVirtualValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
