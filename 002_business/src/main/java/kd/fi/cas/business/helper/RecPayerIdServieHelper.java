/*
 * Copies each receipt bill's payer type and payer into the item payer fields. Bills are read in
 * id-ordered batches of 1000, and a batch is saved only if something in it changed.
 */
package kd.fi.cas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.CasHelper;

/**
 * 收款单付款人数据升级：历史收款单只记录了付款人类型和付款人，补齐多类别付款人字段
 */
public class RecPayerIdServieHelper {

    private static final Log logger = LogFactory.getLog(RecPayerIdServieHelper.class);

    private static final int BATCH_SIZE = 1000;

    /**
     * 分批升级收款单的付款人（itempayertype、itempayer），已升级的单据不再处理
     *
     * @return 升级的单据数
     */
    public static int recPayidUpdate() {
        int total = 0;
        long lastId = 0L;
        while (true) {
            // Each query resumes after the largest id already read, and bills with no payer are
            // excluded up front.
            QFilter filter = new QFilter("id", ">", lastId).and(new QFilter("payer", "!=", 0L));
            DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill",
                    "id,payer,payertype,itempayer,itempayertype", new QFilter[] { filter }, "id", BATCH_SIZE);
            if (recBills.length == 0) {
                break;
            }
            int updated = 0;
            for (DynamicObject recBill : recBills) {
                lastId = Math.max(lastId, recBill.getLong("id"));
                String payerType = recBill.getString("payertype");
                long payerId = recBill.getLong("payer");
                // Bills with no payer type or payer, or whose item payer already equals the payer,
                // are left alone; only the item payer id is compared, not its type.
                if (CasHelper.isEmpty(payerType) || payerId == 0L || recBill.getLong("itempayer") == payerId) {
                    continue;
                }
                recBill.set("itempayertype", payerType);
                recBill.set("itempayer", payerId);
                recBill.set("itempayer_id", payerId);
                updated++;
            }
            if (updated > 0) {
                SaveServiceHelper.save(recBills);
            }
            total += updated;
            // A short batch means no rows remain; for example, 2500 bills are read as 1000, 1000
            // and 500, stopping after the third.
            if (recBills.length < BATCH_SIZE) {
                break;
            }
        }
        logger.info(String.format("收款单付款人ID升级完成，升级单据数：%s", total));
        return total;
    }
}
