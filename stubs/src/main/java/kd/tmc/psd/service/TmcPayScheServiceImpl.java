package kd.tmc.psd.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the pay-schedule app's (psd) service "tmcPayScheService": whether a payment bill was pushed by the
 * pay schedule, i.e. it is no longer waiting for the schedule and a row of it carries a pay-schedule id (e_scheid).
 */
public class TmcPayScheServiceImpl {

    public boolean isSchePayBill(Long payBillId) {
        DynamicObject payBill = payBillId == null ? null : BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        if (payBill == null || payBill.getBoolean("iswaitsche")) {
            return false;
        }
        for (DynamicObject entry : payBill.getDynamicObjectCollection("entry")) {
            if (entry.getLong("e_scheid") != 0L) {
                return true;
            }
        }
        return false;
    }
}
