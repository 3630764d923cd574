/*
 * Sends receipt or cancel-receipt amounts for entries whose core bill is a sales order or sales
 * contract to the supply chain. It delegates to ScmWriteBackHelper with the rec kind, so the rows
 * carry recbill fields and updateRecAmount is called.
 */
package kd.fi.cas.business.opservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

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
        ScmWriteBackHelper.writeBack(recBills, isRec, "rec", SAL_ORDER, SAL_CONTRACT, "sm", "SalOrderService", logger,
                "RecSaleServiceHelper sale");
    }
}
