package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.result.PayApplyStatusResult;

/**
 * 付款申请单付款明细（cas_payinfo）的公共处理
 */
public class PayApplyBillHelper {

    /**
     * 付款明细上的候选票据
     *
     * @param payInfos 付款明细分录
     * @param onlyValid 是否只取未作废（未退单）的付款明细
     * @return 票据id
     */
    public static List<Long> getDraftBillList(DynamicObjectCollection payInfos, boolean onlyValid) {
        List<Long> draftBillIds = new ArrayList<>();
        if (payInfos == null) {
            return draftBillIds;
        }
        for (DynamicObject payInfo : payInfos) {
            if (onlyValid && payInfo.getBoolean("entry_invalid")) {
                continue;
            }
            for (DynamicObject draftRow : payInfo.getDynamicObjectCollection("entry_draftbill")) {
                DynamicObject draftBill = draftRow.getDynamicObject("fbasedataid");
                // Falls back to the raw id column when the base data object is not loaded. Id 0
                // means no bill and is skipped, and each id is kept once in first-seen order.
                Long draftBillId = draftBill != null ? Long.valueOf(draftBill.getLong("id"))
                        : Long.valueOf(draftRow.getLong("fbasedataid_id"));
                if (draftBillId != 0L && !draftBillIds.contains(draftBillId)) {
                    draftBillIds.add(draftBillId);
                }
            }
        }
        return draftBillIds;
    }

    /**
     * 按付款明细计算付款申请单表头的付款状态、退单、部分排程、部分付款标识（作废的付款明细不参与付款状态）
     *
     * @param payInfos 付款明细分录
     */
    public static PayApplyStatusResult getHeadStatus(DynamicObjectCollection payInfos) {
        PayApplyStatusResult result = new PayApplyStatusResult();
        boolean hasValid = false;
        boolean allPaid = true;
        boolean anyPaid = false;
        boolean anySche = false;
        boolean anyNotSche = false;
        boolean backBill = false;
        if (payInfos != null) {
            for (DynamicObject payInfo : payInfos) {
                // The back-bill flag is checked before the invalid skip, so an invalid row can
                // still set it.
                if (payInfo.getBoolean("entry_backbill")) {
                    backBill = true;
                }
                if (payInfo.getBoolean("entry_invalid")) {
                    continue;
                }
                hasValid = true;
                boolean paid = PayStatusEnum.PAYMENTSUCCESS.getValue().equals(payInfo.getString("entry_paystatus"));
                BigDecimal paidAmount = payInfo.getBigDecimal("entry_paidamount");
                // A row counts toward partial payment when its status is success or it has any
                // paid amount.
                if (paid || paidAmount.signum() != 0) {
                    anyPaid = true;
                }
                if (!paid) {
                    allPaid = false;
                }
                if (payInfo.getBoolean("entry_isdosche")) {
                    anySche = true;
                } else {
                    anyNotSche = true;
                }
            }
        }
        // With no valid rows the status is not paying. Example: two valid rows with only one
        // successful give not paying with the partial-pay flag set.
        boolean success = hasValid && allPaid;
        result.setPayStatus(success ? PayApplyPayStatusEnum.SUCCESS : PayApplyPayStatusEnum.NOTPAYING);
        result.setBackBillFlag(backBill);
        // Partial scheduling is set only when valid rows are mixed between scheduled and
        // unscheduled.
        result.setPartPaySchFlag(anySche && anyNotSche);
        result.setPartPayFlag(anyPaid && !success);
        return result;
    }
}
