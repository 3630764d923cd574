/*
 * Turns a list of cashier bills into write-back tasks grouped by target entity and source bill
 * type, then hands each group to BatchWriteBackTxService through an eventual-consistency global
 * session. Grouping gives one registered call per group rather than one per bill. Bills that lack
 * a source bill type produce no task.
 */
package kd.fi.cas.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.pojo.TxServiceParam;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.helper.CasHelper;

/**
 * 批量反写：按源单类型分组创建反写任务，在当前事务提交后由最终一致性服务 BatchWriteBackTxService 执行
 */
public class WriteBackServiceImpl {

    private static final Log logger = LogFactory.getLog(WriteBackServiceImpl.class);

    private static final WriteBackServiceImpl INSTANCE = new WriteBackServiceImpl();

    private WriteBackServiceImpl() {
    }

    public static WriteBackServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 批量反写源单，没有源单的单据不反写
     *
     * @param bills 目标单据（出纳单据）
     * @param operation 反写操作
     * @param consumer 反写消费者
     */
    public <T extends WriteBackTaskConsumer> void batchWrite(List<DynamicObject> bills, WriteBackOperateEnum operation,
            Class<T> consumer) {
        if (bills == null || bills.isEmpty()) {
            return;
        }
        Map<String, List<WriteBackTask>> tasksBySource = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            String sourceBillType = bill.getString("sourcebilltype");
            // Bills with an empty source bill type are skipped, so a list made up only of such
            // bills registers nothing.
            if (CasHelper.isEmpty(sourceBillType)) {
                continue;
            }
            Map<String, Object> customParams = new HashMap<>(1);
            // The whole bill is put under the key info. Consumers such as
            // PaymentSaveOrSubmitWriteBackConsumer read it back from the custom parameters.
            customParams.put("info", bill);
            WriteBackTask task = WriteBackTaskHelper.createTask(bill, sourceBillType, operation, consumer,
                    customParams);
            // Example: a bill of entity cas_paybill with source type S goes into group
            // cas_paybill|S. The LinkedHashMap keeps the groups in first-seen order.
            String key = task.getEntityKey() + "|" + sourceBillType;
            tasksBySource.computeIfAbsent(key, k -> new ArrayList<>()).add(task);
        }
        for (List<WriteBackTask> tasks : tasksBySource.values()) {
            TxServiceParam param = new TxServiceParam();
            param.setWriteBackTaskList(tasks);
            List<String> billIds = new ArrayList<>(tasks.size());
            for (WriteBackTask task : tasks) {
                billIds.add(String.valueOf(task.getBillPk()));
            }
            logger.info(String.format("批量反写，源单标识：%s，反写操作：%s，单据：%s", tasks.get(0).getSourceEntityKey(),
                    operation.getValue(), billIds));
            // Each group begins its own asynchronous global session and registers the service with
            // that group's task list. The first task's source entity key serves as the service
            // key, and the bill pks serve as business info.
            ECGlobalSession.begin("cas_writeback", DBRoute.of("cas"), true);
            ECGlobalSession.setBusinessType("batchwrite");
            ECGlobalSession.setAsync(true);
            ECGlobalSession.setBusinessInfo(billIds);
            ECGlobalSession.register("fi", "cas", "BatchWriteBackTxService", param,
                    tasks.get(0).getSourceEntityKey(), "");
        }
    }
}
