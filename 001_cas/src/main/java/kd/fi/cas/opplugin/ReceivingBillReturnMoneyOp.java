/*
 * Carries out the refund of a receiving bill against selected payment or agent-pay rows. Inside
 * the transaction it applies the receiving bill's total receivable amount to each selected row's
 * bill, saves a link from the receiving bill to that bill, runs that bill's confirmrefund
 * operation and flags the receiving bill as refunded. After the transaction it writes the refund
 * back: for payment rows it runs a paywritebackap operation on the receiving bill, and for
 * agent-pay rows it queues REFUND write-back tasks and runs a synctrigger operation. Both phases
 * read the option variables isdooperate, selected and rebillid, and saveRecBill also reads
 * actpayamt.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.validator.ReceivingBillRefundValidator;

/**
 * @Description 收款单退款 操作插件.
 **/
public class ReceivingBillReturnMoneyOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ReceivingBillReturnMoneyOp.class);

    /**
     * Shared between payRefund, which sets isfullrefund, and agentWriteBack, which sets entryPks.
     * Each write-back task gets its own copy of the map, so later changes do not alter tasks
     * already queued.
     */
    private Map<String, Object> param = new HashMap<>();

    /**
     * Adds sourcebilltype to the fields loaded for the operated entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("sourcebilltype");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        logger.info("--退款-- ReceivingBillReturnMoneyOp.beginOperationTransaction(BeginOperationTransactionArgs)");
        final Boolean isdooperate = SerializationUtils.fromJsonString(
                getOption().getVariableValue("isdooperate"), Boolean.class);
        // Nothing happens unless the caller set isdooperate to true.
        if (isdooperate) {
            // Holds the indexes of the chosen rows, counted from zero. A row matches when its
            // one-based seq minus one is in this list, so seq 3 matches index 2.
            List seqList = SerializationUtils.fromJsonString(
                    getOption().getVariableValue("selected"), List.class);
            String rebillid = getOption().getVariableValue("rebillid");
            DynamicObject recbill = BusinessDataServiceHelper.loadSingle(rebillid, "cas_recbill",
                    "id,txt_description,entry,entry.e_receivableamt");
            String description = recbill.getString("txt_description");
            DynamicObjectCollection recCol = recbill.getDynamicObjectCollection("entry");
            // The refund amount is the sum of the receivable amounts over every entry of the
            // receiving bill. For example, entries of 300 and 200 give 500, and this same 500 is
            // applied to each selected row. An empty entry collection gives zero.
            final BigDecimal recAmtSum = recCol.stream()
                    .map(o -> o.getBigDecimal("e_receivableamt"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            DynamicObject[] dataEntities = e.getDataEntities();
            // Only the first operated entity's entryentity rows are walked.
            DynamicObjectCollection dynamicObjectCollection = dataEntities[0].getDynamicObjectCollection("entryentity");
            List<QFilter> filters = new ArrayList<>();
            for (DynamicObject rowObject : dynamicObjectCollection) {
                if (seqList.contains(((Integer) rowObject.get("seq")) - 1)) {
                    if ("cas_paybill".equals(rowObject.getString("billtype"))) {
                        //订单退款，修改付款单退款金额 begin-----------------------------------
                        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(
                                rowObject.getLong("id"),
                                rowObject.getString("billtype"));
                        // Links the payment bill back to this receiving bill before payRefund
                        // saves it, so the link is stored in the same save.
                        payBill.set("refundbillid", recbill.getLong("id"));
                        payRefund(payBill, recAmtSum, description);
                        //如果是外部申请，对单退款，此处特殊处理。同时操作付款申请的对单。
                        if (!CasHelper.isEmpty(payBill.get("applyorg"))
                                && "cas_paybill".equals(payBill.get("sourcebilltype"))
                                && !CasHelper.isEmpty(payBill.get("sourcebillid"))) {
                            // For an externally applied bill, the source payment bill is refunded
                            // with the same amount and description, but its refundbillid is not
                            // set here.
                            DynamicObject payMent = BusinessDataServiceHelper.loadSingle(payBill.get("sourcebillid"), "cas_paybill");
                            if (!CasHelper.isEmpty(payMent)) {
                                payRefund(payMent, recAmtSum, description);
                            }
                        }
                        // 订单退款，修改付款单退款金额 end -----------------------------------
                        //保存关联关系
                        CasBotpHelper.saveRelation("cas_recbill", Long.valueOf(rebillid), "cas_paybill", rowObject.getLong("id"));
                        // 保存收款单退款状态
                        saveRecBill(Long.valueOf(rebillid));
                    } else if ("cas_agentpaybill".equals(rowObject.getString("billtype"))) {
                        Long entryId = rowObject.getLong("entryid");
                        // Narrows the load to the agent-pay bill that owns this entry id.
                        filters.add(new QFilter("entry.id", "=", entryId));
                        //订单退款，修改代发划款退款金额 begin-----------------------------------
                        DynamicObject billObject = BusinessDataServiceHelper.loadSingle(rowObject.getString("billtype"), "sourcebilltype,entry.sourceentryid,entry.e_issuccess,entry.e_amount,entry.e_isrefund,entry.e_refundamt,entry.e_refunddes,entry.refundbillid,entry.refundtype", filters.toArray(new QFilter[0]));
                        // Reloads the found bill by primary key with the same data type. This copy
                        // is the one agentRefund edits and saves.
                        DynamicObject billObject1 = BusinessDataServiceHelper.loadSingle(billObject.getLong("id"), billObject.getDynamicObjectType());
                        // Cleared so the next agent-pay row queries by its own entry id only;
                        // without this, filters from earlier rows would pile up.
                        filters.clear();
                        // The returned id names the matching entry in the upstream agent-pay bill,
                        // or is 0 when no entry matched.
                        Long sourceEntryId = agentRefund(billObject1, entryId, recAmtSum, description, recbill.getLong("id"));
                        // When the bill was pushed by delegation, each source agent-pay bill
                        // linked to it is also refunded. The refund goes to the entry given by
                        // sourceEntryId, with a null refund bill id.
                        if (AgentPayBillHelper.isDelegPush(billObject)) {
                            Set<Long> setLongs = CasBotpHelper.getSrcBillByDestBill(billObject.getLong("id"), "cas_agentpaybill", "cas_agentpaybill");
                            for (Long id : setLongs) {
                                DynamicObject sourceAgentBill = BusinessDataServiceHelper.loadSingle(id, billObject.getDynamicObjectType());
                                agentRefund(sourceAgentBill, sourceEntryId, recAmtSum, description, null);
                            }
                        }
                        // 订单退款，修改代发划款退款金额 end-----------------------------------
                        //保存关联关系
                        CasBotpHelper.saveRelation("cas_recbill", Long.valueOf(rebillid), "cas_agentpaybill", rowObject.getLong("id"));
                        // 保存收款单退款状态
                        saveRecBill(Long.valueOf(rebillid));
                    }
                }
            }
        }

    }

    /**
     * Reads the same option variables again, so the write-back covers the same selected rows as
     * the refund phase.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        final Boolean isdooperate = SerializationUtils.fromJsonString(
                getOption().getVariableValue("isdooperate"), Boolean.class);
        if (isdooperate) {
            List seqList = SerializationUtils.fromJsonString(
                    getOption().getVariableValue("selected"), List.class);
            DynamicObject[] dataEntities = e.getDataEntities();
            DynamicObjectCollection dynamicObjectCollection = dataEntities[0].getDynamicObjectCollection("entryentity");
            List<QFilter> filters = new ArrayList<>();
            ArrayList<WriteBackTaskInfo> list = new ArrayList<>();
            for (DynamicObject rowObject : dynamicObjectCollection) {
                if (seqList.contains(((Integer) rowObject.get("seq")) - 1)) {
                    if ("cas_paybill".equals(rowObject.getString("billtype"))) {
                        //订单退款，付款单退款回写订单, begin ----------------------
                        String rebillid = getOption().getVariableValue("rebillid");
                        OperateOption create = OperateOption.create();
                        // ishasright is passed as true to paywritebackap. The operation runs once
                        // per selected payment row, each time on the same receiving bill.
                        create.setVariableValue("ishasright", "true");
                        OperateServiceHelper.execOperate("paywritebackap", "cas_recbill", new Object[]{Long.parseLong(rebillid)}, create);
                        //订单退款，付款单退款回写订单  end------------------------------
                    } else if ("cas_agentpaybill".equals(rowObject.getString("billtype"))) {
                        Long entryId = rowObject.getLong("entryid");
                        filters.add(new QFilter("entry.id", "=", entryId));
                        //订单退款，代发划款退款回写订单 begin ----------------------
                        DynamicObject billObject = BusinessDataServiceHelper.loadSingle(rowObject.getString("billtype"),
                                "sourcebilltype,entry.sourceentryid,entry.e_issuccess,entry.e_amount,entry.e_isrefund,entry.e_refundamt,entry.e_refunddes",
                                filters.toArray(new QFilter[0]));
                        // Cleared for the same reason as in the refund phase, so each query
                        // filters on one entry.
                        filters.clear();
                        // Tasks for the selected entry are added to list. For delegated bills,
                        // tasks for the matching entries of the linked source bills are added too.
                        Long sourceEntryId = agentWriteBack(billObject, entryId, list);
                        if (AgentPayBillHelper.isDelegPush(billObject)) {
                            Set<Long> setLongs = CasBotpHelper.getSrcBillByDestBill(billObject.getLong("id"), "cas_agentpaybill", "cas_agentpaybill");
                            for (Long id : setLongs) {
                                DynamicObject sourceAgentBill = BusinessDataServiceHelper.loadSingle(id, billObject.getDynamicObjectType());
                                agentWriteBack(sourceAgentBill, sourceEntryId, list);
                            }
                        }
                        //订单退款，代发划款退款回写订单 end  ------------------------------
                    }
                }
            }
            // All collected tasks are submitted in one batch as REFUND write-back tasks handled by
            // AgentWriteBackConsumer; the list is passed even when empty.
            WriteBackTaskHelper.batchAddRealtimeTaskList(list, WriteBackOperateEnum.REFUND, AgentWriteBackConsumer.class);
        }

    }

    /**
     * 更新收款单退款状态.
     *
     * @param rebillid 收款单id
     */
    private void saveRecBill(Long rebillid) {
        // Loads the full receiving bill by id, separately from the limited copy read in
        // beginOperationTransaction. This method is called once per selected row.
        DynamicObject recbill = BusinessDataServiceHelper.loadSingle(rebillid, "cas_recbill");
        // Both refund flags start as true. Full refund is then cleared when the actual received
        // amount plus the bank fee differs from the actpayamt option. For example, 1000 received
        // with a fee of 5 keeps it true against an actpayamt of 1005, but sets it false against
        // 1000.
        recbill.set("isrefund", true);
        recbill.set("isfullrefund", true);
        final BigDecimal actpayamt = SerializationUtils.fromJsonString(
                getOption().getVariableValue("actpayamt"), BigDecimal.class);
        final BigDecimal actrecamt = recbill.getBigDecimal("actrecamt");
        // 实收金额 + 银行手续费
        final BigDecimal actRecAmtFee = actrecamt.add(recbill.getBigDecimal("fee"));
        if (actRecAmtFee.compareTo(actpayamt) != 0) {
            recbill.set("isfullrefund", false);
        }
        SaveServiceHelper.save(new DynamicObject[]{recbill});
    }


    /**
     * Adds ReceivingBillRefundValidator to the validators run for this operation.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new ReceivingBillRefundValidator());
    }


    /**
     * 付款单退款，按分录应付金额从小到大分摊退款金额.
     */
    private void payRefund(final DynamicObject payBill, BigDecimal refundAmt,
                           final String description) {
        // isfullrefund in param is true only when the refund equals the bill's actual paid amount.
        // The comparison is by value, so 100.0 equals 100.00.
        final BigDecimal actpayamt = payBill.getBigDecimal("actpayamt");
        param.put("isfullrefund", Boolean.TRUE);
        if (refundAmt.compareTo(actpayamt) != 0) {
            param.put("isfullrefund", Boolean.FALSE);
        }
        payBill.set("billstatus", BillStatusEnum.REFUND.getValue());
        DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
        // Entries are allocated from the smallest payable amount upward. With a refund of 250 and
        // payable amounts of 100, 200 and 50, the order is 50, 100, 200. The 50 and 100 entries
        // are refunded in full, the 200 entry receives the remaining 100, and the loop stops.
        List<DynamicObject> sortEntry = entry.stream().sorted(
                Comparator.comparing(dynamicObject -> dynamicObject.getBigDecimal("e_payableamt"))).collect(Collectors.toList());
        Map<Long, BigDecimal> regundAmtMap = new HashMap<>(sortEntry.size());
        for (DynamicObject d : sortEntry) {
            final BigDecimal e_refundamt_i = d.getBigDecimal("e_payableamt");
            // An entry larger than what is left receives only the remainder, and allocation ends.
            // If the remainder has reached exactly zero, the next entry larger than zero is still
            // given a refund of zero. If the refund exceeds the total payable, every entry is
            // refunded in full and the excess is not recorded.
            if (e_refundamt_i.compareTo(refundAmt) > 0) {
                regundAmtMap.put(d.getLong("id"), refundAmt);
                break;
            } else {
                refundAmt = refundAmt.subtract(e_refundamt_i);
                regundAmtMap.put(d.getLong("id"), e_refundamt_i);
            }
        }
        // Writes amounts and the description in the original entry order. Entries with no share in
        // the map are left unchanged.
        for (DynamicObject d : entry) {
            BigDecimal e_refundamt_i = regundAmtMap.get(d.getLong("id"));
            if (e_refundamt_i != null) {
                d.set("e_refundamt", e_refundamt_i);
                d.set("e_refunddes", description);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{payBill});
        // The confirmrefund operation runs on the bill after its refund amounts are saved.
        OperateServiceHelper.execOperate("confirmrefund", "cas_paybill",
                new Object[]{payBill.getPkValue()}, OperateOption.create());
    }

    /**
     * 代发划款退款.
     */
    private Long agentRefund(DynamicObject billObject, Long entryId, BigDecimal refundAmt, String description, Long recBillId) {
        // Stays 0 if no entry has the given id; the bill is still saved and confirmrefund still
        // runs.
        Long sourceEntryId = 0L;
        DynamicObjectCollection entrys = billObject.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            if (entryId.equals(entry.getLong("id"))) {
                entry.set("e_isrefund", true);
                // The whole refund amount goes to this single entry, whereas payRefund splits it
                // across entries.
                entry.set("e_refundamt", refundAmt);
                entry.set("e_refunddes", description);
                // recBillId is null for delegation source bills, so their entry's refundbillid is
                // set to null.
                entry.set("refundbillid", recBillId);
                entry.set("refundtype", WriteBackOperateEnum.REFUND.getValue());
                sourceEntryId = entry.getLong("sourceentryid");
                break;
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{billObject});
        OperateServiceHelper.execOperate("confirmrefund", "cas_agentpaybill",
                new Object[]{billObject.getPkValue()}, OperateOption.create());
        return sourceEntryId;
    }

    /**
     * 代发划款退款回写
     */
    private Long agentWriteBack(DynamicObject agentBill, Long entryId, ArrayList<WriteBackTaskInfo> list) {
        // Returns the matched entry's source entry id, or 0 when the bill has no source bill type
        // or no entry matches.
        Long sourceEntryId = 0L;
        // A task is built only when the bill has a source bill type to write back to.
        if (CasHelper.isNotEmpty(agentBill.getString("sourcebilltype"))) {
            DynamicObjectCollection entrys = agentBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                if (entryId.equals(entry.getLong("id"))) {
                    sourceEntryId = entry.getLong("sourceentryid");
                    param.put("entryPks", Collections.singletonList(entryId));
                    WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                    taskInfo.setBillId((Long) agentBill.getPkValue());
                    taskInfo.setDataEntity(agentBill.getDataEntityType().getName());
                    taskInfo.setSourceEntity(agentBill.getString("sourcebilltype"));
                    // The param copy carries this entry id under entryPks, plus any isfullrefund
                    // value left by payRefund.
                    taskInfo.setParam(new HashMap<>(param));
                    list.add(taskInfo);
                    break;
                }
            }
        }
        // synctrigger runs on every bill passed in, whether or not a task was added.
        OperateServiceHelper.execOperate("synctrigger", agentBill.getDataEntityType().getName(),
                new Object[]{agentBill.getPkValue()}, OperateOption.create());
        return sourceEntryId;
    }
}
