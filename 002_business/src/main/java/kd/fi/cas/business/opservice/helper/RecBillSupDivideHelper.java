/*
 * Marks receipt entries as divided to their settlement org and stamps them with a batch number.
 * Save and receive both use the private divide routine, which numbers a new batch one above the
 * highest numeric batch already on the bill. Only the save path persists the bill; receive and
 * cancel change the object in memory.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 收款单组织清分：收款单分录按结算组织清分，清分后的分录记录清分状态和清分批次
 */
public class RecBillSupDivideHelper {

    /**
     * 未清分
     */
    private static final String UNDIVIDED = "0";

    /**
     * 已清分
     */
    private static final String DIVIDED = "1";

    /**
     * 保存时执行组织清分：把已指定结算组织且未清分的分录清分到结算组织，并保存收款单
     */
    public static void recBillSaveOrgsDivideOp(DynamicObject recBill) {
        // Saves only when at least one entry changed, so an unchanged bill is not written again.
        if (divide(recBill)) {
            SaveServiceHelper.save(new DynamicObject[] { recBill });
        }
    }

    /**
     * 保存时取消所选分录的组织清分
     *
     * @param recBill 收款单
     * @param selectEntryList 取消清分的分录id
     */
    public static void recBillSaveOpDoCancelDivideOp(DynamicObject recBill, List<Long> selectEntryList) {
        if (selectEntryList == null || selectEntryList.isEmpty()) {
            return;
        }
        // Only listed entries that are already divided are reset; listed ids not on the bill or
        // not divided are ignored. The bill is not saved here.
        for (DynamicObject entry : recBill.getDynamicObjectCollection("entry")) {
            if (selectEntryList.contains(entry.getLong("id")) && DIVIDED.equals(entry.getString("e_dividestatus"))) {
                entry.set("e_dividestatus", UNDIVIDED);
                entry.set("e_orgsdividebatch", null);
            }
        }
    }

    /**
     * 收款时执行组织清分（收款单已启用组织清分）
     */
    public static void recBillRecOpDoDivideOp(DynamicObject recBill) {
        // Unlike the save path, the divided bill is not saved here.
        if (recBill.getBoolean("isorgsdivide")) {
            divide(recBill);
        }
    }

    /**
     * 清分未清分的分录，同一次清分的分录使用同一批次号
     *
     * @return 是否有分录被清分
     */
    private static boolean divide(DynamicObject recBill) {
        DynamicObjectCollection entries = recBill.getDynamicObjectCollection("entry");
        long lastBatch = 0L;
        for (DynamicObject entry : entries) {
            String batch = entry.getString("e_orgsdividebatch");
            // Non-numeric or empty batch values are ignored. Example: batches "1", "3" and "x"
            // give a next batch of 4, and a bill with none gives 1. A digit string beyond the long
            // range makes parseLong throw.
            if (batch != null && batch.matches("\\d+")) {
                lastBatch = Math.max(lastBatch, Long.parseLong(batch));
            }
        }
        String batchNo = String.valueOf(lastBatch + 1);
        boolean divided = false;
        for (DynamicObject entry : entries) {
            // An entry without a settlement org is skipped and stays undivided. An entry that is
            // already divided keeps its old batch.
            if (entry.getDynamicObject("e_settleorg") != null && !DIVIDED.equals(entry.getString("e_dividestatus"))) {
                entry.set("e_dividestatus", DIVIDED);
                entry.set("e_orgsdividebatch", batchNo);
                divided = true;
            }
        }
        return divided;
    }
}
