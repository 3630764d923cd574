/*
 * Decides whether a payment bill should join the payment schedule by checking for enabled
 * conversion rules in botp_crlist.
 */
package kd.fi.cas.payment;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.CasHelper;

/**
 * 付款排程来源：判断付款单是否由可参与付款排程的来源单据生成
 */
public class PaymentPayScheduleSource {

    private static final String PAY_BILL = "cas_paybill";

    private static final String SCHEDULE_BILL = "psd_schedulebill";

    /**
     * Eager singleton with no state, so the shared instance can be used from any thread.
     */
    private static final PaymentPayScheduleSource INSTANCE = new PaymentPayScheduleSource();

    private PaymentPayScheduleSource() {
    }

    public static PaymentPayScheduleSource getInstance() {
        return INSTANCE;
    }

    /**
     * 付款单是否加入付款排程：
     * 付款单有来源单据，来源单据到付款单、付款单到付款排程单均有启用的转换规则
     *
     * @param paymentBill 付款单
     * @return 是否加入付款排程
     */
    public boolean isAddScheduleSource(DynamicObject paymentBill) {
        if (paymentBill == null) {
            return false;
        }
        String sourceBillType = paymentBill.getString("sourcebilltype");
        // A bill with no source type never joins the schedule.
        if (CasHelper.isEmpty(sourceBillType)) {
            return false;
        }
        // The payment-to-schedule rule is checked first; && stops there, so the source rule is not
        // queried when that rule is missing.
        return hasEnabledRule(PAY_BILL, SCHEDULE_BILL) && hasEnabledRule(sourceBillType, PAY_BILL);
    }

    /**
     * True when at least one enabled rule row exists for this source and target pair; only
     * existence is checked, not the rule content.
     */
    private boolean hasEnabledRule(String sourceEntity, String targetEntity) {
        QFilter[] filters = {new QFilter("sourceentitynumber", "=", sourceEntity),
                new QFilter("targetentitynumber", "=", targetEntity), new QFilter("enabled", "=", "1")};
        return QueryServiceHelper.exists("botp_crlist", filters);
    }
}
