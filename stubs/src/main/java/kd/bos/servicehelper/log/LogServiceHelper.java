package kd.bos.servicehelper.log;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.bos.log.api.AppLogInfo;

/**
 * Stand-in for the Cosmic platform's business log service: each entry is stored as a "bos_log_business" object.
 */
public class LogServiceHelper {

    public static final String LOG_ENTITY = "bos_log_business";

    public static void addBatchLog(List<AppLogInfo> logs) {
        for (AppLogInfo log : logs) {
            addLog(log);
        }
    }

    public static void addLog(AppLogInfo log) {
        DynamicObject row = MemoryStore.newObject(LOG_ENTITY);
        row.set("bizappid", log.getBizAppID());
        row.set("bizobjid", log.getBizObjID());
        row.set("opname", log.getOpName());
        row.set("opdescription", log.getOpDescription());
        row.set("optime", log.getOpTime());
        row.set("org", log.getOrgID());
        row.set("user", log.getUserID());
        row.set("clientip", log.getClientIP());
        row.set("clienttype", log.getClientType());
        MemoryStore.put(row);
    }
}
