/*
 * Checks the downstream bills of one bill before that bill is reversed. The constructor fixes the
 * bill. targetBillReverseOpValidate asks the BOTP tracker for all target bills by the bill's
 * entity name and primary key, loads those whose type is in the caller's list, and throws a
 * business exception at the first one that still blocks. If none blocks, it returns the full
 * tracker map, including types it did not check.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 反向操作前校验下游单据：业务单据生成的下游单据不是暂存状态时，不允许反向操作
 */
public class ValidateReclateOperation {

    /**
     * The bill being reversed; its primary key must be a Long, because it is cast directly when
     * the tracker is queried.
     */
    private final DynamicObject bill;

    public ValidateReclateOperation(DynamicObject bill) {
        this.bill = bill;
    }

    /**
     * 校验指定类型的下游单据均为暂存状态（票据的应收票据只校验由出纳生成的）
     *
     * @param targetStrings 需要校验的下游单据类型
     * @return 全部下游单据：单据类型 -> 单据id
     */
    public Map<String, HashSet<Long>> targetBillReverseOpValidate(List<String> targetStrings) {
        String entityName = bill.getDataEntityType().getName();
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityName,
                new Long[]{(Long) bill.getPkValue()});
        // A null tracker result is turned into an empty mutable map, so callers can iterate
        // without a null check.
        if (targetBills == null) {
            return new HashMap<>();
        }
        for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
            String targetKey = entry.getKey();
            // Types not in targetStrings, and types with an empty id set, are skipped but still
            // appear in the returned map.
            if (!targetStrings.contains(targetKey) || entry.getValue().isEmpty()) {
                continue;
            }
            DynamicObject[] destBills = BusinessDataServiceHelper.load(entry.getValue().toArray(),
                    MetadataServiceHelper.getDataEntityType(targetKey));
            for (DynamicObject destBill : destBills) {
                // Any status other than "A" counts as not saved and blocks the reversal.
                boolean notSaved = !"A".equals(destBill.getString("billstatus"));
                // For cdm_receivablebill targets, only bills whose source is "cas" can block. For
                // example, a bill in status "B" from another source passes.
                if ("cdm_receivablebill".equals(targetKey)) {
                    notSaved = notSaved && "cas".equals(destBill.getString("source"));
                }
                if (notSaved) {
                    String displayName = destBill.getDataEntityType().getDisplayName().getLocaleValue();
                    String billNo = destBill.getString("billno");
                    // The message names the reversed bill, the target bill's organisation, type
                    // and number, and repeats the target type and number as the bill to reverse
                    // first.
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "%1$s%2$s生成了%3$s公司的%4$s%5$s，目前不是暂存状态，不能删除，请先反向操作%6$s%7$s",
                            "ValidateReclateOperation_1", "fi-cas-business"), bill.getString("billno"),
                            bill.getDataEntityType().getDisplayName().getLocaleValue(), destBill.getString("org.name"),
                            displayName, billNo, displayName, billNo));
                }
            }
        }
        return targetBills;
    }
}
