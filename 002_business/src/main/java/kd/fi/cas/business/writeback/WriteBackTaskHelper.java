/*
 * Creates write-back tasks from cashier bills or from WriteBackTaskInfo, and runs them through a
 * consumer class created by reflection. Single tasks go through execute and consumeTask; grouped
 * tasks go through executeList and consumeTaskList. Each outcome is recorded as rows of
 * cas_writebacktask, saved in a new transaction of its own. On failure the exception is rethrown
 * after recording, so the caller still sees it.
 */
package kd.fi.cas.business.writeback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.info.WriteBackTaskInfo;

/**
 * 反写任务：创建任务、交给反写消费者执行，并在反写任务表中记录执行结果
 */
public class WriteBackTaskHelper {

    private static final Log logger = LogFactory.getLog(WriteBackTaskHelper.class);

    private static final String TASK_ENTITY = "cas_writebacktask";

    /**
     * 执行结果：成功
     */
    private static final String RESULT_SUCCESS = "1";

    /**
     * 执行结果：失败
     */
    private static final String RESULT_FAIL = "0";

    /**
     * Upper bound on the stored message length, applied by subMessage.
     */
    private static final int MSG_MAX_LENGTH = 2000;

    /**
     * 添加实时反写任务：立即反写源单
     *
     * @param bill 目标单据（出纳单据）
     * @param sourceEntityKey 源单标识
     * @param operation 反写操作
     * @param consumer 反写消费者
     * @return 反写服务的返回结果
     */
    public static <T extends WriteBackTaskConsumer> Object addRealtimeTask(DynamicObject bill, String sourceEntityKey,
            WriteBackOperateEnum operation, Class<T> consumer) {
        return addRealtimeTask(bill, sourceEntityKey, operation, consumer, null);
    }

    public static <T extends WriteBackTaskConsumer> Object addRealtimeTask(DynamicObject bill, String sourceEntityKey,
            WriteBackOperateEnum operation, Class<T> consumer, Map<String, Object> customParams) {
        // A null bill or an empty source key returns null without creating, running or recording a
        // task.
        if (bill == null || CasHelper.isEmpty(sourceEntityKey)) {
            return null;
        }
        WriteBackTask task = createTask(bill, sourceEntityKey, operation, consumer, customParams);
        return execute(task, consumer);
    }

    /**
     * 添加实时批量反写任务：多张目标单据作为一个任务反写同一源单类型
     */
    public static <T extends WriteBackTaskConsumer> Object batchAddRealtimeTask(DynamicObject[] bills,
            String sourceEntityKey, WriteBackOperateEnum operation, Class<T> consumer,
            Map<String, Object> customParams) {
        if (bills == null || bills.length == 0 || CasHelper.isEmpty(sourceEntityKey)) {
            return null;
        }
        // Entity key, pk and entries come from the first bill. billPks then lists every bill's id,
        // so recording writes one row per bill.
        WriteBackTask task = createTask(bills[0], sourceEntityKey, operation, consumer, customParams);
        Long[] billPks = new Long[bills.length];
        for (int i = 0; i < bills.length; i++) {
            billPks[i] = bills[i].getLong("id");
        }
        task.setBillPks(billPks);
        return execute(task, consumer);
    }

    /**
     * 批量添加实时反写任务：按目标单据类型和源单类型分组，每组一次调用反写服务
     */
    public static <T extends WriteBackTaskConsumer> void batchAddRealtimeTaskList(List<WriteBackTaskInfo> taskInfos,
            WriteBackOperateEnum operation, Class<T> consumer) {
        if (taskInfos == null || taskInfos.isEmpty()) {
            return;
        }
        Map<String, List<WriteBackTask>> groups = new LinkedHashMap<>();
        for (WriteBackTaskInfo taskInfo : taskInfos) {
            // Task infos without a source entity are skipped.
            if (CasHelper.isEmpty(taskInfo.getSourceEntity())) {
                continue;
            }
            WriteBackTask task = createTask(taskInfo, operation, consumer);
            String key = task.getEntityKey() + "|" + task.getSourceEntityKey();
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(task);
        }
        // Groups run in first-seen order with one consumer call each. Because failures are
        // rethrown, a failing group stops the groups after it.
        for (List<WriteBackTask> tasks : groups.values()) {
            executeList(tasks, consumer);
        }
    }

    /**
     * 由目标单据创建反写任务
     */
    public static <T extends WriteBackTaskConsumer> WriteBackTask createTask(DynamicObject bill,
            String sourceEntityKey, WriteBackOperateEnum operation, Class<T> consumer,
            Map<String, Object> customParams) {
        // The consumer is stored by class name, and the entries are read from the bill through
        // getEntrys.
        String entityKey = bill.getDataEntityType().getName();
        WriteBackTask task = new WriteBackTask();
        task.setBillPk(bill.getPkValue());
        task.setEntityKey(entityKey);
        task.setSourceEntityKey(sourceEntityKey);
        task.setOperation(operation);
        task.setConsumerString(consumer.getName());
        task.setCustomParams(customParams);
        task.setEntrys(getEntrys(bill));
        return task;
    }

