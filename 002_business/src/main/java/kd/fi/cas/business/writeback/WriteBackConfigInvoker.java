/*
 * Looks up the write-back service configured in cas_writebackconfig for a task's target entity,
 * source entity and enabled flag, and in some cases its operation, then calls that service through
 * DispatchServiceHelper. Before each lookup it tries to purge old write-back task records, using
 * an app-cache date so that the purge is skipped for the rest of the day once it succeeds. A
 * distributed lock lets only one caller run the purge at a time. The configured service string has
 * the form cloud.app.service with an optional method, and subclasses supply the call arguments by
 * overriding the two parameter hooks, which return null here.
 */
package kd.fi.cas.business.writeback;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.helper.TmcAppCache;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.StringUtils;

/**
 * 根据反写服务配置调用服务
 */
public class WriteBackConfigInvoker implements WriteBackTaskConsumer {

    private static final Log logger = LogFactory.getLog(WriteBackConfigInvoker.class);

    private static final String LOCK_DELDATE = "CAS_DELWRITEBACK_DLOCK_";

    /**
     * Cache that keeps the date of the last successful purge, so the once-a-day check holds across
     * calls and instances that share it.
     */
    private IAppCache iAppCache = TmcAppCache.get("cas", "writeback", "del");

    private static final String KEY_DELDATE = "WriteBackConfigInvoker:deldate";

    @SuppressWarnings("unchecked")
    @Override
    public <T> T consumeTask(WriteBackTask task) {
        // The purge runs before the config lookup, and any failure inside it is logged and
        // swallowed, so it never blocks the write-back itself.
        deleteWriteBackTask();
        boolean isNew = false;
        Map<String, Object> map = task.getCustomParams();
        if (map != null && map.containsKey("isNew")) {
            isNew = (Boolean)map.get("isNew");
        }
        logger.info(String.format("反写开始---源单标识：%s，目标单标识：%s，反写操作：%s", task.getSourceEntityKey(), task.getEntityKey(),
                task.getOperation()));
        QFilter filter =
            new QFilter("targetentity", QCP.equals, task.getEntityKey())
                .and(new QFilter("sourceentity", QCP.equals, task.getSourceEntityKey()))
                .and(new QFilter("enable", QCP.equals, "1"));
        // The operation filter is added only for these two source entities or when isNew is set;
        // otherwise any enabled config for the source and target pair can match.
        if ("cas_payapplybill".equals(task.getSourceEntityKey())
            || "pm_purorderbill".equals(task.getSourceEntityKey()) || isNew) {
            filter = filter.and(new QFilter("entry.operation", QCP.equals, task.getOperation().getValue()));
        }
        // 查询出配置的反写调用服务
        DynamicObject writeBackConfig = QueryServiceHelper.queryOne("cas_writebackconfig", "entry.service",
            filter.toArray());
        // 如果找不到反写服务配置，直接返回
        if (writeBackConfig == null) {
            logger.info(String.format("找不到反写服务配置，源单标识：%s，目标单标识：%s，反写操作：%s", task.getSourceEntityKey(), task.getEntityKey(),
                task.getOperation()));
            return null;
        }
        // 获取其它服务参数
        Object[] invokeParams = getInvokeParams(task);

        // The parameters are stored on the task before the call, so the task records what was
        // passed to the service.
        task.setParams(invokeParams);

        // 调用服务
        return invoke(writeBackConfig, invokeParams);

    }

