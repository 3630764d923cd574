/*
 * Decides, for each transaction detail, which rule entry applies and reports old and new rule
 * names. match asks the transfer for groups of bills with their rule headers, then matchProcess
 * evaluates every bill in each group against the first non-null header, main-org rule before
 * common rule. Within a header, entries are tried in collection order and the first whose filter
 * formula holds wins. Entries whose handle-bill value is upbill or downbill must also pass a
 * bank-account group check, whose mode is chosen by a per-company parameter. Nothing is written
 * back here; results are only returned.
 */
package kd.fi.cas.business.recpayrule.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.builder.FormulaGetHandle;
import kd.fi.cas.builder.ISingleTaskContext;
import kd.fi.cas.builder.SingleTaskContext;
import kd.fi.cas.business.recpayrule.IMatchDataTransfer;
import kd.fi.cas.business.recpayrule.IRecPayRuleService;
import kd.fi.cas.business.recpayrule.bean.MatchBean;
import kd.fi.cas.business.recpayrule.bean.MatchResultBean;
import kd.fi.cas.compare.concurrent.SplitThreadOperationExecutor;
import kd.fi.cas.util.EmptyUtil;

/**
 * 交易明细规则匹配公共类
 */
public class RecPayRuleServiceImpl implements IRecPayRuleService {

    private static final Log LOGGER = LogFactory.getLog(RecPayRuleServiceImpl.class);
    /**
     * Supplies both the bill groups and, per bill, the property map that filter formulas are
     * evaluated against.
     */
    private final IMatchDataTransfer transfer;
    /**
     * Handle-bill values that trigger the extra account-group check in isMatchRule.
     */
    private final static String UP_BILL = "upbill";
    private final static String DOWN_BILL = "downbill";

    public RecPayRuleServiceImpl(IMatchDataTransfer transfer) {
        this.transfer = transfer;
    }

    /**
     * 流水匹配规则
     *
     * @return 规则匹配数据
     */
    @Override
    public List<MatchResultBean> match() {
        LOGGER.info("match begin");
        return matchProcess(transfer.buildMatchBean());
    }

    /**
     * 流水匹配--处理
     *
     * @param matchBeanList 组织匹配分组
     * @return 规则匹配
     */
    private List<MatchResultBean> matchProcess(List<MatchBean> matchBeanList) {
        LOGGER.info("matchProcess begin matchBeanList:{}", matchBeanList);

        List<MatchResultBean> matchResultList = new ArrayList<>();
        // A null group list yields an empty result rather than an exception.
        if (matchBeanList == null) {
            return matchResultList;
        }
        SplitThreadOperationExecutor<DynamicObject, MatchResultBean> splitThreadOperationExecutor = new SplitThreadOperationExecutor<>();
        for (MatchBean bean : matchBeanList) {

            // Each group's bill list is handed to the executor with a size argument of 100; the
            // lambda builds its own result list per sublist, and the returned lists are appended
            // in group order.
            List<MatchResultBean> list = splitThreadOperationExecutor.doBatchOperation(bean.getBillList(), 100, (billList) -> {
                LOGGER.info("splitThreadOperationExecutor doBatchOperation begin");

                List<MatchResultBean> resultList = new ArrayList<>();

                billList.forEach(bill -> {
                    String ruleName = bill.getString("rulename");
                    if (StringUtils.isBlank(ruleName)) {
                        // A blank previous rule name is stored as a single space, matching the
                        // default new name set below.
                        ruleName = " ";
                    }
                    MatchResultBean transactionDetailMatchRule = new MatchResultBean(bill.getLong("id"), ruleName);
                    // A bill that matches nothing keeps a new name of " " and null rule ids, but
                    // is still added to the results.
                    transactionDetailMatchRule.setNewRuleName(" ");
                    // Only one header is tried per bill: if a main-org rule exists, the common
                    // rule is ignored even when the main-org rule finds no entry.
                    if (bean.getMainOrgRule() != null) {
                        DynamicObject matchRule = getMatchRuleName(bill, bean.getMainOrgRule(), transfer.buildFilterProperties(bill));
                        if (matchRule != null) {
                            transactionDetailMatchRule.setRuleId(bean.getMainOrgRule().getPkValue());
                            transactionDetailMatchRule.setEntryRuleId(matchRule.getPkValue());
                            transactionDetailMatchRule.setNewRuleName(matchRule.getString("e_rulesname"));
                        }
                    } else if (bean.getCommonRule() != null) {
                        DynamicObject matchRule = getMatchRuleName(bill, bean.getCommonRule(), transfer.buildFilterProperties(bill));
                        if (matchRule != null) {
                            transactionDetailMatchRule.setRuleId(bean.getCommonRule().getPkValue());
                            transactionDetailMatchRule.setEntryRuleId(matchRule.getPkValue());
                            transactionDetailMatchRule.setNewRuleName(matchRule.getString("e_rulesname"));
                        }
                    }
                    resultList.add(transactionDetailMatchRule);
                });

                return resultList;

            });

            matchResultList.addAll(list);
        }

        LOGGER.info("matchProcess end result:{}", matchResultList);
        return matchResultList;
    }

