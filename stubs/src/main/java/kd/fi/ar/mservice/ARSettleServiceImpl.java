package kd.fi.ar.mservice;

import java.math.BigDecimal;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.APSettleServiceImpl;

/**
 * Stand-in for the receivables app's settle service (ARSettleService): payRecSettle settles the receipt bill that
 * refunds a payment bill against that payment bill: one settle record (ar_settlerecord: the receipt bill as main bill,
 * the payment bill as its entry's bill, the amount refunded) and both bills settled by the amount. Returns the
 * record's id.
 */
public class ARSettleServiceImpl {

    public long payRecSettle(Long payId, Long recId, BigDecimal amount) {
        return APSettleServiceImpl.settle("ar_settlerecord", BusinessDataServiceHelper.loadSingle(recId, "cas_recbill"),
                BusinessDataServiceHelper.loadSingle(payId, "cas_paybill"), 0L, amount);
    }
}