    /**
     * 删除反写成功180天前的任务，每天最多执行一次
     */
    private void deleteWriteBackTask() {
        try {
            String deldate = iAppCache.get(KEY_DELDATE, String.class);
            String currDate = DateUtils.formatString(new Date(), "yyyy-MM-dd");
            // The date is kept as a yyyy-MM-dd string, so an equal string means a purge already
            // succeeded today.
            if (!StringUtils.isEmpty(deldate) && deldate.equals(currDate)) {
                return;
            }
            DLock dl = DLock.create(LOCK_DELDATE);
            // Waits up to 3000 ms for the lock; if the lock is not obtained, the purge is skipped
            // and tried again on a later call.
            if (dl.tryLock(3000)) {
                // A new transaction makes the delete commit on its own, apart from any transaction
                // the caller holds.
                try (TXHandle tx = TX.requiresNew()) {
                    QFilter dateFilter = new QFilter("lastexecutetime", QCP.less_equals,
                        DateUtils.getLastDay(DateUtils.getCurrentDate(), 180));
                    QFilter resultFilter = new QFilter("result", QCP.equals, "1");
                    // Both filters must match: rows with result "1" whose lastexecutetime is on or
                    // before the cutoff derived from the current date and 180.
                    DeleteServiceHelper.delete("cas_writebacktask", new QFilter[] {dateFilter, resultFilter});
                    // The date is cached only after the delete returns, so a failed delete leaves
                    // the cache unchanged and the next call retries.
                    iAppCache.put(KEY_DELDATE, currDate);
                } finally {
                    dl.unlock();
                }
            }
        } catch (Exception e) {
            logger.info("WriteBackConfigInvoker delrecord:" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T consumeTaskList(List<WriteBackTask> task) {
        // Only the first task supplies the keys, operation and isNew flag, so the list must be
        // non-empty and its tasks are expected to share them.
        deleteWriteBackTask();
        boolean isNew = false;
        Map<String, Object> map = task.get(0).getCustomParams();
        if (map != null && map.containsKey("isNew")) {
            isNew = (Boolean)map.get("isNew");
        }
        QFilter filter =
            new QFilter("targetentity", QCP.equals, task.get(0).getEntityKey())
                .and(new QFilter("sourceentity", QCP.equals, task.get(0).getSourceEntityKey()))
                .and(new QFilter("enable", QCP.equals, "1"));
        // Unlike the single-task path, this also requires entry.isnew to equal the flag, and the
        // source-entity set holds only pm_purorderbill.
        if (noSupportNewService().contains(task.get(0).getSourceEntityKey()) || isNew) {
            filter =
                filter
                    .and(new QFilter("entry.operation", QCP.equals, task.get(0).getOperation().getValue()))
                    .and(new QFilter("entry.isnew", QCP.equals, isNew));
        }
        // 查询出配置的反写调用服务
        DynamicObject writeBackConfig = QueryServiceHelper.queryOne("cas_writebackconfig", "entry.service",
            filter.toArray());
        // 如果找不到反写服务配置，直接返回
        if (writeBackConfig == null) {
            logger.info(String.format("找不到反写服务配置，源单标识：%s，目标单标识：%s，反写操作：%s", task.get(0).getSourceEntityKey(),
                task.get(0).getEntityKey(), task.get(0).getOperation()));
            return null;
        }
        // 获取其它服务参数
        Object[] invokeParams = getInvokeParamsList(task);
        // 调用服务
        return invoke(writeBackConfig, invokeParams);

    }

    /**
     * A fresh set is built on every call.
     */
    private Set<String> noSupportNewService() {
        Set<String> SrcEntityKey = new HashSet<String>();
        SrcEntityKey.add("pm_purorderbill");
        return SrcEntityKey;
    }

    /**
     * 根据反写服务配置调用服务
     */
    public <T> T invoke(DynamicObject config, Object[] params) {
        // Splits on a literal dot: "a.b.c" gives method "execute", and "a.b.c.run" gives method
        // "run"; fewer than three parts throws ArrayIndexOutOfBoundsException.
        String[] serviceInfos = config.getString("entry.service").split("[.]");
        String cloud = serviceInfos[0];
        String app = serviceInfos[1];
        String service = serviceInfos[2];
        String method = "execute";
        if (serviceInfos.length > 3 && StringUtils.isNotEmpty(serviceInfos[3])) {
            method = serviceInfos[3];
        }
        // A cloud such as "x-y" becomes "x.y" and goes through invokeService instead of
        // invokeBizService.
        if (cloud.contains("-")) {// 动态云调用
            cloud = cloud.replaceAll("-", ".");
            return (T)DispatchServiceHelper.invokeService(cloud, app, service, method, params);
        }

        // 调用业务服务
        return invoke(cloud, app, service, method, params);
    }

    /**
     * 调用业务服务
     */
    @SuppressWarnings("unchecked")
    protected <T> T invoke(String cloud, String app, String service, String method, Object... params) {
        return (T)DispatchServiceHelper.invokeBizService(cloud, app, service, method, params);
    }

    /**
     * 其它服务参数
     */
    protected Object[] getInvokeParams(WriteBackTask task) {
        // The base class passes null as the service arguments unless a subclass overrides this.
        return null;
    }

    protected Object[] getInvokeParamsList(List<WriteBackTask> task) {
        // Same null default for the list path; note that the list path does not store the result
        // on the tasks.
        return null;
    }

}
