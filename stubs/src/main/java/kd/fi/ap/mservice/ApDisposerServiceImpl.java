package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the payables app's disposer of payment bills made from financial payable bills (apDisposer): when such
 * a payment bill is deleted or charged back, the amount that its rows locked on the payable's plan rows
 * (ap_finapbill.planentity, matched by e_sourcebillid / e_sourcebillentryid) is released: planlockedamt goes down and
 * unplanlockamt up by the row's locked amount (e_lockamt, or e_actamt where none was recorded). When it is refunded
 * or its payment bounced (dispose4Refund), each row's refunded amount (e_refundamt) is released the same way on its
 * source bill: a payable's plan rows, or a financial receivable bill's (ar_finarbill) rows (e_lockedamt down,
 * e_unlockamt up). Returns the source bills changed, id -> amount released.
 */
public class ApDisposerServiceImpl {

    private static final String FINAP = "ap_finapbill";

    public Map<Long, BigDecimal> dispose4Delete(DynamicObject payBill) {
        return release(payBill, FINAP, row -> row.getBigDecimal("e_lockamt").signum() != 0
                ? row.getBigDecimal("e_lockamt") : row.getBigDecimal("e_actamt"));
    }

    public Map<Long, BigDecimal> dispose4Refund(DynamicObject payBill) {
        return release(payBill, payBill.getString("sourcebilltype"), row -> row.getBigDecimal("e_refundamt"));
    }

    private static Map<Long, BigDecimal> release(DynamicObject payBill, String sourceEntity,
            Function<DynamicObject, BigDecimal> rowAmount) {
        boolean ap = FINAP.equals(sourceEntity);
        String lockedField = ap ? "planlockedamt" : "e_lockedamt";
        String unlockedField = ap ? "unplanlockamt" : "e_unlockamt";
        Map<Long, BigDecimal> released = new LinkedHashMap<>();
        Map<Long, DynamicObject> payables = new LinkedHashMap<>();
        for (DynamicObject row : payBill.getDynamicObjectCollection("entry")) {
            long payableId = row.getLong("e_sourcebillid");
            if (payableId == 0L) {
                payableId = payBill.getLong("sourcebillid");
            }
            DynamicObject payable = payables.get(payableId);
            if (payable == null) {
                payable = BusinessDataServiceHelper.loadSingle(payableId, sourceEntity);
                if (payable == null) {
                    continue;
                }
                payables.put(payableId, payable);
            }
            BigDecimal amount = rowAmount.apply(row);
            for (DynamicObject plan : payable.getDynamicObjectCollection(ap ? "planentity" : "entry")) {
                if (plan.getLong("id") != row.getLong("e_sourcebillentryid")) {
                    continue;
                }
                BigDecimal release = amount.min(plan.getBigDecimal(lockedField));
                plan.set(lockedField, plan.getBigDecimal(lockedField).subtract(release));
                plan.set(unlockedField, plan.getBigDecimal(unlockedField).add(release));
                released.merge(payableId, release, BigDecimal::add);
            }
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (Map.Entry<Long, DynamicObject> e : payables.entrySet()) {
            if (released.containsKey(e.getKey())) {
                changed.add(e.getValue());
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return released;
    }
}