    private static <T extends WriteBackTaskConsumer> WriteBackTask createTask(WriteBackTaskInfo taskInfo,
            WriteBackOperateEnum operation, Class<T> consumer) {
        WriteBackTask task = new WriteBackTask();
        task.setBillPk(taskInfo.getBillId());
        task.setEntityKey(taskInfo.getDataEntity());
        task.setSourceEntityKey(taskInfo.getSourceEntity());
        task.setOperation(operation);
        task.setConsumerString(consumer.getName());
        Map<String, Object> customParams = new HashMap<>();
        if (taskInfo.getParam() != null) {
            customParams.putAll(taskInfo.getParam());
        }
        // 付款排程退回参数
        if (CasHelper.isNotEmpty(taskInfo.getIsPayScheBack())) {
            // These keys are added only when isPayScheBack is non-empty, and they override
            // same-named keys copied from the param map.
            customParams.put("isPayScheBack", taskInfo.getIsPayScheBack());
            customParams.put("payScheOPType", taskInfo.getPayScheOPType());
            customParams.put("payScheRelease", taskInfo.getPayScheRelease());
        }
        // An empty parameter map is stored as null.
        task.setCustomParams(customParams.isEmpty() ? null : customParams);
        Object info = customParams.get("info");
        // Entries are set only when the params carry an info bill; otherwise the task has none.
        if (info instanceof DynamicObject) {
            task.setEntrys(getEntrys((DynamicObject) info));
        }
        return task;
    }

    /**
     * 执行单个反写任务
     */
    public static <T extends WriteBackTaskConsumer> Object execute(WriteBackTask task, Class<T> consumer) {
        // A new consumer instance is made per call. Only runtime exceptions are recorded, and they
        // are then rethrown unchanged.
        WriteBackTaskConsumer instance = newConsumer(consumer);
        List<WriteBackTask> tasks = Collections.singletonList(task);
        try {
            Object ret = instance.consumeTask(task);
            recordSucc(tasks, ret);
            return ret;
        } catch (RuntimeException e) {
            recordException(tasks, e);
            throw e;
        }
    }

    private static <T extends WriteBackTaskConsumer> Object executeList(List<WriteBackTask> tasks, Class<T> consumer) {
        WriteBackTaskConsumer instance = newConsumer(consumer);
        try {
            Object ret = instance.consumeTaskList(tasks);
            recordSucc(tasks, ret);
            return ret;
        } catch (RuntimeException e) {
            recordException(tasks, e);
            throw e;
        }
    }

    /**
     * 记录反写成功
     *
     * @param tasks 反写任务
     * @param ret 反写服务的返回结果
     */
    public static void recordSucc(List<WriteBackTask> tasks, Object ret) {
        // The consumer's return value, as a string, becomes the stored message; a null return
        // stays null.
        record(tasks, RESULT_SUCCESS, ret == null ? null : String.valueOf(ret));
    }

    /**
     * 记录反写失败（独立事务，反写所在事务回滚时记录仍保留）
     */
    public static void recordException(List<WriteBackTask> tasks, Exception e) {
        // An exception without a message is recorded under its class name.
        String message = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
        logger.info(String.format("反写失败：%s", message));
        record(tasks, RESULT_FAIL, message);
    }

    private static void record(List<WriteBackTask> tasks, String result, String message) {
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        Date now = new Date();
        List<DynamicObject> records = new ArrayList<>();
        for (WriteBackTask task : tasks) {
            // One row per bill pk, so a batch task of three bills writes three rows.
            for (Object billPk : getBillPks(task)) {
                DynamicObject record = null;
                // An existing row is reused only for a single-pk task that already has an id, so
                // its execute count keeps rising. Otherwise a new row starts at 0.
                if (task.getId() != null && task.getBillPks() == null) {
                    record = BusinessDataServiceHelper.loadSingle(task.getId(), TASK_ENTITY);
                }
                if (record == null) {
                    record = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY);
                    record.set("createtime", now);
                    record.set("executecount", 0);
                }
                record.set("billid", billPk);
                record.set("entitykey", task.getEntityKey());
                record.set("sourceentitykey", task.getSourceEntityKey());
                record.set("operation", task.getOperation() == null ? null : task.getOperation().getValue());
                record.set("consumer", task.getConsumerString());
                record.set("result", result);
                record.set("message", subMessage(message));
                record.set("lastexecutetime", now);
                // Example: a new row is saved with count 1, and a second recording of the same
                // single task loads it and saves 2.
                record.set("executecount", record.getInt("executecount") + 1);
                records.add(record);
            }
        }
        // The save runs in its own transaction named writeBackTaskRecord, separate from the
        // caller's.
        try (TXHandle tx = TX.requiresNew("writeBackTaskRecord")) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        // Only a single task with a single pk gets the saved row's id, and that id is what lets
        // the next record call find and update the row.
        if (tasks.size() == 1 && tasks.get(0).getBillPks() == null && records.size() == 1) {
            tasks.get(0).setId(records.get(0).getLong("id"));
        }
    }

    private static List<Object> getBillPks(WriteBackTask task) {
        List<Object> pks = new ArrayList<>();
        // A non-empty billPks array wins; otherwise the single billPk is used, even when it is
        // null.
        if (task.getBillPks() != null && task.getBillPks().length > 0) {
            Collections.addAll(pks, (Object[]) task.getBillPks());
        } else {
            pks.add(task.getBillPk());
        }
        return pks;
    }

    private static String subMessage(String message) {
        if (message == null || message.length() <= MSG_MAX_LENGTH) {
            return message;
        }
        // Example: a 2500-character message is stored as its first 2000 characters.
        return message.substring(0, MSG_MAX_LENGTH);
    }

    private static DynamicObjectCollection getEntrys(DynamicObject bill) {
        // Claim bills keep their entries under entryentity, and every other entity uses entry.
        String entryName = "cas_claimbill".equals(bill.getDataEntityType().getName()) ? "entryentity" : "entry";
        return bill.getDynamicObjectCollection(entryName);
    }

    private static WriteBackTaskConsumer newConsumer(Class<? extends WriteBackTaskConsumer> consumer) {
        try {
            // The consumer class needs an accessible no-argument constructor, and reflection
            // failures are wrapped in IllegalStateException.
            return consumer.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
