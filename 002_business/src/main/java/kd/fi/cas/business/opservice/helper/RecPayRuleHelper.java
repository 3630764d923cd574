/*
 * Matches bank transaction details (entity bei_transdetail_cas) against configured receipt/payment
 * rules (cas_recpayrule) and returns the rule name, target bill or field values each match
 * implies. Every lookup starts in getBankDetailDy, which reads a detail with every aliased field
 * up to three levels deep and fills an fldProperties map. That map is passed with the row into
 * isMatchRule or matchRuleBill, which evaluate each rule entry's stored filter formula against the
 * row. getMatchingRule picks the rule (the company's own first, then rules for all organizations)
 * and getRuleCommonFilter builds its query. recPayRuleWriteByOrgAndType writes matched rule names
 * back onto pending details in its own transaction, and the last two methods push entry methods
 * back to details through a remote service.
 */
package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.builder.FormulaGetHandle;
import kd.fi.cas.builder.ISingleTaskContext;
import kd.fi.cas.builder.SingleTaskContext;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 自动收付规则处理类
 */
public class RecPayRuleHelper {

    /**
     * Logs row counts, save results and formula evaluation errors, which are swallowed and only
     * logged at info level.
     */
    private static final Log LOGGER = LogFactory.getLog(RecPayRuleHelper.class);

    private static final String UP_BILL = "upbill";

    private static final String DOWN_BILL = "downbill";

    private static final Log logger = LogFactory.getLog(RecPayRuleHelper.class);

