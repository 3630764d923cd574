/*
 * Cancels the payment of a paid agent pay bill and returns the bill to audited. validate rejects
 * bills that are not paid, whose channel is "bei", or that were already submitted to the
 * bank-enterprise link. It also rejects bills flagged by AgentPayBillHelper.isDelegAgent, bills
 * whose delegated receivable is in a status other than "A", and bills with refund rows, and it
 * runs the journal and write-back checks. process resets the bill; for a delegating bill it also
 * deletes the pushed receivable and cancels payment on its source agent pay bills. Each reset
 * saves the bill, queues a write-back for BOTP-sourced bills and cancels the journal booking.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.errorcode.AgentPayErrorCode;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 代付提单取消付款
 */
public class AgentPayCancelPayImpl extends AbstractOpService {
    /**
     * validate uses this adapter to check that the booking can be undone, and canclePay uses it to
     * undo the booking.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
    /**
     * Includes the payer account status that canclePay reads before resetting the bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectors = new ArrayList<String>();
        selectors.add("billstatus");
        selectors.add("iscommitbe");
        selectors.add("actpayamount");
        selectors.add("actcount");
        selectors.add("cashier");
        selectors.add("billtype");
        selectors.add("source");
        selectors.add("e_issuccess");
        selectors.add("sourcebilltype");
        selectors.add("delegorg");
        selectors.add("e_isrefund");
        selectors.add("fee");
        selectors.add("paymentchannel");
        selectors.add("payeracctbank");
        selectors.add("acctstatus");

        return selectors;
    }

    /**
     * 1、单据状态校验
     * 2、银企互联及提交银企互联校验
     * 3、委托代付接收方不允许操作
     * 4、委托收款单状态校验
     * 5、分录冲销数据校验
     * 6、账务同步状态校验
     * 7、回写校验
     */
    @Override
    public void validate(DynamicObject agentPayBill) throws KDException {
        // 1、单据状态校验
        String status = agentPayBill.getString("billstatus");
        // Only a paid bill may have its payment cancelled.
        if (!BillStatusEnum.PAY.getValue().equals(status)) {
            throw new KDBizException(new AgentPayErrorCode().STATUS_CANNOT_CANCELPAY());
        }
        //2、银企互联不允许直接操作取消付款操作
        String paymentchannel = agentPayBill.getString("paymentchannel");
        if(BillStatusEnum.PAY.getValue().equals(status)){
            // A paid bill whose channel is the literal "bei" is rejected here.
            if("bei".equals(paymentchannel)){
                throw new KDBizException(ResManager.loadKDString("已付款且支付渠道为银企互联不允许取消付款",
                        "AgentPayErrorCode_36", "fi-cas-business", new Object[0]));
            }
        }
        // 2、提交状态校验
        boolean isCommitBE = agentPayBill.getBoolean("iscommitbe");
        // A bill already submitted to the bank-enterprise link cannot be cancelled, even if its
        // channel is not "bei".
        if (isCommitBE) {
            throw new KDBizException(new AgentPayErrorCode().HASCOMMITBE_CANNOT_CANCELPAY());
        }
        // 3、代付单接收方不能取消付款
        if (AgentPayBillHelper.isDelegAgent(agentPayBill)) {
            throw new KDBizException(new AgentPayErrorCode().DELEG_AGENTCANCELPAY());
        }

        // 5、不允许上游委托收款单已确认状态下取消付款
        if (AgentPayBillHelper.isDelegPush(agentPayBill)) {
            // Looks up the receivable pushed from this bill; when none is found, this check
            // passes.
            DynamicObject otherarbill = getPushBill(agentPayBill) ;
            if(null != otherarbill){
                if(!"A".equals(otherarbill.getString("billstatus"))){
                    // The message receives this bill's number, the receivable's receiving
                    // organisation name and the receivable's bill number twice.
                    throw new KDBizException(new AgentPayErrorCode().DELEG_AGENTTAGCANCELPAY(),
                            agentPayBill.getString("billno"), otherarbill.getString("recorg.name"),
                            otherarbill.getString("billno"), otherarbill.getString("billno"));
                }
            }
        }

        // 6、不允许操作付款单的分录中包含冲销数据的付款单
        DynamicObjectCollection entry = agentPayBill.getDynamicObjectCollection("entry");
        // A single refund row blocks the whole bill.
        if (entry.stream().anyMatch(d -> d.getBoolean("e_isrefund"))) {
            throw new KDBizException(new AgentPayErrorCode().REFUND_AGENTCANCELPAY());
        }
        // 7、检查账务同步状态
        journalServiceAdapter.validateCancelBook(agentPayBill);
        //回写校验
       WriteBackValidateHelper
                .writeBackValidate(agentPayBill, WriteBackOperateEnum.CANCELPAYVALIDATE, AgentWriteBackConsumer.class);
    }

