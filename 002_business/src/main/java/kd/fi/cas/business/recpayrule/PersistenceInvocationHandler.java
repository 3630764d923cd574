/*
 * Dynamic-proxy handler that wraps an IRecPayRuleService and forwards every call to it. When the
 * method is match and it returns a List, the results whose rule name changed are written to
 * bei_transdetail_cas records. Saving happens only after the target returns, so a match that
 * throws saves nothing. The update runs in a new transaction of its own, so it commits or rolls
 * back apart from the caller.
 */
package kd.fi.cas.business.recpayrule;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.recpayrule.bean.MatchResultBean;

/**
 * 规则匹配的持久化代理：匹配后把规则名称有变化的结果写回交易明细
 */
public class PersistenceInvocationHandler implements InvocationHandler {

    private static final Log LOGGER = LogFactory.getLog(PersistenceInvocationHandler.class);

    private static final String DETAIL_ENTITY = "bei_transdetail_cas";

    private final IRecPayRuleService target;

    public PersistenceInvocationHandler(IRecPayRuleService target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrows the target's own exception instead of the reflection wrapper, so proxy
            // callers see the same exception as direct callers of the service.
            throw e.getCause();
        }
        if ("match".equals(method.getName()) && result instanceof List) {
            @SuppressWarnings("unchecked")
            List<MatchResultBean> matchResults = (List<MatchResultBean>) result;
            save(matchResults);
        }
        return result;
    }

    /**
     * 新规则名称与原规则名称不同的交易明细更新规则名称（无匹配规则时为空格）
     */
    private void save(List<MatchResultBean> matchResults) {
        Map<Object, String> changed = new LinkedHashMap<>();
        for (MatchResultBean matchResult : matchResults) {
            // A null name becomes a blank and both sides are trimmed, so null, empty and blank
            // names count as equal. Old null with new "A" counts as changed and writes "A"; new
            // null with old "A" writes a single space. If an id repeats, the last result's name
            // wins.
            String newName = matchResult.getNewRuleName() == null ? " " : matchResult.getNewRuleName();
            String oldName = matchResult.getOldRuleName() == null ? " " : matchResult.getOldRuleName();
            if (!newName.trim().equals(oldName.trim())) {
                changed.put(matchResult.getId(), newName);
            }
        }
        if (changed.isEmpty()) {
            return;
        }
        DynamicObject[] details = BusinessDataServiceHelper.load(changed.keySet().toArray(),
                EntityMetadataCache.getDataEntityType(DETAIL_ENTITY));
        List<DynamicObject> updates = new ArrayList<>(details.length);
        for (DynamicObject detail : details) {
            // Looks up by the pk value first and then by the long id, so a match is found
            // whichever of the two forms the result ids were stored in.
            String ruleName = changed.get(detail.getPkValue());
            if (ruleName == null) {
                ruleName = changed.get(detail.getLong("id"));
            }
            if (ruleName != null) {
                detail.set("rulename", ruleName);
                updates.add(detail);
            }
        }
        if (updates.isEmpty()) {
            return;
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.update(updates.toArray(new DynamicObject[0]));
                LOGGER.info("match rule name saved, count:{}", updates.size());
            } catch (Exception e) {
                // Marks the new transaction for rollback before rethrowing, so a failed save is
                // not committed.
                tx.markRollback();
                throw e;
            }
        }
    }
}
