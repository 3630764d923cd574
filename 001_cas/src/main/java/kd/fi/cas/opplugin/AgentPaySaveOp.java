/*
 * Save operation plugin for agent-pay bills that supplies the save service, registers the
 * save-time validators and, after the transaction, hands each bill to write-back. Bills whose
 * source type is fr_glreim_paybill get a real-time SAVE write-back task. All others are sent
 * together to a batch write with the DELETE operation.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.validator.AgentBillVirtualValidator;
import kd.fi.cas.validator.AgentPayBillIsFreezeValidator;
import kd.fi.cas.validator.AgentPayBillWriteValidator;
import kd.fi.cas.validator.BillNoSaveValidator;
import kd.fi.cas.validator.CrossBorderPayLicenseValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.QuotationOpPayOrAgentValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.paymentbill.AgentWriteFrGlPayValidator;

public class AgentPaySaveOp extends CommonOpServicePlugIn {

    @Override
    protected IOpService registerService() {
        // Supplies the save service from the agent-pay bill factory as this plugin's IOpService.
        return AgentPayBillFactory.getSaveService();
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new BillNoSaveValidator());
        e.addValidator(new CrossBorderPayLicenseValidator());
        e.addValidator(new AgentBillVirtualValidator());
        e.getValidators().add(new OrgFinishinitValidator());
        e.getValidators().add(new QuotationOpPayOrAgentValidator());
        e.getValidators().add(new AgentPayBillIsFreezeValidator());
        e.getValidators().add(new AgentWriteFrGlPayValidator());
        e.getValidators().add(new TxLockValidator());
        // 回写校验器
        e.addValidator(new AgentPayBillWriteValidator(WriteBackOperateEnum.SAVEVALIDATE));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        List<DynamicObject> bills = new ArrayList<>(10);
        for (DynamicObject info : e.getDataEntities()) {
            String sourceBillType = info.getString("sourcebilltype");
            // Bills from fr_glreim_paybill take the real-time SAVE task and are kept out of the
            // batch below.
            if ("fr_glreim_paybill".equals(sourceBillType)) {
                WriteBackTaskHelper.addRealtimeTask(info, sourceBillType, WriteBackOperateEnum.SAVE, AgentWriteBackConsumer.class);
            }else{
                bills.add(info);
            }
        }
        // Called even when the list is empty.
        WriteBackServiceImpl.getInstance().batchWrite(bills, WriteBackOperateEnum.DELETE,AgentWriteBackConsumer.class);

    }
}
