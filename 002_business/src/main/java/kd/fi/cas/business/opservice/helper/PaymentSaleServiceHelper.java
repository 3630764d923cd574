/*
 * Sends payment or cancel-payment amounts for entries whose core bill is a purchase order or
 * purchase contract to the supply chain. It delegates to ScmWriteBackHelper with the pay kind, so
 * the rows carry paybill fields and updatePayAmount is called.
 */
package kd.fi.cas.business.opservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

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
        ScmWriteBackHelper.writeBack(payBills, isPay, "pay", PUR_ORDER, PUR_CONTRACT, "pm", "PurOrderService", logger,
                "PaymentSaleServiceHelper purchase");
    }
}