    /***
     * 按收付规则匹配，获取匹配名称及填充信息
     *
     * @param ids
     * @param type
     */
    public static Map<Long, Pair<String, Map<String, Object>>> getBillNameByMatchRuleApiFill(Object[] ids, String type) {
        Map<Long, Pair<String, Map<String, Object>>> pairHashMap = new HashMap<>(ids.length);
        if (StringUtils.isBlank(type) || EmptyUtil.isEmpty(ids)) {
            return null;
        }
        // Every element of ids must be a Long; any other type makes this cast throw
        // ClassCastException.
        List<Long> list = Arrays.asList(ids).stream().map(o -> (Long) o).collect(Collectors.toList());
        for (int i = 0; i < list.size(); i++) {
            Long aLong = list.get(i);
            Map<String, DynamicProperty> fldProperties = new HashMap<>();
            QFilter filter = new QFilter("id", "=", aLong);
            // Each id is looked up on its own, and fldProperties is rebuilt per row because the
            // formula evaluation below reads field metadata from it.
            DynamicObjectCollection detailAllDys = getBankDetailDy(fldProperties, new QFilter[] {filter});
            if (EmptyUtil.isEmpty(detailAllDys)) {
                pairHashMap.put(aLong, Pair.of(type, new HashMap<>(8)));
                continue;
            }
            // Only rules whose biztype equals type and that have an entry with handling scheme
            // "rule" qualify, searched for the detail's company first and then for all
            // organizations.
            DynamicObject rule = getMatchingRule(detailAllDys.get(0), type, "rule", false);
            if (CasHelper.isEmpty(rule)) {
                pairHashMap.put(aLong, Pair.of(type, new HashMap<>(8)));
                continue;
            }
            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryentity)) {
                pairHashMap.put(aLong, Pair.of(type, new HashMap<>(8)));
                continue;
            }
            String bill = null;
            // The first entry whose filter matches wins. If the rule has no entry with scheme
            // "rule", no pair is written and that id is left out of the result.
            for (int j = 0; j < entryentity.size(); j++) {
                DynamicObject entryrule = entryentity.get(j);
                // 处理分录关联的规则方案
                if (!"rule".equals(entryrule.getString("e_handlescheme"))) {
                    continue;
                }
                // 匹配规则得到处理单据
                bill = matchRuleBill(entryrule, detailAllDys.get(0), fldProperties);
                if (bill != null) {
                    // 上联方式,下联方式特殊处理
                    if ("upbill".equals(bill) || "downbill".equals(bill)) {
                        // For an up-link or down-link bill the pair's left side holds the bill
                        // name, otherwise it holds the requested type. The fill values come from
                        // the same entry in both cases.
                        pairHashMap.put(aLong, Pair.of(bill, getFillInfo(type, entryrule, detailAllDys.get(0))));
                        break;
                    }
                    pairHashMap.put(aLong, Pair.of(type, getFillInfo(type, entryrule, detailAllDys.get(0))));
                    break;
                } else {
                    // A non-matching entry records an empty fill map for the id, which a later
                    // matching entry overwrites.
                    pairHashMap.put(aLong, Pair.of(type, new HashMap<>(8)));
                }
            }
        }
        return pairHashMap;
    }

    /***
     * 按收付规则匹配，获取规则匹配名称
     *
     * @param ids
     * @param type
     * @return
     */
    public static HashMap<Long, String> getBillNameByMatchRuleApi(Object[] ids, String type) {
        // Blank type or no ids gives null rather than an empty map.
        if (StringUtils.isBlank(type) || ids == null || ids.length == 0) {
            return null;
        }
        HashMap<Long, String> map = new HashMap<>(ids.length);
        List<Long> list = Arrays.asList(ids).stream().map(o -> (Long) o).collect(Collectors.toList());
        for (int i = 0; i < list.size(); i++) {
            Long aLong = list.get(i);
            Map<String, DynamicProperty> fldProperties = new HashMap<>();
            QFilter filter = new QFilter("id", "=", aLong);
            DynamicObjectCollection detailAllDys = getBankDetailDy(fldProperties, new QFilter[] {filter});
            if (EmptyUtil.isEmpty(detailAllDys)) {
                map.put(aLong, type);
                continue;
            }
            DynamicObject rule = getMatchingRule(detailAllDys.get(0), type, "rule", false);
            if (CasHelper.isEmpty(rule)) {
                map.put(aLong, type);
                continue;
            }
            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryentity)) {
                map.put(aLong, type);
                continue;
            }
            String bill = null;
            // Same scan as getBillNameByMatchRuleApiFill, but only a name is kept, and the type is
            // the fallback value for every id.
            for (int j = 0; j < entryentity.size(); j++) {
                DynamicObject entryrule = entryentity.get(j);
                // 处理分录关联的规则方案
                if (!"rule".equals(entryrule.getString("e_handlescheme"))) {
                    continue;
                }
                // 匹配规则得到处理单据
                bill = matchRuleBill(entryrule, detailAllDys.get(0), fldProperties);
                if (bill != null) {
                    // 上联方式,下联方式特殊处理
                    if ("upbill".equals(bill) || "downbill".equals(bill)) {
                    	// Only "upbill" and "downbill" replace the type. Any other matched bill
                    	// still maps the id to type.
                    	map.put(aLong, bill);
                    }else {
                    	map.put(aLong, type);
                    }
                    break;
                }
            }
            // bill stays null when no entry has scheme "rule" or none matched, so every id ends up
            // in the map.
            if (bill == null) {
                map.put(aLong, type);
            }
        }
        return map;
    }

    /**
     * 流水匹配系统默认的收付款规则，用于上下联获取开户信息
     *
     * @param dynamicObject
     * @return
     */
    private static boolean isMatchFcaDefaultRule(DynamicObject dynamicObject) {
        if (EmptyUtil.isEmpty(dynamicObject)) {
            return false;
        }
        // All three values (company, own account, counterparty account number) are needed; missing
        // any of them means the default rule cannot apply.
        Long company = dynamicObject.getLong("company.id");
        Long account = dynamicObject.getLong("accountbank.id");
        String sonAcct = dynamicObject.getString("oppbanknumber");
        if (EmptyUtil.isEmpty(company) || EmptyUtil.isEmpty(account) || EmptyUtil.isEmpty(sonAcct)) {
            return false;
        }
        // The company's boolean parameter isunacctgroup selects which account-group check runs. An
        // absent parameter counts as false.
        boolean isUnAcctGroup = getFcaParameterBoolean(company, "isunacctgroup");
        if (isUnAcctGroup) {
            if (isUnAcctGroup(account, sonAcct)) {
                return true;
            }
        } else {
            if (unAcctGroup(account, sonAcct)) {
                return true;
            }
        }
        return false;
    }

    private static boolean unAcctGroup(Long acctId, String sonAcct) {
        // The own account is loaded only to confirm that it exists; its creating organization is
        // not used here.
        DynamicObject acct = BusinessDataServiceHelper.loadSingle(acctId, "bd_accountbanks", "createorg");
        if (EmptyUtil.isEmpty(acct)) {
            return false;
        }
        //查询子账户
        DynamicObject[] son = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[] {
                new QFilter("bankaccountnumber", "=", sonAcct)});
        // Only the first account found with the counterparty number (son[0]) is checked against
        // the groups.
        if (son == null || son.length == 0) {
            return false;
        }
        //查询所属组织是否签名分户组
        DynamicObject[] acctGroup = BusinessDataServiceHelper.load("fca_acctgroup", "id",
                new QFilter[] {new QFilter("accountbank", "=", acctId)});
        if (acctGroup == null || acctGroup.length == 0) {
            return false;
        }
        // Groups are first found by the own account, then loaded in full so their entrys sub-rows
        // are available.
        List<Long> ids = Arrays.stream(acctGroup).map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toList());
        //查询分户组信息
        DynamicObject[] acctGroups = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("fca_acctgroup"));
        boolean flag = false;
        for (DynamicObject dynamicObject : acctGroups) {
            DynamicObjectCollection sons = dynamicObject.getDynamicObjectCollection("entrys");
            // Collects the bank account ids listed in a group's entries; a match with the
            // counterparty account ends the scan.
            List<Long> sonIds = sons.stream().map(e -> e.getDynamicObject("bankacct").getLong("id")).collect(Collectors.toList());
            if (sonIds.contains(son[0].getLong("id"))) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    private static boolean isUnAcctGroup(Long acctId, String sonAcct) {
        DynamicObject acct = BusinessDataServiceHelper.loadSingle(acctId, "bd_accountbanks", "createorg");
        if (EmptyUtil.isEmpty(acct)) {
            return false;
        }
        // The group lookup goes by the own account's creating organization, not by the account
        // itself.
        DynamicObject org = acct.getDynamicObject("createorg");
        //查询签名公司是否签名分户组
        DynamicObject[] group = BusinessDataServiceHelper.load("fca_acctgroup", "id",
                new QFilter[] {new QFilter("company", "=", org.getLong("id"))});
        if (group == null || group.length == 0) {
            return false;
        }
        //查询子账户
        DynamicObject[] son = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[] {
                new QFilter("bankaccountnumber", "=", sonAcct)});
        if (son == null || son.length == 0) {
            return false;
        }
        //查询子账户所属组织是否签名分户组
        DynamicObject[] acctGroup = BusinessDataServiceHelper.load("fca_acctgroup", "id",
                new QFilter[] {new QFilter("company", "=", org.getLong("id")),
                        new QFilter("entrys.bankacct", "=", son[0].getLong("id"))});
        // True only when a group of that organization lists the counterparty account in its
        // entries.
        if (acctGroup == null || acctGroup.length == 0) {
            return false;
        }
        return true;
    }

    /**
     * 获取参数
     *
     * @param orgId
     * @param key
     * @return
     */
    private static boolean getFcaParameterBoolean(long orgId, String key) {
        // Reads an application parameter for the given organization from the parameter cache.
        AppParam appParam = new AppParam();
        appParam.setOrgId(orgId);
        appParam.setViewType("08");
        appParam.setAppId("/WJL3RFSDXE9");
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
        if (value == null) {
            return false;
        }
        // The value may come back as a Boolean or as a string; only Boolean.TRUE or the exact
        // string "true" give true.
        return value instanceof Boolean ? (Boolean) (value) : "true".equals(value);
    }

    /***
     * 按业务单据类型执行收付规则匹配，返回规则对应的信息
     *
     * @param dy
     * @param type
     */
    public static Map<String, Object> getInfoByMatchRule(DynamicObject dy, String type) {
        // 1. 获取银行交易明细数据(根据规则匹配过滤字段)
        // 过滤条件信息
        Map<String, DynamicProperty> fldProperties = new HashMap<>();
        // The business bill's sourcebillid links back to the transaction detail it was created
        // from.
        Long sourcebillid = dy.getLong("sourcebillid");// 源交易明细ID
        QFilter filter = new QFilter("id", "=", sourcebillid);
        DynamicObjectCollection detailAllDys = getBankDetailDy(fldProperties, new QFilter[] {filter});
        if (EmptyUtil.isEmpty(detailAllDys)) {
            return null;
        }
        Map<String, Object> ruleMap = new HashMap<>();
        // 2. 根据交易明细执行自动挂接匹配
        // 查找匹配的规则
        DynamicObject rule = getMatchingRule(detailAllDys.get(0), type, "rule", false);
        // Null here, as well as for a missing detail or a rule with no entries, tells the caller
        // there is nothing to fill.
        if (rule == null) {
            return null;
        }
        DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) {
            return null;
        }

        // Entries of a "pay" rule are tried whatever their scheme; entries of other rules must
        // have scheme "rule".
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject entryrule = entryentity.get(i);
            // 付款规则不需要判断处理方案
            if (!"rule".equals(entryrule.getString("e_handlescheme")) && !"pay".equals(rule.getString("biztype"))) {
                continue;
            }
            // 匹配成功返回填充信息
            if (!isMatchRule(entryrule, detailAllDys.get(0), fldProperties)) {
                continue;
            }

            // Only the first matching entry is used. If entries exist but none match, an empty map
            // is returned instead of null.
            ruleMap = getFillInfo(type, entryrule, detailAllDys.get(0));
            break;
        }
        return ruleMap;
    }

    /**
     * Builds the values a bill takes from a matched rule entry. Type "rec" fills receivable-type
     * and payer keys, "pay" fills payable-type and payee keys, and any other type gets only the
     * common keys below.
     */
    private static Map<String, Object> getFillInfo(String type, DynamicObject entryRule, DynamicObject detail) {
        Map<String, Object> ruleMap = new HashMap<>(8);
        if ("rec".equals(type)) {
            // 对方类型
            String e_payertype = entryRule.getString("e_payertype");
            // 应收款类型
            ruleMap.put("e_receivingtype", entryRule.getDynamicObject("e_receivingtype"));
            // 对方类型
            ruleMap.put("e_payertype", e_payertype);
            // 客户信息
            String e_payer = entryRule.getString("e_payer");
            if (!CasHelper.isEmpty(e_payer)) {
                ruleMap.put("e_payer", e_payer);
            }
            // A customer or supplier resolved from the detail's counterparty name replaces the
            // entry's fixed payer. This call can throw KDBizException when no unique match exists.
            Object payerValue = dealPayerValue(detail, entryRule);
            if (!EmptyUtil.isEmpty(payerValue)) {
                ruleMap.put("e_payer", payerValue);
            }
        }
        if ("pay".equals(type)) {
            // 对方类型
            String payeetype = entryRule.getString("e_payeetype");
            // 应付款类型
            ruleMap.put("e_paymenttype", entryRule.getDynamicObject("e_paymenttype"));
            // 对方类型
            ruleMap.put("e_payeetype", payeetype);
            // 供应商信息
            String e_recer = entryRule.getString("e_recer");
            if (!CasHelper.isEmpty(e_recer)) {
                ruleMap.put("e_recer", e_recer);
            }
            // Same resolution as for receipts, stored under the payee key e_recer.
            Object payerValue = dealPayerValue(detail, entryRule);
            if (!EmptyUtil.isEmpty(payerValue)) {
                ruleMap.put("e_recer", payerValue);
            }
        }
        // 规则名称
        String e_rulesname = entryRule.getString("e_rulesname");
        // The rule name is always present. The fund-flow item and remark are added only when the
        // entry has them.
        ruleMap.put("e_rulesname", e_rulesname);
        // 资金流向项目
        DynamicObject e_fundflowitem = entryRule.getDynamicObject("e_fundflowitem");
        if (!CasHelper.isEmpty(e_fundflowitem)) {
            ruleMap.put("e_fundflowitem", entryRule.getDynamicObject("e_fundflowitem"));
        }
        // 摘要
        String e_remark = entryRule.getString("e_remark");
        if (!CasHelper.isEmpty(e_remark)) {
            ruleMap.put("e_remark", entryRule.getString("e_remark"));
        }
        return ruleMap;
    }

    /***
     * 流水表上手工执行规则匹配规则
     *
     * @param detailDy
     */
    public static String getNameByDetailApi(DynamicObject detailDy) {
        // 1. 获取银行交易明细数据(根据规则匹配过滤字段)
        // 过滤条件信息
        Map<String, DynamicProperty> fldProperties = new HashMap<>();
        // The detail is re-read by its key so every aliased field is present for formula
        // evaluation, whatever fields the passed object carried.
        Object pkValue = detailDy.getPkValue();// 交易明细主键
        QFilter filter = new QFilter("id", "=", pkValue);
        DynamicObjectCollection detailAllDys = getBankDetailDy(fldProperties, new QFilter[] {filter});
        if (EmptyUtil.isEmpty(detailAllDys)) {
            return "";
        }
        // An empty string means the detail was not found; a single space means no rule entry
        // matched.
        return getMatchRuleName(detailAllDys.get(0), fldProperties);
    }

    /**
     * Runs the write-back on a pool thread with the request context copied, so the caller returns
     * before any detail is updated.
     */
    public static void asynRecPayRuleWriteByOrgAndType(Set<Object> diffOrgSet, DynamicObject recPayRule,
        boolean isDeleteDisEnable) {
        // ThreadPool线程中去执行写回交易明细匹配规则
        ThreadPools.executeOnceIncludeRequestContext("asynRecPayRuleWriteByOrgAndType", () -> {
            recPayRuleWriteByOrgAndType(diffOrgSet, recPayRule, isDeleteDisEnable);
        });
    }

    /**
     * Returns the first rule entry with scheme "recv" that matches the detail, or null.
     */
    public static DynamicObject getClaimInfoByMatchRule(Long sourcebillid, String type, String includePay) {
        // 1. 获取银行交易明细数据(根据规则匹配过滤字段)
        Map<String, DynamicProperty> fldProperties = new HashMap<>();
        QFilter filter = new QFilter("id", "=", sourcebillid);
        DynamicObjectCollection detailAllDys = getBankDetailDy(fldProperties, new QFilter[] {filter});
        if (EmptyUtil.isEmpty(detailAllDys)) {
            return null;
        }

        DynamicObject rule = null;
        // "claim" requires the rule to have an entry with scheme "recv". "all" skips that query
        // condition, and the scheme is checked entry by entry below. Any other value finds no rule
        // and gives null.
        if (StringUtils.equals("claim", includePay)) {
            rule = getMatchingRule(detailAllDys.get(0), type, "recv", false);
        } else if (StringUtils.equals("all", includePay)) {
            rule = getMatchingRule(detailAllDys.get(0), type, "recv", true);
        }
        if (rule == null || CasHelper.isEmpty(rule)) {
            return null;
        }
        DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
        if (EmptyUtil.isEmpty(entryentity)) {
            return null;
        }

        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject entryrule = entryentity.get(i);
            // 处理分录关联的规则方案
            if (!"recv".equals(entryrule.getString("e_handlescheme"))) {
                continue;
            }
            // 匹配成功返回规则分录
            if (isMatchRule(entryrule, detailAllDys.get(0), fldProperties)) {
                return entryrule;
            }
        }
        return null;
    }

    /**
     * Null when the rule has no organization rows; otherwise the distinct keys of the
     * organizations listed.
     */
    public static Set<Object> getEntryOrg(DynamicObject recPayRule) {
        DynamicObjectCollection entryRows = recPayRule.getDynamicObjectCollection("org_entry");
        if (EmptyUtil.isEmpty(entryRows)) {
            return null;
        }

        return entryRows.stream().map(o -> o.getDynamicObject("u_org")).filter(Objects::nonNull)
            .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
    }

    /**
     * An empty set, never null, when the rule has no entries; entries without a name are dropped.
     */
    public static Set<String> getEntryRuleName(DynamicObject recPayRule) {
        DynamicObjectCollection entryRows = recPayRule.getDynamicObjectCollection("entryentity");
        if (EmptyUtil.isEmpty(entryRows)) {
            return new HashSet<>();
        }

        return entryRows.stream().map(o -> o.getString("e_rulesname")).filter(Objects::nonNull)
            .collect(Collectors.toSet());
    }

    /**
     * The single-space default is also what the clear path writes, so a detail that matches
     * nothing has any older rule name overwritten.
     */
    private static String getMatchRuleName(DynamicObject detailAllDy, DynamicObject recPayRule,
        Map<String, DynamicProperty> fldProperties) {
        String ruleName = " ";
        // A disabled or null rule never matches. Entries are tried in order regardless of handling
        // scheme.
        if (recPayRule != null && recPayRule.getBoolean("enable")) {
            // 判断是否满足该规则,如果满足则写回,如果不满足,则去掉
            DynamicObjectCollection entryEntity = recPayRule.getDynamicObjectCollection("entryentity");
            if (!entryEntity.isEmpty()) {
                for (DynamicObject rule : entryEntity) {
                    if (isMatchRule(rule, detailAllDy, fldProperties)) {
                        ruleName = rule.getString("e_rulesname");
                        return ruleName;
                    }
                }
            }
        }
        return ruleName;
    }

    /**
     * 按交易明细的收付方向查找规则，返回匹配的规则名称
     *
     */
    private static String getMatchRuleName(DynamicObject detailAllDy, Map<String, DynamicProperty> fldProperties) {
        // The detail's direction is taken from which amount is non-zero, and both amounts must be
        // present for the comparisons below.
        BigDecimal creditAmount = detailAllDy.getBigDecimal("creditamount");
        BigDecimal debitAmount = detailAllDy.getBigDecimal("debitamount");
        // 收付款金额都不为0,则不找规则
        if (BigDecimal.ZERO.compareTo(creditAmount) != 0 && BigDecimal.ZERO.compareTo(debitAmount) != 0) {
            return " ";
        }
        // Example: creditamount 100 and debitamount 0 give "rec". Both zero leaves type empty, so
        // only a rule whose biztype is empty could be found.
        String type = "";
        // 收款
        if (BigDecimal.ZERO.compareTo(creditAmount) != 0) {
            type = "rec";
        }
        // 付款
        if (BigDecimal.ZERO.compareTo(debitAmount) != 0) {
            type = "pay";
        }
        // isWriteBack true drops the handling-scheme condition, so any enabled rule of this type
        // can supply the name.
        DynamicObject rule = getMatchingRule(detailAllDy, type, "rule", true);
        return getMatchRuleName(detailAllDy, rule, fldProperties);
    }

    /**
     * Recomputes the rule name on pending details for one rule. With isDeleteDisable set, it
     * instead blanks the names of details that carry any of the rule's entry names.
     */
    private static void recPayRuleWriteByOrgAndType(Set<Object> diffOrgSet, DynamicObject recPayRule,
        boolean isDeleteDisable) {
        LOGGER.info("recPayRuleWriteByOrgAndType begin");
        // 查询收付类型的交易明细进行写回,待处理状态
        QFilter receredFilter = new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue());
        // An empty or null org set leaves the company unrestricted.
        if (!CollectionUtils.isEmpty(diffOrgSet)) {
            receredFilter.and(new QFilter("company", "in", diffOrgSet));
        }
        // 只取近三月的流水
        Calendar calendar = Calendar.getInstance();
        // Only details modified since three months before now are reconsidered.
        calendar.add(Calendar.MONTH, -3);
        Date beginDate = DateUtils.getDataFormat(calendar.getTime(), true);
        QFilter dateDetailFilter = new QFilter("modifytime", ">=", beginDate);
        // 认领通知单号为空,表示单未被认领过
        QFilter claimnoticebillfilter = new QFilter("claimnoticebillno", "=", " ");
        // A "rec" rule only looks at details with a credit amount, and a "pay" rule only at
        // details with a debit amount.
        QFilter amountFilter = null;
        if ("rec".equals(recPayRule.getString("biztype"))) {
            amountFilter = new QFilter("creditamount", "!=", 0);
        }
        if ("pay".equals(recPayRule.getString("biztype"))) {
            amountFilter = new QFilter("debitamount", "!=", 0);
        }
        if (isDeleteDisable) {
            // 通过规则分录中的规则名称匹配出对应的交易明细,
            // 将该交易明细对应规则名置为" ",清空之前对应的规则名
            Set<String> ruleNames = recPayRule.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("e_rulesname")).collect(Collectors.toSet());
            // A rule without entries has no names to clear, so nothing is loaded or saved.
            if (ruleNames.isEmpty()) {
                return;
            }
            QFilter ruleNameFilter = new QFilter("ruleName", "in", ruleNames);
            // 批量更新交易明细
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,rulename",
                new QFilter[] {receredFilter, amountFilter, dateDetailFilter, claimnoticebillfilter, ruleNameFilter});
            if (dynamicObjects.length == 0) {
                return;
            }
            // Only id and rulename are loaded, so the update touches just the name.
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("rulename", " ");
            }
            // The update runs in a new transaction, separate from any transaction the caller has
            // open.
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.update(dynamicObjects);
                LOGGER.info("交易明细跨应用保存成功: {}", dynamicObjects.length);
            }
            return;
        }

        // 3. 获取银行交易明细数据(根据规则匹配过滤字段)
        // 过滤条件信息
        Map<String, DynamicProperty> fldProperties = new HashMap<>(16);
        // The same filters as the clear branch, without the rule-name condition, and with all
        // fields the formulas may need.
        DynamicObjectCollection detailDys = getBankDetailDy(fldProperties,
            new QFilter[] {receredFilter, amountFilter, dateDetailFilter, claimnoticebillfilter});
        if (detailDys == null || detailDys.isEmpty()) {
            return;
        }
        Set<DynamicObject> details = new HashSet<>(detailDys.size());
        // 规则名称和对应的交易明细id
        Map<String, Set<Long>> ruleNameMap = new HashMap<>(16);
        // 4. 根据交易明细执行自动挂接匹配
        for (DynamicObject detailDy : detailDys) {
            // Example: details 1 and 2 match entry "R1" and detail 3 matches nothing, giving
            // {"R1": {1, 2}, " ": {3}}.
            String matchRuleName = getMatchRuleName(detailDy, recPayRule, fldProperties);
            // The two calls together create the set on first use of a name and then add the detail
            // id to it.
            ruleNameMap.computeIfAbsent(matchRuleName, k -> new HashSet<>());
            ruleNameMap.computeIfPresent(matchRuleName, (k, v) -> {
                v.add(detailDy.getLong("id"));
                return v;
            });
        }
        // 将交易明细对应规则名更新
        for (Map.Entry<String, Set<Long>> entry : ruleNameMap.entrySet()) {
            // Each id becomes a fresh object holding only id and rulename, so the update writes
            // just that field.
            entry.getValue().forEach(id -> {
                DynamicObject dynamicObject =
                    new DynamicObject(EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
                dynamicObject.set("id", id);
                dynamicObject.set("rulename", entry.getKey());
                details.add(dynamicObject);
            });
        }
        if (!details.isEmpty()) {
            // Saved in one new transaction. Details that matched nothing get the single-space
            // name.
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.update(details.toArray(new DynamicObject[0]));
                LOGGER.info("交易明细跨应用保存成功: {}", details.size());
            }
        }
    }

    /***
     * 获取交易明细数据
     *
     * @param fldProperties
     * @return
     */
    private static DynamicObjectCollection getBankDetailDy(Map<String, DynamicProperty> fldProperties,
        QFilter[] filters) {
        // Builds the select list from the detail entity's metadata, queries the rows, and, when
        // rows came back, fills fldProperties with each selected path and its property.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bei_transdetail_cas");
        List<String> selProps = new ArrayList<>();
        // 计算所有要查询的字段信息
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        // Fields without an alias and any name containing "_id" are skipped at every level.
        for (IDataEntityProperty property : properties) {
            // 如果别名为空，过滤掉
            if (StringUtils.isBlank(property.getAlias())) {
                continue;
            }
            // 属性名称
            String propName = property.getName();
            if (propName.contains("_id")) {
                continue;
            }
            // 基础资料需要遍历出第二层级数据
            if (property instanceof BasedataProp) {
                // A basedata field is not selected itself. Its aliased sub-fields are added as
                // "field.sub" instead.
                BasedataProp bdProp = (BasedataProp)property;
                // 获取属性类型
                DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
                for (IDataEntityProperty prop : bdProperties) {
                    // 如果别名为空，过滤掉
                    if (StringUtils.isBlank(prop.getAlias()) || prop.getName().contains("_id")) {
                        continue;
                    }
                    // 属性名称
                    String secPropName = propName + "." + prop.getName();
                    // 基础资料需要遍历出第三层级数据
                    if (prop instanceof BasedataProp) {
                        // A basedata sub-field is expanded once more into "field.sub.leaf"; fields
                        // at that third level are added as they are, with no further expansion.
                        BasedataProp tProp = (BasedataProp)prop;
                        // 获取属性类型
                        DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
                        for (IDataEntityProperty tp : tProperties) {
                            // 如果别名为空，过滤掉
                            if (StringUtils.isBlank(tp.getAlias()) || tp.getName().contains("_id")) {
                                continue;
                            }
                            // 属性名称
                            selProps.add(secPropName + "." + tp.getName());
                        }
                        // The second-level basedata name is not added separately.
                        continue;
                    }
                    selProps.add(secPropName);
                }
                continue;
            }
            selProps.add(propName);
        }
        // 构建查询字段字符串
        String selectString = StringUtils.join(selProps.toArray(new Object[selProps.size()]), ",");
        // 查询对应的数据
        DynamicObjectCollection rows = null;
        // The DataSet is closed by try-with-resources once it has been turned into plain dynamic
        // objects.
        try (DataSet dsn = QueryServiceHelper.queryDataSet(RecPayRuleHelper.class.getName(), "bei_transdetail_cas",
            selectString, filters, null)) {
            rows = ORM.create().toPlainDynamicObjectCollection(dsn);
        }
        // fldProperties is filled only when rows exist, so an empty result leaves the caller's map
        // empty.
        if (rows != null && !rows.isEmpty() && fldProperties != null) {
            // 字段属性信息
            DynamicObjectType dType = rows.getDynamicObjectType();
            for (String prop : selProps) {
                fldProperties.put(prop, dType.getProperty(prop));
            }
        }
        // Guards the count log against a null result.
        int rowsize = rows == null ? 0 : rows.size();
        LOGGER.info("得到转换后的交易明细数量为: " + rowsize + "");
        return rows;
    }

    /**
     * 判断交易明细是否满足收付款规则分录
     *
     */
    private static boolean isMatchRule(DynamicObject entryrule, DynamicObject detailDy,
        Map<String, DynamicProperty> fldProperties) {
        // 是否匹配到规则
        boolean isMatchRule = false;
        // The filter in e_datafilter_TAG takes precedence; e_datafilter is used only when the TAG
        // property is missing or blank.
        String filterStr;
        // 优先使用e_datafilter_TAG中的条件，否则使用e_datafilter
        if (entryrule.containsProperty("e_datafilter_TAG")
            && StringUtils.isNotBlank(entryrule.getString("e_datafilter_TAG"))) {
            filterStr = entryrule.getString("e_datafilter_TAG");
        } else {
            filterStr = entryrule.getString("e_datafilter");
        }
        // A blank filter, or one whose built formula is empty, counts as a match: the entry has no
        // conditions.
        if (StringUtils.isNotBlank(filterStr)) {
            // 构建过滤条件
            CRCondition filterObj = (CRCondition)SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            // The stored JSON condition is turned into a formula over the detail entity, then
            // evaluated on this row using the field metadata gathered by getBankDetailDy.
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bei_transdetail_cas");
            // 通过过滤条件构建过滤条件公式
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            // 判断是否满足公式中的过滤条件
            if (!"".equals(baseFilterStr)) {
                try {
                    // 公式处理对象
                    FormulaGetHandle<Boolean> basebillFilterHandle =
                        new FormulaGetHandle(taskContext, baseFilterStr, Boolean.FALSE);
                    // 得到判断的结果信息
                    Boolean baseBoolean =
                        (Boolean)basebillFilterHandle.GetVchFldValue(fldProperties, detailDy, (Map)null);
                    // 满足条件则匹配到规则
                    if (baseBoolean) {
                        // 匹配到规则
                        isMatchRule = true;
                    }
                } catch (Exception ee) {
                    // A failed evaluation is only logged and leaves the entry unmatched.
                    LOGGER.info("匹配异常，%s", ee.toString());
                }
            } else {
                // 如果公式为空，代表开启的规则是不需要设置条件
                isMatchRule = true;
            }
        } else {
            // 如果公式为空，代表开启的规则是不需要设置条件
            isMatchRule = true;
        }
        // 如果处理单据是上联或下联，则还需匹配分户组默认规则

        if (isMatchRule){
            // A matched entry whose handling bill is "upbill" or "downbill" still fails unless the
            // account-group check in isMatchFcaDefaultRule passes.
            String bill = entryrule.getString("e_handlebill");
            if (("upbill".equals(bill) || "downbill".equals(bill)) && !isMatchFcaDefaultRule(detailDy)) {
                return false;
            }
        }

        return isMatchRule;
    }

    /**
     * Returns the entry's handling bill when its filter matches, otherwise null. Unlike
     * isMatchRule it looks only at e_datafilter_TAG, so an empty TAG returns the bill without
     * checking e_datafilter.
     */
    private static String matchRuleBill(DynamicObject entryrule, DynamicObject detailDy,
        Map<String, DynamicProperty> fldProperties) {
        // 匹配的处理单据
        String bill = null;
        if (CasHelper.isEmpty(entryrule.getString("e_datafilter_TAG"))) {
            bill = entryrule.getString("e_handlebill");
        } else {
            String filterStr = entryrule.getString("e_datafilter_TAG");
            // 构建过滤条件
            CRCondition filterObj = (CRCondition)SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bei_transdetail_cas");
            // 通过过滤条件构建过滤条件公式
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            // 判断是否满足公式中的过滤条件
            if (!"".equals(baseFilterStr)) {
                // Evaluation errors are logged and leave bill null, the same as a failed
                // condition.
                try {
                    // 公式处理对象
                    FormulaGetHandle<Boolean> basebillFilterHandle =
                        new FormulaGetHandle(taskContext, baseFilterStr, Boolean.FALSE);
                    // 得到判断的结果信息
                    Boolean baseBoolean =
                        (Boolean)basebillFilterHandle.GetVchFldValue(fldProperties, detailDy, (Map)null);
                    // 满足条件则取处理单据
                    if (baseBoolean) {
                        bill = entryrule.getString("e_handlebill");
                    }
                } catch (Exception ee) {
                    LOGGER.info("匹配异常，%s", ee.toString());
                }
            } else {
                // 如果公式为空，代表开启的规则是不需要设置条件
                bill = entryrule.getString("e_handlebill");
            }
        }
        // The account-group check applies here too, so an up/down bill that fails it reads as no
        // match.
        if (bill != null && ("upbill".equals(bill) || "downbill".equals(bill)) && !isMatchFcaDefaultRule(detailDy)) {
            return null;
        }
        return bill;
    }

    /***
     * 查找匹配的收付规则，先按交易明细所属组织查找，找不到再查找不限组织的规则
     *
     * @param detailAllDys
     * @param type
     * @return
     */
    private static DynamicObject getMatchingRule(DynamicObject detailAllDys, String type, String dealBizType,
        boolean isWriteBack) {
        // Only the first rule is tried in each step, and the all-organizations query runs only
        // when the company query returns none.
        QFilter ruleCommonFilter = getRuleCommonFilter(detailAllDys, type, false, dealBizType, isWriteBack);
        final String properties = "id,enable,biztype,org_entry.u_org,entryentity.e_rulesname,entryentity.e_datafilterdesc,"
            + "entryentity.e_datafilter_TAG,entryentity.e_datafilter,entryentity.e_receivingtype,entryentity.e_payertype,entryentity.e_payertype,"
            + "entryentity.e_paymenttype,entryentity.e_payeetype,entryentity.e_fundflowitem,"
            + "entryentity.e_remark,entryentity.e_savenotifi,entryentity.e_savenotifi_TAG,entryentity.e_handlescheme,entryentity.e_payer,entryentity.e_payerbasetype,"
            + "entryentity.e_payerid,entryentity.e_recer,entryentity.e_recerbasetype,entryentity.e_recerid,entryentity.e_handlebill";
        // Loads just the header fields and entry fields the matching and fill steps read.
        DynamicObject[] rules = BusinessDataServiceHelper.load("cas_recpayrule", properties,
            new QFilter[] {ruleCommonFilter});

        if (rules.length == 0) {
            // 不限组织
            ruleCommonFilter = getRuleCommonFilter(detailAllDys, type, true, dealBizType, isWriteBack);
            rules = BusinessDataServiceHelper.load("cas_recpayrule", properties, new QFilter[] {ruleCommonFilter});
        }
        // 如果没有匹配的收付规则，则返回
        if (rules.length == 0) {
            return null;
        }

        // With several qualifying rules, the first one loaded is used.
        return rules[0];
    }

    /**
     * Every rule must match the type and be enabled, even when an individual entry does not
     * qualify.
     */
    private static QFilter getRuleCommonFilter(DynamicObject detailDy, String type, Boolean isFaceAllOrg,
        String dealBizType, Boolean isWriteBack) {
        // 收付款规则中的公司主键信息
        Object company = detailDy.get("company.id");
        // 考虑收付款规则启用状态的情况(全部不启用的情况不能挂接)
        QFilter filter = new QFilter("biztype", "=", type).and(new QFilter("enable", "=", "1"));
        // When not writing back, a non-"pay" rule must have at least one entry with the given
        // handling scheme. "pay" rules and write-backs skip that condition.
        if (!isWriteBack) {
            if (!"pay".equals(type)) {
                filter.and(new QFilter("entryentity.e_handlescheme", "=", dealBizType));
            }
        }
        // false matches rules listing the detail's company; true matches rules with no
        // organization set.
        if (!isFaceAllOrg) {
            // 支持组织
            filter.and(new QFilter("org_entry.u_org", "=", company));
        } else {
            // 全部组织
            filter.and(QFilter.isNull("org_entry.u_org").or("org_entry.u_org", "=", null));
        }
        return filter;
    }

    /**
     * 对方户名动态带入流水明细对方户名，唯一性校验未通过的异常提示
     * 
     */
    private static Object dealPayerValue(DynamicObject detailDO, DynamicObject entryrule) {
        // Resolves the detail's counterparty to one customer or supplier id. It does so only when
        // the TAG filter mentions IsCustomer or IsSupplier, and returns null in every other case.
        String filterStr = entryrule.getString("e_datafilter_TAG");
        if (EmptyUtil.isEmpty(filterStr)) {
            return null;
        }
        if (filterStr.contains("IsCustomer") || filterStr.contains("IsSupplier")) {
            String entityName = AsstActTypeEnum.CUSTOMER.getValue();
            String entityNameStr = AsstActTypeEnum.CUSTOMER.getName();
            // When both markers appear, supplier is used.
            if (filterStr.contains("IsSupplier")) {
                entityName = AsstActTypeEnum.SUPPLIER.getValue();
                entityNameStr = AsstActTypeEnum.SUPPLIER.getName();
            }
            // Reloads the detail because the row passed in may lack oppunit, billno or
            // oppbanknumber.
            Object pkValue = detailDO.get("id");
            DynamicObject detailDY = BusinessDataServiceHelper.loadSingle(pkValue, "bei_transdetail_cas",
                "id,name,billno,oppunit,company,debitamount,creditamount,oppbanknumber");
            String oppunitName = detailDY.getString("oppunit");
            Long companyId = detailDY.getLong("company.id");// 公司ID
            // Without a counterparty name there is nothing to resolve.
            if (EmptyUtil.isEmpty(oppunitName)) {
                return null;
            }
            // Only enabled records in status "C" visible to the detail's company are considered.
            QFilter oppunitNameFilter = new QFilter("name", "=", oppunitName);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter statusFilter = new QFilter("status", "=", "C");
            // 根据流水的对方户名匹配出对应的客户或者供应商 如果查出的数量大于1 再根据entry_bank.bankaccount对应流水明细的对方账号进行过滤
            DynamicObjectCollection entityArrs = BaseDataServiceHelper.queryBaseData(entityName, companyId,
                oppunitNameFilter.and(enableFilter).and(statusFilter), "id,entry_bank.bankaccount");
            // 如果客户或供应商档案存在 则进行赋值
            // 否则使用对方账号去查询客户或供应商银行账号是否存在
            // 如果存在 则进行赋值
            if (!EmptyUtil.isEmpty(entityArrs)) {
                // Rows repeat per bank entry, so ids are made distinct. Example: one customer with
                // two bank rows gives an id set of size 1 and is returned directly.
                Set<Object> idSet = entityArrs.stream().map(a -> a.get("id")).collect(Collectors.toSet());
                if (idSet.size() == 1) {
                    return entityArrs.get(0).get("id");
                } else {
                    // Several distinct ids are narrowed to the first whose bank account equals the
                    // detail's counterparty account; if none does, KDBizException stops the
                    // caller.
                    String oppbankNumber = detailDY.getString("oppbanknumber");
                    Optional<DynamicObject> oppbank = entityArrs.stream()
                        .filter(item -> Objects.equals(oppbankNumber, item.get("entry_bank.bankaccount"))).findFirst();
                    if (oppbank.isPresent()) {
                        return oppbank.get().get("id");
                    } else {
                        String errorMsg = String
                            .format(
                                ResManager.loadKDString("交易明细（编号：%1$s）入账失败，“%2$s”%3$s基础数据不存在唯一值。",
                                    "validatorMatchType_2", "fi-cas-business", new Object[] {}),
                                detailDY.getString("billno"), oppunitName, entityNameStr);
                        throw new KDBizException(errorMsg);
                    }
                }
            } else {
                // When no record has that name, the counterparty account number is tried instead;
                // a null number gives null.
                Object oppbanknumber = detailDY.get("oppbanknumber");
                if (oppbanknumber == null) {
                    return null;
                }
                QFilter accountbankFilter = new QFilter("entry_bank.bankaccount", "=", oppbanknumber);
                DynamicObjectCollection entitysacct = BaseDataServiceHelper.queryBaseData(entityName, companyId,
                    enableFilter.and(statusFilter).and(accountbankFilter), "id,entry_bank.bankaccount");
                if (!EmptyUtil.isEmpty(entitysacct)) {
                    // Exactly one distinct id is returned. More than one raises KDBizException,
                    // and no match falls through to null.
                    Set<Object> idSet = entitysacct.stream().map(a -> a.get("id")).collect(Collectors.toSet());
                    if (idSet.size() > 1) {
                        String errorStr = String.format(
                            ResManager.loadKDString(
                                "因为根据对方户名匹配不到唯一%1$s基础数据，根据对方账号匹配到多个%2$s基础数据。", "RecPayRuleHelper_0",
                                "fi-cas-business", new Object[] {}),
                            entityNameStr, entityNameStr);
                        throw new KDBizException(errorStr);
                    } else {
                        return entitysacct.get(0).get("id");
                    }
                }
            }
        }
        return null;
    }

    /**
     * 交易明细写回收付款方式
     * 
     * @param bizBill 单据
     * @param receredWay 收付款方式
     */
    public static void writerBackDetailInfo(DynamicObject bizBill, String receredWay, String e_rulename) {
        // 写回交易明细
        // 收款，付款单执行匹配规则，写回交易明细
        try {
            // The write-back goes through a remote service call. Any failure is only logged, so
            // saving the business bill is not interrupted.
            long sourcebillid = bizBill.getLong("sourcebillid");// 源交易明细ID
            DispatchServiceHelper.invokeBizService("tmc", "bei", "smartRecPayHelperService",
                "saveDetailReceredWayAndRuleNameApi", new Object[] {sourcebillid, receredWay, e_rulename});
        } catch (Exception e) {
            LOGGER.info("====业务单据保存,反写交易明细信息微服务报错");
            LOGGER.info(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 手工反写交易明细入账
     *
     * @param detailsIds 交易明细ID
     * @param receredWay 收付款方式
     */
    public static void writerBackDetailInfoByHandMerge(Object[] detailsIds, String receredWay) {
        // 写回交易明细
        try {
            // The detail ids and method are passed in one remote call.
            DispatchServiceHelper.invokeBizService("tmc", "bei", "smartRecPayHelperService", "setReceredWay",
                new Object[] {detailsIds, receredWay});
        } catch (Exception e) {
            LOGGER.info("====业务单据保存,反写交易明细信息微服务报错" + ExceptionUtils.getExceptionStackTraceMessage(e));
            // Unlike writerBackDetailInfo, a failure here is logged and then rethrown as
            // KDBizException, so the manual entry step fails with it.
            throw new KDBizException(ResManager.loadKDString("业务单据保存,反写交易明细入账方式微服务报错!", "RecPayRuleHelper_1",
                "fi-cas-business", new Object[] {}));
        }
    }
}
