package kd.tmc.bei.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the bank interface's (bei) smart receipt-payment service "smartRecPayHelperService": writes the
 * business bill that a bank transaction detail was entered by (a recedbillentry row, the entering way and rule name)
 * onto the stored detail. A detail may be stored as bei_transdetail or as the cash module's view bei_transdetail_cas;
 * whichever holds the id is written.
 */
public class SmartRecPayHelperServiceImpl {

    private static final String[] DETAIL_ENTITIES = {"bei_transdetail", "bei_transdetail_cas"};

    /**
     * @param recInfo detail id -> recedbilltype, recedbillnumber, recedbillid, recedbillentryid, amttype, ruleWay,
     *                ruleName
     */
    public void writeDetail(Map<Long, Map<String, Object>> recInfo) {
        if (recInfo == null) {
            return;
        }
        for (Map.Entry<Long, Map<String, Object>> e : recInfo.entrySet()) {
            Map<String, Object> info = e.getValue();
            for (DynamicObject detail : details(e.getKey())) {
                detail.set("isreced", true);
                detail.set("recedbilltype", info.get("recedbilltype"));
                detail.set("recedbillnumber", info.get("recedbillnumber"));
                detail.set("receredway", info.get("ruleWay"));
                detail.set("rulename", info.get("ruleName"));
                DynamicObjectCollection rows = detail.getDynamicObjectCollection("recedbillentry");
                Object billId = info.get("recedbillid");
                rows.removeIf(r -> billId != null && billId.equals(r.get("e_recedbillid")));
                DynamicObject row = rows.addNew();
                row.set("e_recedbilltype", info.get("recedbilltype"));
                row.set("e_recedbillnumber", info.get("recedbillnumber"));
                row.set("e_recedbillid", billId);
                row.set("e_recedbillentryid", info.get("recedbillentryid"));
                row.set("e_amttype", info.get("amttype"));
                row.set("e_amount", amount(detail));
                SaveServiceHelper.save(new DynamicObject[]{detail});
            }
        }
    }

    public void saveDetailReceredWayAndRuleNameApi(Long detailId, String receredWay, String ruleName) {
        for (DynamicObject detail : details(detailId)) {
            detail.set("receredway", receredWay);
            detail.set("rulename", ruleName);
            SaveServiceHelper.save(new DynamicObject[]{detail});
        }
    }

    /** Takes the written business bill off the details again (the bill that entered them is gone). */
    public void cancelWriteDetail(Object[] detailIds) {
        if (detailIds == null) {
            return;
        }
        for (Object id : detailIds) {
            for (DynamicObject detail : details(id)) {
                detail.set("isreced", false);
                detail.set("recedbilltype", null);
                detail.set("recedbillnumber", null);
                detail.getDynamicObjectCollection("recedbillentry").clear();
                SaveServiceHelper.save(new DynamicObject[]{detail});
            }
        }
    }

    public void setReceredWay(Object[] detailIds, String receredWay) {
        if (detailIds == null) {
            return;
        }
        for (Object id : detailIds) {
            for (DynamicObject detail : details(id)) {
                detail.set("receredway", receredWay);
                SaveServiceHelper.save(new DynamicObject[]{detail});
            }
        }
    }

    private List<DynamicObject> details(Object id) {
        List<DynamicObject> found = new ArrayList<>(2);
        if (id == null) {
            return found;
        }
        for (String entity : DETAIL_ENTITIES) {
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(id, entity);
            if (detail != null) {
                found.add(detail);
            }
        }
        return found;
    }

    private static BigDecimal amount(DynamicObject detail) {
        BigDecimal credit = detail.getBigDecimal("creditamount");
        return credit.signum() != 0 ? credit : detail.getBigDecimal("debitamount");
    }
}
