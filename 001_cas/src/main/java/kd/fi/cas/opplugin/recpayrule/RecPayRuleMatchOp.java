/*
 * After a receipt/payment rule is saved, enabled, disabled or deleted, re-matches transaction
 * details to the rule and writes back rule names. Before a save, rules that are already stored and
 * enabled are loaded, and their old orgs and names are kept. After the transaction, the operation
 * key picks a match-data transfer for each rule. The transfer then runs through a
 * RecPayRuleServiceImpl reached via a dynamic proxy with PersistenceInvocationHandler. The two
 * maps are per instance, so before and after handlers of one operation share them.
 */
package kd.fi.cas.opplugin.recpayrule;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.opservice.helper.RecPayRuleHelper;
import kd.fi.cas.business.recpayrule.IMatchDataTransfer;
import kd.fi.cas.business.recpayrule.IRecPayRuleService;
import kd.fi.cas.business.recpayrule.PersistenceInvocationHandler;
import kd.fi.cas.business.recpayrule.impl.RecPayRuleServiceImpl;
import kd.fi.cas.business.recpayrule.transfer.DeleteDisableMatchDataTransfer;
import kd.fi.cas.business.recpayrule.transfer.EnableMatchDataTransfer;
import kd.fi.cas.business.recpayrule.transfer.SaveMatchDataTransfer;

/**
 * 收付款规则保存、启用、禁用、删除后，按变更后的规则重新匹配交易明细并写回规则名称
 */
public class RecPayRuleMatchOp extends AbstractOperationServicePlugIn {

    /**
     * Entity whose stored version is reloaded before a save to read the rule as it was.
     */
    private static final String RULE_ENTITY = "cas_recpayrule";

    /**
     * 保存前已启用规则的适用组织
     */
    private final Map<Object, Set<Object>> oldRuleOrgs = new HashMap<>();

    /**
     * 保存前已启用规则的规则名称
     */
    private final Map<Object, Set<String>> oldRuleNames = new HashMap<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Org and rule-name entry fields are needed both to snapshot old rules and to build
        // transfers after the operation.
        e.getFieldKeys().addAll(Arrays.asList("biztype", "enable", "org_entry", "org_entry.u_org", "entryentity",
                "entryentity.e_rulesname", "entryentity.e_datafilter", "entryentity.e_datafilter_TAG",
                "entryentity.e_handlescheme", "entryentity.e_handlebill"));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only a save can change an already enabled rule in place, so other operations need no
        // snapshot.
        if (!"save".equals(getOperateKey())) {
            return;
        }
        // Rules with a null or "0" pk are new and have no stored version, so they get no entry in
        // the maps.
        Object[] ids = Arrays.stream(e.getDataEntities()).map(DynamicObject::getPkValue)
                .filter(id -> id != null && !"0".equals(id.toString())).toArray();
        if (ids.length == 0) {
            return;
        }
        for (DynamicObject oldRule : BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(RULE_ENTITY))) {
            // Disabled stored rules are not recorded, so a save that enables one later is treated
            // like a new rule.
            if (oldRule.getBoolean("enable")) {
                Set<Object> orgs = RecPayRuleHelper.getEntryOrg(oldRule);
                // A null org set is stored as empty, so a recorded rule always maps to a non-null
                // set.
                oldRuleOrgs.put(oldRule.getPkValue(), orgs == null ? new HashSet<>() : orgs);
                oldRuleNames.put(oldRule.getPkValue(), RecPayRuleHelper.getEntryRuleName(oldRule));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Runs after the transaction, so matching sees the rule as just committed.
        for (DynamicObject rule : e.getDataEntities()) {
            IMatchDataTransfer transfer = getTransfer(rule);
            if (transfer == null) {
                continue;
            }
            IRecPayRuleService service = new RecPayRuleServiceImpl(transfer);
            // The proxy implements every interface of the service class, and
            // PersistenceInvocationHandler wraps the match call.
            IRecPayRuleService saveProxy = (IRecPayRuleService) Proxy.newProxyInstance(
                    service.getClass().getClassLoader(), service.getClass().getInterfaces(),
                    new PersistenceInvocationHandler(service));
            saveProxy.match();
        }
    }

    private IMatchDataTransfer getTransfer(DynamicObject rule) {
        // Returns null for any operation not listed, and those rules are skipped.
        switch (getOperateKey()) {
            case "save":
                // Saving a disabled rule triggers no matching.
                if (!rule.getBoolean("enable")) {
                    return null;
                }
                Object pk = rule.getPkValue();
                // A rule enabled before the save gets its old orgs and names, so the transfer can
                // compare old and new values; otherwise the single-argument transfer is used.
                if (oldRuleOrgs.containsKey(pk)) {
                    return new SaveMatchDataTransfer(rule, oldRuleOrgs.get(pk), oldRuleNames.get(pk));
                }
                return new SaveMatchDataTransfer(rule);
            case "enable":
                return new EnableMatchDataTransfer(rule);
            case "disable":
            // Disable and delete share one transfer type.
            case "delete":
                return new DeleteDisableMatchDataTransfer(rule);
            default:
                return null;
        }
    }
}