    /**
     * 匹配单据是否符合规则
     *
     * @param detailAllDy  流水交易 对象
     * @param recPayRule   规则管理条件 动态对象
     * @param fldProperties 过滤条件 字段级联对象
     * @return 第一条匹配的规则明细，无匹配时返回 null
     */
    private DynamicObject getMatchRuleName(DynamicObject detailAllDy, DynamicObject recPayRule, Map<String, DynamicProperty> fldProperties) {
        // A disabled header yields no match for any bill, whatever its entries say.
        if (recPayRule != null && recPayRule.getBoolean("enable")) {
            DynamicObjectCollection entryEntity = recPayRule.getDynamicObjectCollection("entryentity");
            if (!entryEntity.isEmpty()) {
                // Returns the first entry that matches, so entry order decides priority; for
                // entries A then B both matching, A is returned.
                for (DynamicObject rule : entryEntity) {
                    if (isMatchRule(rule, detailAllDy, fldProperties)) {
                        return rule;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 根据规则条件筛选单据
     *
     * @param entryrule     规则管理 明细
     * @param detailDy     流水数据包
     * @param fldProperties 层级信息
     * @return 是否满足
     */
    private boolean isMatchRule(DynamicObject entryrule, DynamicObject detailDy, Map<String, DynamicProperty> fldProperties) {
        boolean isMatchRule = false;

        String filterStr;
        // The _TAG filter is preferred when the entry has that property and it is non-blank;
        // otherwise e_datafilter is used.
        if (entryrule.containsProperty("e_datafilter_TAG") && StringUtils.isNotBlank(entryrule.getString("e_datafilter_TAG"))) {
            filterStr = entryrule.getString("e_datafilter_TAG");
        } else {
            filterStr = entryrule.getString("e_datafilter");
        }

        if (StringUtils.isNotBlank(filterStr)) {
            CRCondition filterObj = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            // Filter formulas are always built against the bei_transdetail_cas entity type, so
            // field references in the condition resolve on that type.
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bei_transdetail_cas");
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType);

            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            // A condition that builds to an empty formula counts as a match, the same as having no
            // filter text at all.
            if (!"".equals(baseFilterStr)) {
                try {

                    FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<>(taskContext, baseFilterStr, false);
                    // The formula is evaluated on the detail using the property map from the
                    // transfer; false leaves the entry unmatched.
                    boolean baseBoolean = basebillFilterHandle.GetVchFldValue(fldProperties, detailDy, null);
                    if (baseBoolean) {
                        isMatchRule = true;
                    }

                } catch (Exception e) {
                    // Any failure while building or evaluating the formula is only logged and the
                    // entry is treated as not matching, so matching moves on to the next entry.
                    LOGGER.info("match error:", e);
                }
            } else {
                //无过滤条件，直接默认匹配成功
                isMatchRule = true;

            }
        } else {
            //无过滤条件，直接默认匹配成功
            isMatchRule = true;
        }

        if (isMatchRule) {
            String bill = entryrule.getString("e_handlebill");
            // Only entries that already passed their filter and handle upbill or downbill need the
            // account-group check; a failed check turns the match into false.
            if (UP_BILL.equals(bill) || DOWN_BILL.equals(bill)) {
                if (!isMatchFcaDefaultRule(detailDy)) {
                    return false;
                }
            }
        }

        return isMatchRule;
    }

    /**
     * 对方账号是否存在于当前银行账号所属的银企号组中
     */
    private boolean unAcctGroup(Long acctId, String sonAcct) {
        //当前银行个体账号 所属银企互联企业
        DynamicObject acct = BusinessDataServiceHelper.loadSingle(
                acctId, "bd_accountbanks", "createorg");
        // Without the bank account record there is no group to test, so the check fails.
        if (EmptyUtil.isEmpty(acct)) {
            return false;
        }

        //当前对方银行账号是否已维护个体账号
        DynamicObject[] son = BusinessDataServiceHelper.load("bd_accountbanks","id",
                new QFilter[]{new QFilter("bankaccountnumber","=",sonAcct)});
        // The counterpart account number must exist as a bank account record; only the first
        // loaded record, son[0], is compared below.
        if (son == null || son.length == 0){
            return false;
        }

        //当前银行个体账号 是否存在于银企号组中
        DynamicObject[] acctGroup = BusinessDataServiceHelper.load("fca_acctgroup", "id",
                new QFilter[]{new QFilter("accountbank","=",acctId)});
        // Groups are looked up by the field accountbank equal to our account id; no such group
        // means no match.
        if (acctGroup == null || acctGroup.length == 0) {
            return false;
        }

        List<Long> ids = Arrays.stream(acctGroup)
                .map(item -> item.getLong("id"))
                .collect(Collectors.toList());
        // The found groups are reloaded with the full entity type so their entrys collection and
        // bankacct references are available.
        DynamicObject[] acctGroups = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("fca_acctgroup"));

        boolean flag = false;
        for (DynamicObject dynamicObject : acctGroups) {
            DynamicObjectCollection sons = dynamicObject.getDynamicObjectCollection("entrys");
            List<Long> sonIds = sons.stream()
                    .map(e -> e.getDynamicObject("bankacct").getLong("id"))
                    .collect(Collectors.toList());
            // Example: our account 10 belongs to a group whose entries hold bank accounts 20 and
            // 30; a counterpart number loading as id 20 returns true, one loading as id 40 returns
            // false.
            if (sonIds.contains(son[0].getLong("id"))){
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * 匹配 账号+对方账号 是否满足默认规则（财务银企互联默认规则）
     * @param dynamicObject 流水数据包
     * @return 是否满足
     */
    private boolean isMatchFcaDefaultRule(DynamicObject dynamicObject){

        if (EmptyUtil.isEmpty(dynamicObject)){
            return false;
        }
        //当前企业对象
        Long company = dynamicObject.getLong("company.id");
        //银行账号
        Long account = dynamicObject.getLong("accountbank.id");
        //对方账号
        String sonAcct = dynamicObject.getString("oppbanknumber");

        // Company, account and counterpart number are all required; any missing one fails the
        // check without touching parameters or groups.
        if (EmptyUtil.isEmpty(company) || EmptyUtil.isEmpty(account) || EmptyUtil.isEmpty(sonAcct)){
            return false;
        }

        // The isunacctgroup parameter picks the mode: true checks the company's own account groups
        // for the counterpart account, false checks the groups recorded against our own account.
        boolean isUnAcctGroup = getFcaParameterBoolean(company,"isunacctgroup");
        if (isUnAcctGroup){
            if (isUnAcctGroup(account,sonAcct)){
                return true;
            }
        }else {
            if (unAcctGroup(account,sonAcct)){
                return true;
            }
        }
        return false;
    }

    /**
     * 获取银企互联参数接口
     * @param orgId 企业EID
     * @param key 参数KEY
     * @return true/false
     */
    private boolean getFcaParameterBoolean(long orgId, String key) {
        AppParam appParam = new AppParam();
        appParam.setOrgId(orgId);
        appParam.setViewType("08");
        appParam.setAppId("/WJL3RFSDXE9");
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
        // An absent parameter counts as false, so the unAcctGroup mode is used.
        if(value == null) {
            return false;
        }
        // Non-Boolean values are true only for the exact string "true"; "TRUE" or "1" give false.
        return value instanceof Boolean ? ((Boolean)value).booleanValue() : "true".equals(value);
    }

    /**
     * 与银企号组做比较
     */
    private boolean isUnAcctGroup(Long acctId, String sonAcct) {
        //当前银行个体账号 所属 银企互联企业
        DynamicObject acct = BusinessDataServiceHelper.loadSingle(
                acctId, "bd_accountbanks", "createorg");
        if (EmptyUtil.isEmpty(acct)) {
            return false;
        }
        // The owning company is the createorg of our bank account, and every group query below
        // filters by that company id.
        DynamicObject org = acct.getDynamicObject("createorg");

        //该企业已自定义账号组
        DynamicObject[] group = BusinessDataServiceHelper.load("fca_acctgroup", "id",
                new QFilter[]{new QFilter("company","=",org.getLong("id"))});
        // The company must have at least one account group before the counterpart account is
        // looked up.
        if (group == null || group.length == 0) {
            return false;
        }
        //当前对方银行账号是否已维护个体账号
        DynamicObject[] son = BusinessDataServiceHelper.load("bd_accountbanks","id",
                new QFilter[]{new QFilter("bankaccountnumber","=",sonAcct)});
        if (son == null || son.length == 0){
            return false;
        }

        //当前对方银行账号 是否存在于自定义账号组中
        DynamicObject[] acctGroup = BusinessDataServiceHelper.load("fca_acctgroup", "id",
                new QFilter[]{new QFilter("company","=",org.getLong("id")),
                        new QFilter("entrys.bankacct","=",son[0].getLong("id"))});
        if (acctGroup == null || acctGroup.length == 0) {
            return false;
        }

        return true;
    }
}
