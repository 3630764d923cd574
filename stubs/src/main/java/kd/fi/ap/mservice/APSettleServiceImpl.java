package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the payables app's settle service (APSettleService), as the cash app calls it when a payment bill is
 * refunded or its payment bounced. unSettle undoes the settle records (ap_settlerecord) that bills take part in, as
 * main bill or as an entry's bill: every bill that a record names takes its amount back (settleamount down,
 * unsettleamount up, settlestatus), and the record is deleted. paySettle settles an amount of a payment bill against
 * the financial payable bills (ap_finapbill) that its rows name as core bills (e_corebilltype, e_corebillid), in row
 * order and up to each payable's unsettled amount: a record each (the payable as main bill, the payment bill's row as
 * its entry), and both bills settled. Both return the ids of the records undone or made.
 */
public class APSettleServiceImpl {

    private static final String SETTLE = "ap_settlerecord";

    private static final String FINAP = "ap_finapbill";

    public List<Long> unSettle(String entity, Long[] ids) {
        QFilter ofBills = new QFilter("mainbillentity", "=", entity).and(new QFilter("mainbillid", "in", ids))
                .or(new QFilter("entry.billentity", "=", entity).and(new QFilter("entry.billid", "in", ids)));
        List<Long> recordIds = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(SETTLE,
                "id,mainbillentity,mainbillid,settleamt,entry", new QFilter[] {ofBills})) {
            giveBack(record.getString("mainbillentity"), record.get("mainbillid"), record.getBigDecimal("settleamt"));
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                giveBack(row.getString("billentity"), row.get("billid"), row.getBigDecimal("settleamt"));
            }
            recordIds.add(record.getLong("id"));
        }
        if (!recordIds.isEmpty()) {
            DeleteServiceHelper.delete(SETTLE, new QFilter[] {new QFilter("id", "in", recordIds)});
        }
        return recordIds;
    }

    public List<Long> paySettle(Long payBillId, BigDecimal amount) {
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        List<Long> recordIds = new ArrayList<>();
        BigDecimal left = amount;
        for (DynamicObject row : payBill.getDynamicObjectCollection("entry")) {
            DynamicObject payable = FINAP.equals(row.getString("e_corebilltype"))
                    ? BusinessDataServiceHelper.loadSingle(row.get("e_corebillid"), FINAP) : null;
            BigDecimal share = payable == null ? BigDecimal.ZERO : left.min(payable.getBigDecimal("unsettleamount"));
            if (share.signum() > 0) {
                recordIds.add(settle(SETTLE, payable, payBill, row.getLong("id"), share));
                left = left.subtract(share);
            }
        }
        return recordIds;
    }

    /**
     * Stores a settle record of the main bill against a bill's row, the amount on both, and settles both bills by it.
     * Returns the record's id.
     */
    public static long settle(String settleEntity, DynamicObject main, DynamicObject bill, long billEntryId,
            BigDecimal amount) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(settleEntity);
        record.set("settledate", new Date());
        record.set("mainbillentity", main.getDataEntityType().getName());
        record.set("mainbillid", main.getPkValue());
        record.set("mainbillnum", main.getString("billno"));
        record.set("settleamt", amount);
        record.set("isvoucher", false);
        DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
        row.set("billentity", bill.getDataEntityType().getName());
        row.set("billid", bill.getPkValue());
        row.set("billnum", bill.getString("billno"));
        row.set("billentryid", billEntryId);
        row.set("settleamt", amount);
        addSettled(main, amount);
        addSettled(bill, amount);
        SaveServiceHelper.save(new DynamicObject[] {record});
        SaveServiceHelper.save(new DynamicObject[] {main, bill});
        return record.getLong("id");
    }

    /** Adds an amount to a bill's settled amount (settleamount up, unsettleamount down, settlestatus). */
    static void addSettled(DynamicObject bill, BigDecimal amount) {
        BigDecimal settled = bill.getBigDecimal("settleamount").add(amount);
        BigDecimal unsettled = bill.getBigDecimal("unsettleamount").subtract(amount);
        bill.set("settleamount", settled);
        bill.set("unsettleamount", unsettled);
        bill.set("settlestatus",
                unsettled.signum() == 0 ? "settled" : settled.signum() == 0 ? "unsettle" : "partsettle");
    }

    private static void giveBack(String entity, Object billId, BigDecimal amount) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
        if (bill != null) {
            addSettled(bill, amount.negate());
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
    }
}
