/*
 * Writes received amounts back to core bills, or checks that a write-back would not over-collect,
 * for receipt bills and claim bills. Entries are grouped by core bill type, with only the four
 * listed types taking part. One write-back task is created per group with the matching consumer
 * class. In validation mode the consumer runs the task directly and the result goes to the
 * validation helper; otherwise the task helper executes it.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.business.writeback.RecClaimWriteBackConsumer;
import kd.fi.cas.business.writeback.RecWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackConfigInvoker;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.helper.CasHelper;

/**
 * 收款单、认领单按核心单据（报销单、财务应收单、销售订单）反写收款金额，或校验是否超额收款
 */
public class RecBillOverAmountHelper {

    /**
     * 需要反写收款金额的核心单据类型
     */
    private static final List<String> CORE_BILL_TYPES = Arrays.asList("fr_glreim_paybill", "fr_glreim_recbill",
            "ar_finarbill", "sm_salorder");

    /**
     * 按分录的核心单据类型分组反写（或反写校验）
     *
     * @param bill 收款单或认领单
     * @param operation 反写操作
     * @param isValidate true-反写校验，校验不通过时抛出异常；false-反写并记录反写任务
     */
    public static void getWriteBackVad(DynamicObject bill, WriteBackOperateEnum operation, boolean isValidate) {
        String entityName = bill.getDataEntityType().getName();
        // Claim bills use the claim consumer and the entryentity collection; any other entity is
        // treated as a receipt bill with entry.
        boolean isClaim = "cas_claimbill".equals(entityName);
        Class<? extends WriteBackConfigInvoker> consumer = isClaim ? RecClaimWriteBackConsumer.class
                : RecWriteBackConsumer.class;
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(isClaim ? "entryentity" : "entry");
        // Insertion order keeps the groups in the order each core type first appears. For example,
        // rows typed fr_glreim_paybill, sm_salorder, fr_glreim_paybill give two tasks, the first
        // holding rows one and three.
        Map<String, List<DynamicObject>> entriesByCore = new LinkedHashMap<>();
        for (DynamicObject entry : entries) {
            String coreBillType = entry.getString("e_corebilltype");
            if (CORE_BILL_TYPES.contains(coreBillType)) {
                entriesByCore.computeIfAbsent(coreBillType, k -> new ArrayList<>()).add(entry);
            }
        }
        for (Map.Entry<String, List<DynamicObject>> coreEntries : entriesByCore.entrySet()) {
            String coreBillType = coreEntries.getKey();
            WriteBackTask task = WriteBackTaskHelper.createTask(bill, coreBillType, operation, consumer, null);
            DynamicObjectCollection subEntries = new DynamicObjectCollection();
            subEntries.addAll(coreEntries.getValue());
            task.setEntrys(subEntries);
            List<Object> entryPks = new ArrayList<>();
            for (DynamicObject entry : coreEntries.getValue()) {
                if (CasHelper.isNotEmpty(entry.getPkValue())) {
                    entryPks.add(entry.getPkValue());
                }
            }
            // Entry keys are passed only when every row in the group has a non-empty one; a group
            // with any empty key carries no entryPks.
            if (entryPks.size() == coreEntries.getValue().size()) {
                Map<String, Object> customParams = new LinkedHashMap<>();
                customParams.put("entryPks", entryPks);
                task.setCustomParams(customParams);
            }
            if (isValidate) {
                Object result = newConsumer(consumer).consumeTask(task);
                WriteBackValidateHelper.WriteBackResultDeal(bill, result, coreBillType, operation);
            } else {
                WriteBackTaskHelper.execute(task, consumer);
            }
        }
    }

    private static WriteBackConfigInvoker newConsumer(Class<? extends WriteBackConfigInvoker> consumer) {
        try {
            // The consumer is created by reflection and needs an accessible no-argument
            // constructor; a failure becomes an IllegalStateException.
            return consumer.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
