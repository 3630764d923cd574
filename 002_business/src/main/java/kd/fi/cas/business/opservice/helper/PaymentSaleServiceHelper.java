package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 付款、取消付款时把核心单据为采购订单、采购合同的付款金额回写给供应链
 */
public class PaymentSaleServiceHelper {

    private static final Log logger = LogFactory.getLog(PaymentSaleServiceHelper.class);

    private static final String PUR_ORDER = "pm_purorderbill";

    private static final String PUR_CONTRACT = "conm_purcontract";

    /**
     * @param payBills 付款单
     * @param isPay true-付款，false-取消付款
     */
    public static void convertPur(DynamicObject[] payBills, boolean isPay) {
        List<Map<String, Object>> orderRows = new ArrayList<>();
        List<Map<String, Object>> contractRows = new ArrayList<>();
        for (DynamicObject payBill : payBills) {
            for (DynamicObject entry : payBill.getDynamicObjectCollection("entry")) {
                String coreBillType = entry.getString("e_corebilltype");
                if (entry.getLong("e_corebillid") == 0L
                        || !(PUR_ORDER.equals(coreBillType) || PUR_CONTRACT.equals(coreBillType))) {
                    continue;
                }
                BigDecimal amount = entry.getBigDecimal("e_actamt");
                Map<String, Object> row = new HashMap<>(12);
                row.put("corebilltype", coreBillType);
                row.put("corebillid", entry.getLong("e_corebillid"));
                row.put("corebillno", entry.getString("e_corebillno"));
                row.put("corebillentryid", entry.getLong("e_corebillentryid"));
                row.put("amount", isPay ? amount : amount.negate());
                row.put("localamt", isPay ? entry.getBigDecimal("e_localamt") : entry.getBigDecimal("e_localamt").negate());
                row.put("paybillid", payBill.getLong("id"));
                row.put("paybillno", payBill.getString("billno"));
                row.put("paybillentryid", entry.getLong("id"));
                row.put("operate", isPay ? "pay" : "cancelPay");
                if (PUR_ORDER.equals(coreBillType)) {
                    orderRows.add(row);
                } else {
                    contractRows.add(row);
                }
            }
        }
        if (!orderRows.isEmpty()) {
            logger.info("PaymentSaleServiceHelper purchase order rows: " + orderRows.size());
            DispatchServiceHelper.invokeBizService("scm", "pm", "PurOrderService", "updatePayAmount",
                    new Object[] { orderRows });
        }
        if (!contractRows.isEmpty()) {
            logger.info("PaymentSaleServiceHelper purchase contract rows: " + contractRows.size());
            DispatchServiceHelper.invokeBizService("scm", "conm", "ContractService", "updatePayAmount",
                    new Object[] { contractRows });
        }
    }
}
