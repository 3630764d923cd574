/*
 * Writes operation logs for receipt bills into cas_recbilloplog. Each log copies the bill's id,
 * number, org, status, received amount and payee date, next to the operation type and name fixed
 * at construction.
 */
package kd.fi.cas.business.service.oplog.recoplog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 收款单操作日志：每张收款单每次操作记录一条日志（操作类型、操作人、操作时间及收款信息）
 */
public class RecBillOpLogImpl implements IRecBillOpLog {

    private static final String LOG_ENTITY = "cas_recbilloplog";

    private final String opType;

    private final String opName;

    public RecBillOpLogImpl(String opType, String opName) {
        this.opType = opType;
        this.opName = opName;
    }

    @Override
    public void doRecOpLog(DynamicObject recBill) {
        // The single-bill form delegates to the array form, so both paths build and save logs the
        // same way.
        doRecOpLog(new DynamicObject[] { recBill });
    }

    @Override
    public void doRecOpLog(DynamicObject[] recBills) {
        // Null or empty input returns without touching the database.
        if (recBills == null || recBills.length == 0) {
            return;
        }
        // Time and user are read once, so every log from one call carries the same operation time
        // and operator.
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> logs = new ArrayList<>(recBills.length);
        for (DynamicObject recBill : recBills) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
            log.set("recbillid", recBill.getLong("id"));
            log.set("billno", recBill.getString("billno"));
            log.set("org", recBill.get("org"));
            log.set("optype", opType);
            log.set("opname", opName);
            log.set("billstatus", recBill.getString("billstatus"));
            log.set("actrecamt", recBill.getBigDecimal("actrecamt"));
            log.set("payeedate", recBill.getDate("payeedate"));
            log.set("operator", userId);
            log.set("optime", now);
            logs.add(log);
        }
        // All logs from one call are saved in a single save call.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
