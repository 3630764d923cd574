/*
 * Submit operation plugin for agent-pay bills that prepares payment and matching amounts before
 * the bill is committed. Inside the transaction each bill first goes through the save service.
 * Single-currency bills then get their payment-side fields copied from the booking fields, fee
 * account and currency are defaulted or cleared, and unmatched amounts are computed for the header
 * and each entry row. After the transaction, write-back is split by source bill type in the same
 * way as on save.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;
import kd.fi.cas.business.opservice.helper.AgentPayServiceHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.opplugin.overdraft.AgentPayBillOverDraftValidator;
import kd.fi.cas.validator.AgentBillVirtualValidator;
import kd.fi.cas.validator.AgentCrossSubmitValidator;
import kd.fi.cas.validator.AgentPayBillSaveOrSubmitValidator;
import kd.fi.cas.validator.AgentPayBillSubmitValidator;
import kd.fi.cas.validator.AgentPayBillWriteValidator;
import kd.fi.cas.validator.AgentPayDiffEmptyValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.PaymentDynamicValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.paymentbill.AgentWriteFrGlPayValidator;

public class AgentPaySubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("payee");
        lst.add("payeracctbank");
        lst.add("settletype");
        lst.add("delegorg");
        lst.add("sourcebilltype");
        // 支付渠道
        lst.add("paymentchannel");
        // Loads every property of the entry collection, since the row amounts are read and written
        // in the transaction step.
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_agentpaybill", "entry"));
        // 查询字段追加
        lst.addAll(AgentPayServiceHelper.getSelector());

    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] agentPayBillDts = e.getDataEntities();
        for (DynamicObject info : agentPayBillDts) {
            IOpService saveService = AgentPayBillFactory.getSaveService();
            // The save service runs first, so the derived fields below are computed from the bill
            // as that processing leaves it.
            saveService.process(info);
            // 非多币种
            if (!info.getBoolean("isdiffcur"))
            {
                // 汇总
                DynamicObjectHelper.setValueId(info, "dpcurrency", info.get("currency"));
                info.set("dpexchangerate", info.get("exchangerate"));
                info.set("dpamt", info.get("payamount"));
                info.set("dplocalamt", info.get("localamt"));
                info.set("lossamt", BigDecimal.ZERO);
            }

            // Unless the fee is paid by the payee (REC), the fee account and fee currency are
            // passed to the helpers with the payer account and the bill currency.
            if (!FeePayerEnum.REC.getValue().equals(info.getString("feepayer"))) {
                DynamicObjectHelper.setValueIfAbsent(info, "feeactbank", info.get("payeracctbank"));
                DynamicObjectHelper.setValueIdIfAbsent(info, "feecurrency", info.get("currency"));
            }

            // Runs after the default above, so a cash settlement type always ends with no fee
            // account.
            if (BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                info.set("feeactbank", null);
            }
            // 状态，是否多币种，付款金额，手续费，已匹配金额
            String billStatus = info.getString("billstatus");
            boolean isDiffCur = info.getBoolean("isdiffcur");

            // For single-currency bills dpamt was just set to payamount, so this is the paid
            // amount in either case.
            BigDecimal payAmount = info.getBigDecimal("dpamt");
            BigDecimal fee = info.getBigDecimal("fee");
            BigDecimal matchAmount = info.getBigDecimal("matchamount");
            // In status D a cross-currency bill leaves dpamt + fee - matchamount unmatched, e.g.
            // 1000 + 5 - 200 = 805, while a single-currency bill uses actpayamount - matchamount;
            // any other status uses dpamt - matchamount.
            if ("D".equalsIgnoreCase(billStatus)) {
                if (isDiffCur) {
                    info.set("unmatchamount", payAmount.add(fee).subtract(matchAmount));
                } else {
                    BigDecimal actPayAmount = info.getBigDecimal("actpayamount");
                    info.set("unmatchamount", actPayAmount.subtract(matchAmount));
                }
            } else {
                info.set("unmatchamount", payAmount.subtract(matchAmount));
            }
            // 分录的未匹配金额
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                BigDecimal amount = row.getBigDecimal("e_amount");

                // Rows with a zero amount keep their existing entryunmatchamount; e_amount must
                // not be null here or compareTo throws.
                if (BigDecimal.ZERO.compareTo(amount) != 0) {
                    row.set("entryunmatchamount", amount);
                }
            }


        }
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AgentPayDiffEmptyValidator());
        e.addValidator(new AgentPayBillOverDraftValidator());
        e.addValidator(new PaymentDynamicValidator());
        // 跨境校验器
        e.addValidator(new AgentCrossSubmitValidator());
        e.addValidator(new AgentPayBillSubmitValidator());
        e.addValidator(new AgentBillVirtualValidator());
        e.getValidators().add(new OrgFinishinitValidator());
        e.getValidators().add(new AgentWriteFrGlPayValidator());
        e.getValidators().add(new TxLockValidator());
        e.addValidator(new AgentPayBillSaveOrSubmitValidator());
        // 回写校验器
        e.addValidator(new AgentPayBillWriteValidator(WriteBackOperateEnum.SUBMITVALIDATE));
    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        List<DynamicObject> bills = new ArrayList<>(10);
        for (DynamicObject info : e.getDataEntities()) {
            String sourceBillType = info.getString("sourcebilltype");
            // Same split as on save, and the real-time task is queued with the SAVE operation here
            // as well.
            if ("fr_glreim_paybill".equals(sourceBillType)) {
                WriteBackTaskHelper.addRealtimeTask(info, sourceBillType, WriteBackOperateEnum.SAVE, AgentWriteBackConsumer.class);
            }else{
                bills.add(info);
            }
        }
        // Bills not from fr_glreim_paybill go to one batch write with DELETE, which is called even
        // when the list is empty.
        WriteBackServiceImpl.getInstance().batchWrite(bills, WriteBackOperateEnum.DELETE,AgentWriteBackConsumer.class);

    }
}
