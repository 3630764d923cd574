/*
 * Detaches bank transaction details from a receipt or payment bill once that bill reaches the
 * CHARGEBANK or DEAD status. It loads every transaction detail whose received-bill entries point
 * at both the bill's id and its entity name. It removes that bill's entry from each detail. A
 * detail with nothing left linked is reset to Pending with no way or number; otherwise its
 * comma-joined bill number list is rebuilt from the remaining entries. All touched details are
 * saved in one call.
 */
package kd.fi.cas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ReceredtypeEnum;

/**
 * 交易明细的收付入账方式随业务单据同步
 */
public class ReceredWayHelper {

    private static final String TRANS_DETAIL = "bei_transdetail_cas";

    /**
     * 业务单据退单、作废后，关联它的交易明细解除关联；交易明细不再关联任何单据时恢复为待入账
     *
     * @param bizBill 收付款单
     */
    public static void setReceredWayByBiz(DynamicObject bizBill) {
        String status = bizBill.getString("billstatus");
        // Any other status leaves the transaction details untouched.
        if (!BillStatusEnum.CHARGEBANK.getValue().equals(status) && !BillStatusEnum.DEAD.getValue().equals(status)) {
            return;
        }
        String entityName = bizBill.getDataEntityType().getName();
        Long billId = bizBill.getLong("id");
        // Matching on both id and entity name leaves alone entries for a bill of another type that
        // happens to share the same id.
        QFilter filter = new QFilter("recedbillentry.e_recedbillid", "=", billId)
                .and(new QFilter("recedbillentry.e_recedbilltype", "=", entityName));
        DynamicObject[] details = BusinessDataServiceHelper.load(TRANS_DETAIL,
                "id,receredtype,receredway,recedbillnumber,recedbillentry,recedbillentry.e_recedbillid,"
                        + "recedbillentry.e_recedbilltype,recedbillentry.e_recedbillnumber",
                new QFilter[] { filter });
        // With no matching details there is nothing to save, so the method returns before the save
        // call.
        if (details.length == 0) {
            return;
        }
        for (DynamicObject detail : details) {
            AutoMatchHelper.deleteRecedBillEntry(detail, billId);
            // This check runs after the entry is removed, so an empty collection means this bill
            // was the detail's last link.
            if (detail.getDynamicObjectCollection("recedbillentry").isEmpty()) {
                detail.set("receredtype", ReceredtypeEnum.Pending.getValue());
                detail.set("receredway", null);
                detail.set("recedbillnumber", null);
            } else {
                // If bills A and B remain linked, the field becomes "A,B".
                detail.set("recedbillnumber", String.join(",",
                        AutoMatchHelper.getRecedBillNumber(new DynamicObject[] { detail })));
            }
        }
        SaveServiceHelper.save(details);
    }
}
