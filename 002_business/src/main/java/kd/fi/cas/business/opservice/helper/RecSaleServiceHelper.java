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
 * 收款、取消收款时把核心单据为销售订单、销售合同的收款金额回写给供应链
 */
public class RecSaleServiceHelper {

    private static final Log logger = LogFactory.getLog(RecSaleServiceHelper.class);

    private static final String SAL_ORDER = "sm_salorder";

    private static final String SAL_CONTRACT = "conm_salcontract";

    /**
     * @param recBills 收款单
     * @param isRec true-收款，false-取消收款
     */
    public static void convertSaleAndContract(DynamicObject[] recBills, boolean isRec) {
        List<Map<String, Object>> orderRows = new ArrayList<>();
        List<Map<String, Object>> contractRows = new ArrayList<>();
        for (DynamicObject recBill : recBills) {
            for (DynamicObject entry : recBill.getDynamicObjectCollection("entry")) {
                String coreBillType = entry.getString("e_corebilltype");
                if (entry.getLong("e_corebillid") == 0L
                        || !(SAL_ORDER.equals(coreBillType) || SAL_CONTRACT.equals(coreBillType))) {
                    continue;
                }
                BigDecimal amount = entry.getBigDecimal("e_actamt");
                Map<String, Object> row = new HashMap<>(12);
                row.put("corebilltype", coreBillType);
                row.put("corebillid", entry.getLong("e_corebillid"));
                row.put("corebillno", entry.getString("e_corebillno"));
                row.put("corebillentryid", entry.getLong("e_corebillentryid"));
                row.put("amount", isRec ? amount : amount.negate());
                row.put("localamt", isRec ? entry.getBigDecimal("e_localamt") : entry.getBigDecimal("e_localamt").negate());
                row.put("recbillid", recBill.getLong("id"));
                row.put("recbillno", recBill.getString("billno"));
                row.put("recbillentryid", entry.getLong("id"));
                row.put("operate", isRec ? "rec" : "cancelRec");
                if (SAL_ORDER.equals(coreBillType)) {
                    orderRows.add(row);
                } else {
                    contractRows.add(row);
                }
            }
        }
        if (!orderRows.isEmpty()) {
            logger.info("RecSaleServiceHelper sale order rows: " + orderRows.size());
            DispatchServiceHelper.invokeBizService("scm", "sm", "SalOrderService", "updateRecAmount",
                    new Object[] { orderRows });
        }
        if (!contractRows.isEmpty()) {
            logger.info("RecSaleServiceHelper sale contract rows: " + contractRows.size());
            DispatchServiceHelper.invokeBizService("scm", "conm", "ContractService", "updateRecAmount",
                    new Object[] { contractRows });
        }
    }
}
