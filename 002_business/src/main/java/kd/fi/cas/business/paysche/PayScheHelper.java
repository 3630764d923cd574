/*
 * Static helpers for payment scheduling: one passes draft lock and release requests to
 * DraftLockServiceHelper, and the other recomputes a payment bill's header totals from its
 * entries.
 */
package kd.fi.cas.business.paysche;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;

/**
 * 付款排程公共方法
 */
public class PayScheHelper {

    /**
     * Private constructor, since the class holds only static methods.
     */
    private PayScheHelper() {
    }

    /**
     * 占用或释放票据，任一单据失败时抛出异常
     *
     * @param lockInfoList 票据锁定信息
     * @return 各业务单据的处理结果
     */
    public static List<LockResult> releaseOrLockDraft(List<DraftLockInfo> lockInfoList) {
        // A new DraftLockServiceHelper is created on every call, and the list is passed through as
        // given.
        return new DraftLockServiceHelper().releaseOrLockDraft(lockInfoList);
    }

    /**
     * 按分录汇总付款单表头金额：实付金额、本位币金额、应付金额，付款总额为实付金额加手续费
     *
     * @param payBill 付款单
     */
    public static void sumPayBillHead(DynamicObject payBill) {
        // The totals start at zero, so a bill with no entries gets zero amounts and a total
        // payment equal to its fee.
        BigDecimal actAmt = BigDecimal.ZERO;
        BigDecimal localAmt = BigDecimal.ZERO;
        BigDecimal payableAmt = BigDecimal.ZERO;
        for (DynamicObject entry : payBill.getDynamicObjectCollection("entry")) {
            actAmt = actAmt.add(entry.getBigDecimal("e_actamt"));
            localAmt = localAmt.add(entry.getBigDecimal("e_localamt"));
            payableAmt = payableAmt.add(entry.getBigDecimal("e_payableamt"));
        }
        payBill.set("actpayamt", actAmt);
        payBill.set("localamt", localAmt);
        payBill.set("payamount", payableAmt);
        // Only the header fee is added to the summed actual amount. For example, entries of 100
        // and 50 with a fee of 2 give actpayamt 150 and totalpayamt 152.
        payBill.set("totalpayamt", actAmt.add(payBill.getBigDecimal("fee")));
    }
}
