/*
 * Turns receipt-bill write-back tasks into parameter rows for the configured write-back call, one
 * row per task. Each row carries the bill key as targetpk, the fixed entity cas_recbill as
 * targetentity and the operation value. It also carries the DynamicObject found under the custom
 * parameter info when there is one. Both methods wrap the row list as the only element of the
 * returned array.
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
 * @description: 收款单提交暂存状态反写
 */
public class RecBillSaveOrSubmitWriteBackConsumer extends WriteBackConfigInvoker {

    private static final Log logger = LogFactory.getLog(RecBillSaveOrSubmitWriteBackConsumer.class);

    /**
     * Single-task form; the list it returns always holds exactly one row.
     */
    @Override
    protected Object[] getInvokeParams(WriteBackTask task) {
        List<Map<String, Object>> disposeData = new ArrayList<>();
        Map<String, Object> disposeRowInfo = new HashMap<>();
        Map<String, Object> customParams = task.getCustomParams();
        // Custom parameters and the info entry are both optional; without them the row still goes
        // out, just with no info key.
        if (null!=customParams){
            Object o_info = customParams.get("info");
            if(o_info != null){
                DynamicObject info = (DynamicObject)o_info;
                disposeRowInfo.put("info",info);
                logger.info("------反写参数：operate:"+ task.getOperation().getValue()+",sourceentity:"+info.getString("sourcebilltype")+"源单ID:"+ info.get("sourcebillid"));
            }
        }
        Object pk = task.getBillPk();
        disposeRowInfo.put("targetpk",pk);
        // The target entity is fixed here rather than read from the task.
        disposeRowInfo.put("targetentity", "cas_recbill");
        disposeRowInfo.put("operation", task.getOperation().getValue());
        disposeData.add(disposeRowInfo);
        logger.info("------反写参数：operate:"+ task.getOperation().getValue());
        return new Object[]{disposeData};
    }

    /**
     * Batch form of the method above: builds the same row for every task in list order, so an
     * empty task list yields an array holding an empty list.
     */
    @Override
    protected Object[] getInvokeParamsList(List<WriteBackTask> taskList) {
        List<Map<String, Object>> dispostData = new ArrayList<>(10);
        for(WriteBackTask task : taskList){
            Map<String, Object> disposeRowInfo = new HashMap<>();
            Map<String, Object> customParams = task.getCustomParams();
            if (null!=customParams){
                Object o_info = customParams.get("info");
                if(o_info != null){
                    DynamicObject info = (DynamicObject)o_info;
                    disposeRowInfo.put("info",info);
                    logger.info("------反写参数：operate:"+ task.getOperation().getValue()+",sourceentity:"+info.getString("sourcebilltype")+"源单ID:"+ info.get("sourcebillid"));
                }
            }
            Object pk = task.getBillPk();
            disposeRowInfo.put("targetpk",pk);
            disposeRowInfo.put("targetentity", "cas_recbill");
            disposeRowInfo.put("operation", task.getOperation().getValue());
            dispostData.add(disposeRowInfo);
            logger.info("------反写参数：operate:"+ task.getOperation().getValue());
        }
        return new Object[]{dispostData};
    }
}
