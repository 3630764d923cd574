package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the payables app's disposer of payment bills made from financial payable bills (apDisposer): when such
 * a payment bill is deleted or charged back, the amount that its rows locked on the payable's plan rows
 * (ap_finapbill.planentity, matched by e_sourcebillid / e_sourcebillentryid) is released: planlockedamt goes down and
 * unplanlockamt up by the row's locked amount (e_lockamt, or e_actamt where none was recorded). Returns the payable
 * bills changed, id -> amount released.
 */
public class ApDisposerServiceImpl {

    private static final String FINAP = "ap_finapbill";

    public Map<Long, BigDecimal> dispose4Delete(DynamicObject payBill) {
        Map<Long, BigDecimal> released = new LinkedHashMap<>();
        Map<Long, DynamicObject> payables = new LinkedHashMap<>();
        for (DynamicObject row : payBill.getDynamicObjectCollection("entry")) {
            long payableId = row.getLong("e_sourcebillid");
            if (payableId == 0L) {
                payableId = payBill.getLong("sourcebillid");
            }
            DynamicObject payable = payables.get(payableId);
            if (payable == null) {
                payable = BusinessDataServiceHelper.loadSingle(payableId, FINAP);
                if (payable == null) {
                    continue;
                }
                payables.put(payableId, payable);
            }
            BigDecimal amount = row.getBigDecimal("e_lockamt").signum() != 0 ? row.getBigDecimal("e_lockamt")
                    : row.getBigDecimal("e_actamt");
            for (DynamicObject plan : payable.getDynamicObjectCollection("planentity")) {
                if (plan.getLong("id") != row.getLong("e_sourcebillentryid")) {
                    continue;
                }
                BigDecimal release = amount.min(plan.getBigDecimal("planlockedamt"));
                plan.set("planlockedamt", plan.getBigDecimal("planlockedamt").subtract(release));
                plan.set("unplanlockamt", plan.getBigDecimal("unplanlockamt").add(release));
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
