/*
 * Builds one write-back row per bill entry whose core bill is the given order or contract type. It
 * splits the rows into an order list and a contract list and hands each non-empty list to a
 * supply-chain service in one call. Cancelling sends the same rows with negated amounts. The class
 * is package-private with a private constructor, so it is reachable only from this package through
 * its static method.
 */
package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 收付款、取消收付款时把核心单据为订单、合同的金额回写给供应链（付款单回写采购，收款单回写销售）
 */
final class ScmWriteBackHelper {

    private ScmWriteBackHelper() {
    }

    /**
     * @param bills        付款单或收款单
     * @param isDo         true-付款（收款），false-取消付款（取消收款）
     * @param kind         pay-付款，rec-收款：回写行的单据字段前缀、操作和服务方法由此得出
     * @param orderType    订单标识
     * @param contractType 合同标识
     * @param orderApp     订单服务所在应用
     * @param orderService 订单服务
     * @param logger       调用方的日志
     * @param logPrefix    日志前缀
     */
    static void writeBack(DynamicObject[] bills, boolean isDo, String kind, String orderType, String contractType,
            String orderApp, String orderService, Log logger, String logPrefix) {
        // Capitalizes the kind for derived names: pay gives Pay, so the cancel operate is
        // cancelPay and the method is updatePayAmount; rec gives updateRecAmount.
        String kindName = Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
        List<Map<String, Object>> orderRows = new ArrayList<>();
        List<Map<String, Object>> contractRows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                String coreBillType = entry.getString("e_corebilltype");
                // Entries without a core bill id, or with any other core bill type, are skipped.
                if (entry.getLong("e_corebillid") == 0L
                        || !(orderType.equals(coreBillType) || contractType.equals(coreBillType))) {
                    continue;
                }
                BigDecimal amount = entry.getBigDecimal("e_actamt");
                Map<String, Object> row = new HashMap<>(12);
                row.put("corebilltype", coreBillType);
                row.put("corebillid", entry.getLong("e_corebillid"));
                row.put("corebillno", entry.getString("e_corebillno"));
                row.put("corebillentryid", entry.getLong("e_corebillentryid"));
                // Cancelling sends negatives: an actual amount of 100 is written as -100, and the
                // local amount is negated the same way.
                row.put("amount", isDo ? amount : amount.negate());
                row.put("localamt", isDo ? entry.getBigDecimal("e_localamt") : entry.getBigDecimal("e_localamt").negate());
                // Bill fields are prefixed by the kind, for example paybillid or recbillid.
                row.put(kind + "billid", bill.getLong("id"));
                row.put(kind + "billno", bill.getString("billno"));
                row.put(kind + "billentryid", entry.getLong("id"));
                row.put("operate", isDo ? kind : "cancel" + kindName);
                if (orderType.equals(coreBillType)) {
                    orderRows.add(row);
                } else {
                    contractRows.add(row);
                }
            }
        }
        String method = "update" + kindName + "Amount";
        // No service is called for a list with no rows.
        if (!orderRows.isEmpty()) {
            logger.info(logPrefix + " order rows: " + orderRows.size());
            // Order rows go to the caller's order app and service; contract rows below always go
            // to the conm ContractService. Both are in the scm cloud.
            DispatchServiceHelper.invokeBizService("scm", orderApp, orderService, method, new Object[] { orderRows });
        }
        if (!contractRows.isEmpty()) {
            logger.info(logPrefix + " contract rows: " + contractRows.size());
            DispatchServiceHelper.invokeBizService("scm", "conm", "ContractService", method,
                    new Object[] { contractRows });
        }
    }
}
