package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the payables app's self-settle of payment bills (payself): each payment bill is settled against the
 * red (negative) bill at the same index. A settle record (ap_settlerecord: main bill, one entry row for the red bill,
 * the amount settled) is stored, and both bills take the amount as settled (settleamount up, unsettleamount down,
 * settlestatus). Returns the ids of the records made.
 */
public class PaySelfSettleServiceImpl {

    public List<Long> autoSettle(DynamicObject[] bills, DynamicObject[] redBills) {
        List<Long> recordIds = new ArrayList<>();
        for (int i = 0; i < bills.length && i < redBills.length; i++) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(bills[i].getPkValue(), "cas_paybill");
            DynamicObject red = BusinessDataServiceHelper.loadSingle(redBills[i].getPkValue(), "cas_paybill");
            if (bill == null || red == null) {
                continue;
            }
            BigDecimal amount = bill.getBigDecimal("actpayamt").abs().min(red.getBigDecimal("actpayamt").abs());
            if (amount.signum() == 0) {
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ap_settlerecord");
            record.set("settledate", new Date());
            record.set("settletype", "self");
            record.set("mainbillentity", "cas_paybill");
            record.set("mainbillid", bill.getPkValue());
            record.set("mainbillnum", bill.getString("billno"));
            record.set("settleamt", amount);
            record.set("isvoucher", false);
            DynamicObjectCollection rows = record.getDynamicObjectCollection("entry");
            DynamicObject row = rows.addNew();
            row.set("billentity", "cas_paybill");
            row.set("billid", red.getPkValue());
            row.set("billnum", red.getString("billno"));
            row.set("settleamt", amount.negate());
            APSettleServiceImpl.addSettled(bill, amount);
            APSettleServiceImpl.addSettled(red, amount.negate());
            SaveServiceHelper.save(new DynamicObject[] {record});
            SaveServiceHelper.save(new DynamicObject[] {bill, red});
            recordIds.add(record.getLong("id"));
        }
        return recordIds;
    }
}
