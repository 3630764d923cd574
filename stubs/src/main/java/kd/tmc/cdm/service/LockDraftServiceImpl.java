package kd.tmc.cdm.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the commercial-draft app's (cdm) draft lock service "LockDraftService": business bills lock whole
 * drafts (the draft's locksourcebilltype / locksourcebillid) or lock amounts of drafts through trade logs
 * (cdm_draftbilllog: draft, source bill, trade type, status process/complete, amount). The amounts of one draft's
 * logs may not exceed the draft's amount. Arguments and results are JSON: a list of lock infos in, a list of results
 * (sourceBillId, success, errorMsg, billIdLogIdMap) out.
 */
public class LockDraftServiceImpl {

    /** Entities a draft may be stored under, looked up in this order. */
    private static final String[] DRAFT_ENTITIES = {"cdm_receivablebill", "cdm_payablebill", "cdm_draftbillf7"};

    public static final String LOG_ENTITY = "cdm_draftbilllog";

    private static final String STATUS_PROCESS = "process";

    private static final String STATUS_COMPLETE = "complete";

    public String lockOrReleaseBill(String lockInfoJson) {
        return eachInfo(lockInfoJson, this::apply);
    }

    /** Changes the locked amounts of existing trade logs (found by log id, or by draft and source bill). */
    public String changeLockAmount(String lockInfoJson) {
        return eachInfo(lockInfoJson, this::changeAmounts);
    }

    /** Runs the action on each lock info; a refusal (IllegalStateException) fails that info's result only. */
    private static String eachInfo(String lockInfoJson, BiConsumer<JSONObject, JSONObject> action) {
        JSONArray infos = JSON.parseArray(lockInfoJson);
        List<JSONObject> results = new ArrayList<>();
        if (infos == null) {
            return JSON.toJSONString(results);
        }
        for (Object o : infos) {
            JSONObject info = (JSONObject) o;
            JSONObject result = newResult(info);
            try {
                action.accept(info, result);
                result.put("success", true);
            } catch (IllegalStateException e) {
                result.put("success", false);
                result.put("errorMsg", e.getMessage());
            }
            results.add(result);
        }
        return JSON.toJSONString(results);
    }

    private void changeAmounts(JSONObject info, JSONObject result) {
        for (JSONObject sub : subInfos(info)) {
            Long draftId = sub.getLong("billId");
            DynamicObject draft = findDraft(draftId);
            DynamicObject log = findLog(sub.getLong("billLogId"), draftId, info);
            if (log == null) {
                log = newLog(draftId, info, sub);
            }
            setAmount(draft, draftId, log, sub);
            SaveServiceHelper.save(new DynamicObject[]{log});
            logIds(result).put(String.valueOf(draftId), log.getPkValue());
        }
    }

    private void apply(JSONObject info, JSONObject result) {
        String sourceType = info.getString("sourceBillType");
        Long sourceId = info.getLong("sourceBillId");
        List<DynamicObject> changed = new ArrayList<>();
        for (Long draftId : ids(info, "lockBillIdList")) {
            DynamicObject draft = findDraft(draftId);
            long lockedBy = draft.getLong("locksourcebillid");
            if (lockedBy != 0L && sourceId != null && lockedBy != sourceId) {
                throw new IllegalStateException("票据" + draft.getString("billno") + "已被其他单据占用");
            }
            draft.set("locksourcebilltype", sourceType);
            draft.set("locksourcebillid", sourceId);
            changed.add(draft);
        }
        for (Long draftId : ids(info, "releaseBillIdList")) {
            DynamicObject draft = findDraft(draftId);
            draft.set("locksourcebilltype", null);
            draft.set("locksourcebillid", 0L);
            changed.add(draft);
        }
        List<Runnable> logChanges = new ArrayList<>();
        for (JSONObject sub : subInfos(info)) {
            Long draftId = sub.getLong("billId");
            DynamicObject draft = findDraft(draftId);
            String operate = sub.getString("operateType") != null ? sub.getString("operateType")
                    : info.getString("operateType");
            DynamicObject log = findLog(sub.getLong("billLogId"), draftId, info);
            if ("delete".equals(operate)) {
                if (log != null) {
                    Object logId = log.getPkValue();
                    logChanges.add(() -> DeleteServiceHelper.delete(LOG_ENTITY,
                            new QFilter[]{new QFilter("id", "=", logId)}));
                }
                continue;
            }
            if (log == null) {
                log = newLog(draftId, info, sub);
            }
            if ("complete".equals(operate)) {
                log.set("billtradestatus", STATUS_COMPLETE);
            } else if ("cancelcomplete".equals(operate)) {
                log.set("billtradestatus", STATUS_PROCESS);
            } else {
                setAmount(draft, draftId, log, sub);
                log.set("billtradestatus", STATUS_PROCESS);
            }
            DynamicObject toSave = log;
            logChanges.add(() -> SaveServiceHelper.save(new DynamicObject[]{toSave}));
            logIds(result).put(String.valueOf(draftId), log.getPkValue());
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        logChanges.forEach(Runnable::run);
    }

    private DynamicObject findDraft(Long draftId) {
        if (draftId != null) {
            for (String entity : DRAFT_ENTITIES) {
                DynamicObject draft = BusinessDataServiceHelper.loadSingle(draftId, entity);
                if (draft != null) {
                    return draft;
                }
            }
        }
        throw new IllegalStateException("票据不存在：" + draftId);
    }

    private DynamicObject findLog(Long logId, Long draftId, JSONObject info) {
        if (logId != null && logId != 0L) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, LOG_ENTITY);
            if (log != null) {
                return log;
            }
        }
        DynamicObject[] logs = BusinessDataServiceHelper.load(LOG_ENTITY, "id", new QFilter[]{
                new QFilter("billid", "=", draftId),
                new QFilter("sourcebilltype", "=", info.getString("sourceBillType")),
                new QFilter("sourcebillid", "=", info.getLong("sourceBillId"))});
        return logs.length == 0 ? null : logs[0];
    }

    private DynamicObject newLog(Long draftId, JSONObject info, JSONObject sub) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("id", kd.bos.servicehelper.DBServiceHelper.genGlobalLongId());
        log.set("billid", draftId);
        log.set("sourcebilltype", info.getString("sourceBillType"));
        log.set("sourcebillid", info.getLong("sourceBillId"));
        log.set("sourcebillno", info.getString("bizBillNo"));
        log.set("billtrade", sub.getString("billTrade") != null ? sub.getString("billTrade") : info.getString("billTrade"));
        log.set("dealamount", BigDecimal.ZERO);
        return log;
    }

    /** Sets the log's amount to the sub info's, within what the draft's other logs leave. */
    private void setAmount(DynamicObject draft, Long draftId, DynamicObject log, JSONObject sub) {
        BigDecimal amount = amount(sub);
        checkAvailable(draft, draftId, amount, log.getPkValue());
        log.set("dealamount", amount);
    }

    /** The amounts of a draft's other logs plus this amount may not exceed the draft's amount. */
    private void checkAvailable(DynamicObject draft, Long draftId, BigDecimal amount, Object exceptLogId) {
        BigDecimal draftAmount = draft.getBigDecimal("amount");
        if (draftAmount.signum() == 0) {
            return;
        }
        BigDecimal used = BigDecimal.ZERO;
        for (DynamicObject log : BusinessDataServiceHelper.load(LOG_ENTITY, "id,dealamount",
                new QFilter[]{new QFilter("billid", "=", draftId)})) {
            if (!log.getPkValue().equals(exceptLogId)) {
                used = used.add(log.getBigDecimal("dealamount"));
            }
        }
        if (used.add(amount).compareTo(draftAmount) > 0) {
            throw new IllegalStateException("票据" + draft.getString("billno") + "可用金额不足");
        }
    }

    private static JSONObject newResult(JSONObject info) {
        JSONObject result = new JSONObject();
        result.put("sourceBillId", info.getLong("sourceBillId"));
        result.put("billIdLogIdMap", new LinkedHashMap<String, Object>());
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> logIds(JSONObject result) {
        return (Map<String, Object>) result.get("billIdLogIdMap");
    }

    private static List<Long> ids(JSONObject info, String key) {
        List<Long> ids = new ArrayList<>();
        JSONArray arr = info.getJSONArray(key);
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                ids.add(arr.getLong(i));
            }
        }
        return ids;
    }

    private static List<JSONObject> subInfos(JSONObject info) {
        List<JSONObject> subs = new ArrayList<>();
        JSONArray arr = info.getJSONArray("lockSubInfoList");
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                subs.add(arr.getJSONObject(i));
            }
        }
        return subs;
    }

    private static BigDecimal amount(JSONObject sub) {
        BigDecimal amount = sub.getBigDecimal("dealAmount");
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
