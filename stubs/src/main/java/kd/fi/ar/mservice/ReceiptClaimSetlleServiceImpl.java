package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the receivables app's claim settle service (ReceiptClaimSetlleService): writes the amounts that claim
 * bills lock on financial receivable bills (ar_finarbill). A row with a core bill entry id locks on that row of the
 * bill's "entry" (e_lockedamt, e_unlockamt against e_recamount), otherwise on the header (lockedamt, unlockamt against
 * recamount). The locked amount may not fall below zero, nor, where the claim is controlled, rise above the amount.
 * Messages are returned, and nothing is stored, when a row fails.
 */
public class ReceiptClaimSetlleServiceImpl {

    public List<String> writebackFinArBillLockAmt(List<Map<String, Object>> params) {
        List<String> messages = new ArrayList<>();
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        for (Map<String, Object> param : params) {
            Object billId = param.get("corebillid");
            DynamicObject bill = bills.get(billId);
            if (bill == null) {
                bill = BusinessDataServiceHelper.loadSingle(billId, "ar_finarbill");
                if (bill == null) {
                    messages.add(String.format("财务应收单不存在：%s", billId));
                    continue;
                }
                bills.put(billId, bill);
            }
            long entryId = param.get("corebillentryid") == null ? 0L
                    : ((Number) param.get("corebillentryid")).longValue();
            DynamicObject target = bill;
            String prefix = "";
            if (entryId != 0L) {
                target = null;
                for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                    if (row.getLong("id") == entryId) {
                        target = row;
                    }
                }
                if (target == null) {
                    messages.add(String.format("财务应收单%s的明细不存在：%s", bill.getString("billno"), entryId));
                    continue;
                }
                prefix = "e_";
            }
            BigDecimal diff = (BigDecimal) param.get("recdiffamt");
            BigDecimal amount = target.getBigDecimal(prefix + "recamount");
            BigDecimal locked = target.getBigDecimal(prefix + "lockedamt").add(diff);
            boolean control = Boolean.TRUE.equals(param.get("claimcomrol"));
            if (locked.signum() < 0) {
                messages.add(String.format("财务应收单%s的认领锁定金额不足，不能释放%s", bill.getString("billno"),
                        diff.negate()));
            } else if (control && locked.compareTo(amount) > 0) {
                messages.add(String.format("财务应收单%s的未锁定金额不足，本次认领%s超出%s", bill.getString("billno"), diff,
                        locked.subtract(amount)));
            } else {
                target.set(prefix + "lockedamt", locked);
                target.set(prefix + "unlockamt", amount.subtract(locked));
            }
        }
        if (messages.isEmpty() && !bills.isEmpty()) {
            SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        }
        return messages;
    }
}
