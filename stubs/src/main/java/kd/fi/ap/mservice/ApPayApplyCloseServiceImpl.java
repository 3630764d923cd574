package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the payables app's pay-apply close service (ApPayApplyCloseService): after payment bills made from
 * payables pay applies (ap_payapply) are deleted, an apply that no stored payment bill refers to any more is opened
 * again (closestatus "A"). Returns the ids of the applies opened.
 */
public class ApPayApplyCloseServiceImpl {

    private static final String PAY_APPLY = "ap_payapply";

    public List<Long> disposePayApplySrcBill(DynamicObject[] payBills) {
        Set<Long> applyIds = new HashSet<>();
        for (DynamicObject payBill : payBills) {
            if (PAY_APPLY.equals(payBill.getString("sourcebilltype")) && payBill.getLong("sourcebillid") != 0L) {
                applyIds.add(payBill.getLong("sourcebillid"));
            }
        }
        List<Long> opened = new ArrayList<>();
        List<DynamicObject> changed = new ArrayList<>();
        for (Long applyId : applyIds) {
            boolean stillPaid = QueryServiceHelper.exists("cas_paybill", new QFilter[] {
                new QFilter("sourcebilltype", "=", PAY_APPLY), new QFilter("sourcebillid", "=", applyId)});
            DynamicObject apply = BusinessDataServiceHelper.loadSingle(applyId, PAY_APPLY);
            if (stillPaid || apply == null || "A".equals(apply.getString("closestatus"))) {
                continue;
            }
            apply.set("closestatus", "A");
            changed.add(apply);
            opened.add(applyId);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return opened;
    }
}
