/*
 * Decides whether payment can be cancelled on each payment bill and records, per bill, the
 * downstream bills found along the way. For each bill, a tracker lookup fills three maps with the
 * receipt, payable draft and draft trade bills created from it. Those maps drive the status checks
 * and stay readable through the getters. Bills without an entrusted org are collected, and their
 * cancel-booking check runs in one journal service call at the end.
 */
package kd.fi.cas.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单取消付款的下游单据及日记账校验：
 * 付款生成的收款单已收款、应付票据或背书业务处理单已进行后续处理的不能取消付款；本单位登账的付款单须能取消登账。
 * 校验时记下付款单对应的下游收款单、应付票据、背书业务处理单，供取消付款时删除
 */
public class PaymentCancelPayNewValidator extends AbstractValidator {

    private static final String REC_BILL = "cas_recbill";

    private static final String CDM_PAYABLE_BILL = "cdm_payablebill";

    private static final String CDM_DRAFT_TRADE_BILL = "cdm_drafttradebill";

    /**
     * Supplied by the caller and used only for the batched cancel-booking check.
     */
    private JournalServiceAdapter journalServiceAdapter;

    /**
     * 付款单id -> 付款生成的收款单id
     */
    private Map<Long, Set<Long>> payRecMap = new HashMap<>();

    /**
     * 付款单id -> 付款生成的应付票据id
     */
    private Map<Long, Set<Long>> payCdmPayMap = new HashMap<>();

    /**
     * 付款单id -> 付款生成的背书业务处理单id
     */
    private Map<Long, Set<Long>> payCdmTranMap = new HashMap<>();

    public PaymentCancelPayNewValidator(JournalServiceAdapter journalServiceAdapter) {
        this.journalServiceAdapter = journalServiceAdapter;
    }

    @Override
    public void validate() {
        // New maps on each run, so a map obtained from a getter earlier keeps its older contents
        // and is not changed.
        payRecMap = new HashMap<>(this.dataEntities.length);
        payCdmPayMap = new HashMap<>(this.dataEntities.length);
        payCdmTranMap = new HashMap<>(this.dataEntities.length);
        PaymentErrorCode errorCode = new PaymentErrorCode();
        Map<String, String> params = getOption().getVariables();
        // When the variable isfrombill is "y", ignoring case, the two draft checks below are
        // skipped.
        boolean isFromCdm = "y".equalsIgnoreCase(params.get("isfrombill"));

        Map<Long, DynamicObject> bookBillMap = new HashMap<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            Long id = payBill.getLong("id");
            // The tracker lookup runs once per bill, not once per batch.
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("cas_paybill", new Long[]{id});
            if (targetBills != null) {
                putIfNotEmpty(payRecMap, id, targetBills.get(REC_BILL));
                putIfNotEmpty(payCdmPayMap, id, targetBills.get(CDM_PAYABLE_BILL));
                putIfNotEmpty(payCdmTranMap, id, targetBills.get(CDM_DRAFT_TRADE_BILL));
            }
            // 下游收款单已收款
            Set<Long> recIds = payRecMap.get(id);
            // One receipt bill already in paid status is enough to block.
            if (EmptyUtil.isNoEmpty(recIds) && QueryServiceHelper.exists(REC_BILL, new QFilter[]{
                    new QFilter("id", "in", recIds), new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue())})) {
                this.addErrorMessage(dataEntity, errorCode.DESTBILL_CANNOT_CANCELPAY().getMessage());
            }
            if (!isFromCdm) {
                // 出纳生成的应付票据已提交
                Set<Long> cdmPayIds = payCdmPayMap.get(id);
                // Only payable drafts with source "cas" count, and any status other than saved
                // blocks.
                if (EmptyUtil.isNoEmpty(cdmPayIds) && QueryServiceHelper.exists(CDM_PAYABLE_BILL, new QFilter[]{
                        new QFilter("id", "in", cdmPayIds), new QFilter("source", "=", "cas"),
                        new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue())})) {
                    this.addErrorMessage(dataEntity, errorCode.CDM_CANNO_CANCEL().getMessage());
                }
                // 背书业务处理单已提交
                Set<Long> tradeIds = payCdmTranMap.get(id);
                // Trade bills block on any status other than saved, whatever their source.
                if (EmptyUtil.isNoEmpty(tradeIds) && QueryServiceHelper.exists(CDM_DRAFT_TRADE_BILL, new QFilter[]{
                        new QFilter("id", "in", tradeIds),
                        new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue())})) {
                    this.addErrorMessage(dataEntity, errorCode.CDM_CANNO_CANCELDRAFT().getMessage());
                }
            }
            // 本单位登账的付款单（非委托付款）取消登账校验
            if (payBill.get("entrustorg") == null) {
                bookBillMap.put(id, payBill);
            }
        }
        if (bookBillMap.isEmpty()) {
            return;
        }
        Map<Long, Exception> errorResult = new HashMap<>(bookBillMap.size());
        // The third argument is a new empty map that this class does not read afterwards.
        journalServiceAdapter.validateCancelBooks(bookBillMap, errorResult, new HashMap<>());
        if (errorResult.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // Errors are matched back to bills by id.
            Exception error = errorResult.get(dataEntity.getDataEntity().getLong("id"));
            if (error != null) {
                this.addErrorMessage(dataEntity, error.getMessage());
            }
        }
    }

    /**
     * Copies the set, so stored sets are separate from the ones the tracker returned. An empty or
     * null set leaves no key.
     */
    private void putIfNotEmpty(Map<Long, Set<Long>> map, Long id, Set<Long> targetIds) {
        if (EmptyUtil.isNoEmpty(targetIds)) {
            map.put(id, new HashSet<>(targetIds));
        }
    }

    /**
     * Holds the result of the latest validate. Before any run it is the empty map created with the
     * field.
     */
    public Map<Long, Set<Long>> getPayRecMap() {
        return payRecMap;
    }

    public Map<Long, Set<Long>> getPayCdmPayMap() {
        return payCdmPayMap;
    }

    public Map<Long, Set<Long>> getPayCdmTranMap() {
        return payCdmTranMap;
    }
}
