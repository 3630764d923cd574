package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the receivables app's listener on receipt bills (RecBillListener): when receipt bills are received,
 * each entry row whose core bill is a financial receivable bill (ar_finarbill) settles its actual amount against that
 * bill: one settle record (ar_settlerecord: the receivable bill as main bill, the receipt bill as its entry's bill)
 * and the bill's settled / unsettled amounts. When receipt is cancelled, those records are deleted and the amounts
 * given back.
 */
public class RecBillListenerImpl {

    private static final String SETTLE = "ar_settlerecord";

    private static final String FINAR = "ar_finarbill";

    public void rec(List<Long> recBillIds) {
        DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill", "id,billno,entry",
                new QFilter[] {new QFilter("id", "in", recBillIds)});
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject recBill : recBills) {
            for (DynamicObject entry : recBill.getDynamicObjectCollection("entry")) {
                if (!FINAR.equals(entry.getString("e_corebilltype")) || entry.get("e_corebillid") == null) {
                    continue;
                }
                DynamicObject arBill = BusinessDataServiceHelper.loadSingle(entry.get("e_corebillid"), FINAR);
                if (arBill == null) {
                    continue;
                }
                BigDecimal amount = entry.getBigDecimal("e_actamt");
                addSettled(arBill, amount);
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(SETTLE);
                record.set("mainbillentity", FINAR);
                record.set("mainbillid", arBill.getLong("id"));
                record.set("mainbillnum", arBill.getString("billno"));
                record.set("settleamt", amount);
                record.set("isvoucher", false);
                record.set("iswrittenoff", true);
                DynamicObjectCollection rows = record.getDynamicObjectCollection("entry");
                DynamicObject row = rows.addNew();
                row.set("billentity", "cas_recbill");
                row.set("billid", recBill.getLong("id"));
                row.set("billnum", recBill.getString("billno"));
                row.set("billentryid", entry.getLong("id"));
                row.set("settleamt", amount);
                row.set("e_hadwrittenoff", true);
                records.add(record);
            }
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    public void cancelRec(List<Long> recBillIds) {
        DynamicObject[] records = BusinessDataServiceHelper.load(SETTLE, "id,mainbillentity,mainbillid,entry",
                new QFilter[] {new QFilter("entry.billentity", "=", "cas_recbill"),
                        new QFilter("entry.billid", "in", recBillIds)});
        List<Object> ids = new ArrayList<>();
        for (DynamicObject record : records) {
            if (FINAR.equals(record.getString("mainbillentity"))) {
                DynamicObject arBill = BusinessDataServiceHelper.loadSingle(record.get("mainbillid"), FINAR);
                if (arBill != null) {
                    addSettled(arBill, record.getBigDecimal("settleamt").negate());
                }
            }
            ids.add(record.getPkValue());
        }
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(SETTLE, new QFilter[] {new QFilter("id", "in", ids)});
        }
    }

    private static void addSettled(DynamicObject arBill, BigDecimal amount) {
        BigDecimal settled = arBill.getBigDecimal("settleamount").add(amount);
        arBill.set("settleamount", settled);
        arBill.set("unsettleamount", arBill.getBigDecimal("recamount").subtract(settled));
        SaveServiceHelper.save(new DynamicObject[] {arBill});
    }
}
