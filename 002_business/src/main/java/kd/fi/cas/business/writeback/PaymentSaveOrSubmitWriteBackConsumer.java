/*
 * Builds write-back rows for payment bills on save or submit. Each row carries the bill under
 * info, pay-schedule values copied from the task's custom parameters, and the target pk, entity
 * and operation. The consumer is given a one-element array that holds the row list.
 */
package kd.fi.cas.business.writeback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.writeback.task.WriteBackTask;

/**
 * 付款单保存、提交时反写源单（暂存、提交状态）
 */
public class PaymentSaveOrSubmitWriteBackConsumer extends WriteBackConfigInvoker {

    private static final Log logger = LogFactory.getLog(PaymentSaveOrSubmitWriteBackConsumer.class);

    /**
     * These keys are copied from the custom parameters into each row when present; a key that is
     * present with a null value is still copied.
     */
    private static final String[] PASS_PARAMS = { "backReason", "isPayScheBack", "payScheOPType", "payScheRelease" };

    @Override
    protected Object[] getInvokeParams(WriteBackTask task) {
        List<Map<String, Object>> disposeData = new ArrayList<>();
        Map<String, Object> customParams = task.getCustomParams();
        Object infos = customParams == null ? null : customParams.get("infos");
        // An infos array makes one row per bill using each bill's own pk, and all of those rows
        // share the task's custom parameters.
        if (infos instanceof DynamicObject[]) {
            // 批量任务：每张付款单一行
            for (DynamicObject info : (DynamicObject[]) infos) {
                disposeData.add(genDisposeRow(task, info.getPkValue(), info, customParams));
            }
        } else {
            Object info = customParams == null ? null : customParams.get("info");
            // Otherwise one row is built from the info entry, which must be a DynamicObject or
            // absent. If info is absent, the row still holds pk, entity and operation.
            disposeData.add(genDisposeRow(task, task.getBillPk(), (DynamicObject) info, customParams));
        }
        return new Object[] { disposeData };
    }

    @Override
    protected Object[] getInvokeParamsList(List<WriteBackTask> taskList) {
        // One row per task, each built from that task's info entry.
        List<Map<String, Object>> disposeData = new ArrayList<>(taskList.size());
        for (WriteBackTask task : taskList) {
            Map<String, Object> customParams = task.getCustomParams();
            Object info = customParams == null ? null : customParams.get("info");
            disposeData.add(genDisposeRow(task, task.getBillPk(), (DynamicObject) info, customParams));
        }
        return new Object[] { disposeData };
    }

    private Map<String, Object> genDisposeRow(WriteBackTask task, Object targetPk, DynamicObject info,
            Map<String, Object> customParams) {
        Map<String, Object> disposeRowInfo = new HashMap<>();
        if (info != null) {
            disposeRowInfo.put("info", info);
            // Logging happens only when info is present, and it reads the source bill type and id
            // from it.
            logger.info("------反写参数：operate:" + task.getOperation().getValue() + ",sourceentity:"
                    + info.getString("sourcebilltype") + "源单ID:" + info.get("sourcebillid"));
        }
        if (customParams != null) {
            for (String key : PASS_PARAMS) {
                if (customParams.containsKey(key)) {
                    disposeRowInfo.put(key, customParams.get(key));
                }
            }
        }
        disposeRowInfo.put("targetpk", targetPk);
        disposeRowInfo.put("targetentity", "cas_paybill");
        disposeRowInfo.put("operation", task.getOperation().getValue());
        // 付款申请单同步服务按 operate 取反写操作
        disposeRowInfo.put("operate", task.getOperation().getValue());
        return disposeRowInfo;
    }
}
