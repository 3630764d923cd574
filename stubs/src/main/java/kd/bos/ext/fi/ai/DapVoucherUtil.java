package kd.bos.ext.fi.ai;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.QueryEngine;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the accounting platform's voucher tracker: the vouchers built from bills, as the stored tracker rows
 * (ai_daptracker: billtype, sourcebillid, voucherid) record them.
 */
public class DapVoucherUtil {

    public static Set<Long> getBuildVch(Collection<?> billIds, String entityName) {
        Set<Long> vouchers = new LinkedHashSet<>();
        if (billIds == null || billIds.isEmpty()) {
            return vouchers;
        }
        for (DynamicObject row : QueryEngine.find("ai_daptracker", new QFilter[] {
                new QFilter("billtype", "=", entityName), new QFilter("sourcebillid", "in", billIds)})) {
            long voucher = row.getLong("voucherid");
            if (voucher != 0L) {
                vouchers.add(voucher);
            }
        }
        return vouchers;
    }
}