    /**
     * canclePay runs on this bill first. The receivable is then deleted through the "delete"
     * operation with app set to "cas". Each source agent pay bill found through BOTP links is
     * loaded and reset by canclePay directly, without passing through validate.
     */
    @Override
    public void process(DynamicObject agentPayBill) throws KDException {
        //代付流程：取消付款
        canclePay(agentPayBill);
        //同时删除委托生成的应收单
        if(AgentPayBillHelper.isDelegPush(agentPayBill)){
            DynamicObject otherarbill = getPushBill(agentPayBill);
            if(null != otherarbill){
                OperateOption delOp = OperateOption.create();
                delOp.setVariableValue("app", "cas");
                OperateServiceHelper.execOperate("delete", "ar_finarbill",
                        new Long[] { otherarbill.getLong("id") }, delOp);
            }

            //源代付单一并取消付款
            Set<Long> setLongs = CasBotpHelper.getSrcBillByDestBill((Long) agentPayBill.get("id"), "cas_agentpaybill", "cas_agentpaybill");
            for (Long id : setLongs) {
                DynamicObject object = BusinessDataServiceHelper.loadSingle(id, agentPayBill.getDynamicObjectType());
                canclePay(object);
            }
        }
    }

    /**
     * Fails on a closed payer account before anything is changed. Otherwise it reverts the status
     * to audited, clears the actual amount, count and cashier, and marks every row "0". It then
     * saves the bill, and only after that queues the write-back and cancels the journal booking.
     */
    private void canclePay(DynamicObject agentPayBill) {
        //付款账户已销户时不允许取消付款
        DynamicObject payerAcctBank = (DynamicObject)agentPayBill.get("payeracctbank");
        if (EmptyUtil.isNoEmpty(payerAcctBank) && "closed".equals(payerAcctBank.getString("acctstatus"))) {
            throw new KDBizException(ResManager.loadKDString("付款账户状态是已销户状态不允许操作取消付款", "PaymentCancelPayValidator_4", "fi-cas-opplugin", new Object[0]));
        }
        //单据需要修改的字段有：
        agentPayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
        //实付金额、清空实付笔数、清空出纳
        agentPayBill.set("actpayamount",null);
        agentPayBill.set("actcount",null);
        agentPayBill.set("cashier",null);

        DynamicObjectCollection entry = agentPayBill.getDynamicObjectCollection("entry");
        //分录的发放状态置为未发放(字段代码:e_issuccess)。
        for (DynamicObject row : entry) {
            row.set("e_issuccess", "0");
        }
        AgentPayBillHelper.save(agentPayBill);
        //只针对来源为BOTP的做一次回写操作
        writeBack(agentPayBill);
        //取消账务记账
        journalServiceAdapter.cancelBook(agentPayBill);
    }

    /**
     * Bills whose source is not "BOTP" return without a write-back task; the others queue a
     * real-time CANCELPAY task toward their sourcebilltype.
     */
    private void writeBack(DynamicObject agentPayBill) {
        //获取源头的单据来源类型
        String source = agentPayBill.getString("source");
        if(!"BOTP".equals(source)){
            return;
        }
        WriteBackTaskHelper
                .addRealtimeTask(agentPayBill, agentPayBill.getString("sourcebilltype"), WriteBackOperateEnum.CANCELPAY,
                        AgentWriteBackConsumer.class);
    }

    /**
     * Finds the ar_finarbill whose sourcebillid is this bill's id and whose sourcebilltype is
     * cas_agentpaybill, loading only id, recorg.name, billstatus and billno. Callers treat a null
     * result as having no pushed receivable.
     */
    private  DynamicObject getPushBill(DynamicObject agentPayBill ){
        QFilter srcBillId = new QFilter("sourcebillid", "=", agentPayBill.getString("id"));
        QFilter srcbilltype = new QFilter("sourcebilltype", "=", "cas_agentpaybill");
        DynamicObject otherarbill = BusinessDataServiceHelper.loadSingle("ar_finarbill","id,recorg.name,billstatus,billno", new QFilter[]{srcBillId,srcbilltype});
        return otherarbill ;
    }
}
