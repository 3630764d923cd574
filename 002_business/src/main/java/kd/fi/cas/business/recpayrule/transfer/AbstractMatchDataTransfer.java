/*
 * Builds the input for receipt and payment rule matching from a single rule. It chooses which
 * transaction-detail fields to read, filters bills by status, recent modification, amount side and
 * organization, and loads them. It then wraps the bills with the rule in MatchBean objects.
 * getBillList runs the query on first need, using getSelectPropList for the columns and
 * getBillQFilterList for the conditions, and keeps both results in fields so later calls reuse
 * them. Subclasses override buildMatchBean or the filter list, and reuse getMatchingRule and
 * getCommonRule to look up other enabled rules.
 */
package kd.fi.cas.business.recpayrule.transfer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.recpayrule.IMatchDataTransfer;
import kd.fi.cas.business.recpayrule.bean.MatchBean;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 抽象类，用于创建匹配用的数据
 */
public abstract class AbstractMatchDataTransfer implements IMatchDataTransfer {

    private static final Log LOGGER = LogFactory.getLog(AbstractMatchDataTransfer.class);

    /**
     * Fields loaded for each rule by getMatchingRule; e_handlescheme has to stay in the list
     * because the handling-scheme pruning reads it from every entry.
     */
    private static final String PROPERTIES = "id,enable,biztype,org_entry.u_org,entryentity.e_rulesname," +
            "entryentity.e_datafilterdesc,entryentity.e_datafilter_TAG,entryentity.e_datafilter," +
            "entryentity.e_receivingtype,entryentity.e_payertype,entryentity.e_payertype,entryentity.e_paymenttype," +
            "entryentity.e_payeetype,entryentity.e_fundflowitem,entryentity.e_remark," +
            "entryentity.e_savenotifi,entryentity.e_savenotifi_TAG,entryentity.e_handlescheme,entryentity.e_payer," +
            "entryentity.e_payerbasetype,entryentity.e_payerid,entryentity.e_recer,entryentity.e_recerbasetype," +
            "entryentity.e_recerid,entryentity.e_handlebill";

    /**
     * 创建匹配数据时的单据标识
     */
    protected String number;

    /**
     * 查询的属性的列表
     */
    private List<String> selectPropList;

    /**
     * 本次匹配所用规则
     */
    protected DynamicObject rule;

    /**
     * 本次匹配所用单据
     */
    private List<DynamicObject> billList;

    /**
     * 创建单据的QFilter
     * Qfilter拼接原则：
     * 1、基础过滤条件（待处理、无认款单编号、近三个月修改、金额不为0）；
     * 2、单据机构在指定组织集合内，未指定时取规则的组织；
     * 3、规则无组织时，排除已有启用规则的组织。
     *
     * @param diffOrgSet 单据机构与规则不一致的组织集合
     * @return 单据查询QFilter集合
     */
    public List<QFilter> getBillQFilterList(Set<Object> diffOrgSet) {
        // The base filters are always included, and the organization condition is appended after
        // them.
        List<QFilter> billQFilterList = getBaseQFilter(rule);
        // A null or empty set falls back to the rule's own organizations, so getBillList, which
        // passes null, limits bills to the rule's organization rows.
        if (CollectionUtils.isEmpty(diffOrgSet)) {
            diffOrgSet = getEntryOrg(rule);
        }
        if (!CollectionUtils.isEmpty(diffOrgSet)) {
            billQFilterList.add(new QFilter("company", "in", diffOrgSet));
        } else {
            // A rule with no organizations is a common rule and only picks up bills of companies
            // that no enabled rule of the same business type covers; e.g. if enabled rec rules
            // list orgs 1 and 2, the filter becomes company not in (1, 2).
            List<Long> orgIdList = getMatchingRuleOrg(rule.getString("biztype"));
            // An empty list adds no condition, leaving the company unrestricted.
            if (!orgIdList.isEmpty()) {
                billQFilterList.add(new QFilter("company", "not in", orgIdList));
            }
        }
        return billQFilterList;
    }

    protected AbstractMatchDataTransfer(String number, DynamicObject rule, List<DynamicObject> billList) {
        this.number = number;
        this.rule = rule;
        this.billList = billList;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public List<String> getSelectPropList() {
        LOGGER.info("getSelProps");
        // The list is built once per instance and cached, so every later call returns the same
        // list object.
        if (selectPropList != null) {
            return selectPropList;
        }
        // Only the entity named by number is read, so this works before any bills or rule exist,
        // as the DetailMatchDataTransfer constructors require.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(number);
        selectPropList = new ArrayList<>();
        DataEntityPropertyCollection propertieList = mainEntityType.getProperties();
        for (IDataEntityProperty property : propertieList) {
            String propName = property.getName();
            // Properties with a blank alias or a name containing _id are left out at every level.
            if (StringUtils.isBlank(property.getAlias()) || propName.contains("_id")) {
                continue;
            }
            // Basedata properties are expanded into dotted paths, and a nested basedata once more,
            // so paths are at most three levels deep; e.g. basedata A with plain child B gives
            // A.B, and with basedata child B holding C gives A.B.C.
            if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) property;
                DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
                for (IDataEntityProperty prop : bdProperties) {
                    if (StringUtils.isBlank(prop.getAlias()) || prop.getName().contains("_id")) {
                        continue;
                    }

                    String secPropName = propName + "." + prop.getName();
                    if (prop instanceof BasedataProp) {
                        BasedataProp tProp = (BasedataProp) prop;
                        DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
                        for (IDataEntityProperty tp : tProperties) {
                            if (StringUtils.isBlank(tp.getAlias()) || tp.getName().contains("_id")) {
                                continue;
                            }
                            selectPropList.add(secPropName + "." + tp.getName());
                        }
                    } else {
                        selectPropList.add(secPropName);
                    }
                }
            } else {
                selectPropList.add(propName);
            }
        }
        return selectPropList;
    }

    @Override
    public List<MatchBean> buildMatchBean() {
        LOGGER.info("buildMatchBean,rule:{}", rule);
        List<MatchBean> matchBeanList = new ArrayList<>(10);
        // Without a rule an empty list is returned and no query runs.
        if (rule == null) {
            return matchBeanList;
        }

        // Runs the bill query only if no bills were passed to the constructor.
        billList = getBillList();

        MatchBean matchBean = new MatchBean();
        matchBean.setBillList(billList);
        // A rule without organization rows is stored as the common rule, otherwise as the
        // main-organization rule, so the single bean carries one of the two.
        if (rule.getDynamicObjectCollection("org_entry").isEmpty()) {
            matchBean.setCommonRule(rule);
        } else {
            matchBean.setMainOrgRule(rule);
        }

        matchBeanList.add(matchBean);
        return matchBeanList;
    }

    @Override
    public Map<String, DynamicProperty> buildFilterProperties(DynamicObject bill) {
        // The map has one entry per select path, resolved against the bill's own type so matching
        // can read values by path.
        List<String> selProps = getSelectPropList();
        Map<String, DynamicProperty> fldProperties = new HashMap<>(16);
        DynamicObjectType dType = bill.getDynamicObjectType();
        for (String prop : selProps) {
            fldProperties.put(prop, dType.getProperty(prop));
        }
        return fldProperties;
    }

    protected List<DynamicObject> getBillList() {
        // Queries only when no bills were supplied and an entity number is set;
        // getBillQFilterList(null) is dispatched virtually, so a subclass override such as the
        // rule-name filter applies here.
        if (billList == null && StringUtils.isNotBlank(number)) {
            String selectString = StringUtils.join(getSelectPropList().toArray(new Object[0]), ",");
            billList = QueryServiceHelper.query(number, selectString, getBillQFilterList(null).toArray(new QFilter[0]));
        }
        return billList;
    }

    protected void setBillList(List<DynamicObject> billList) {
        this.billList = billList;
    }

    /**
     * Base过滤条件
     *
     * @param recPayRule 规则
     * @return 基础过滤
     */
    protected List<QFilter> getBaseQFilter(DynamicObject recPayRule) {
        //过滤条件
        List<QFilter> qFilterList = new ArrayList<>();
        //过滤条件1，待处理:已处理标记 = 待处理
        QFilter receredFilter = new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue());
        //过滤条件3，修改时间在近3个月内
        Calendar calendar = Calendar.getInstance();
        // Calendar.add moves back three calendar months, clamping the day to the end of a shorter
        // month, and DateUtils.getDataFormat then formats that bound.
        calendar.add(Calendar.MONTH, -3);
        Date beginDate = DateUtils.getDataFormat(calendar.getTime(), true);
        QFilter dateDetailFilter = new QFilter("modifytime", ">=", beginDate);
        //过滤条件4，无认款单编号
        QFilter claimnoticebillfilter = new QFilter("claimnoticebillno", "=", " ");
        //过滤条件5，收款:贷方金额不为0，付款:借方金额不为0
        QFilter amountFilter = null;
        if ("rec".equals(recPayRule.getString("biztype"))) {
            amountFilter = new QFilter("creditamount", "!=", 0);
        }
        if ("pay".equals(recPayRule.getString("biztype"))) {
            amountFilter = new QFilter("debitamount", "!=", 0);
        }
        // The list is returned mutable so getBillQFilterList and subclasses can append further
        // conditions to it.
        qFilterList.add(receredFilter);
        qFilterList.add(dateDetailFilter);
        qFilterList.add(claimnoticebillfilter);
        qFilterList.add(amountFilter);

        return qFilterList;
    }

    /**
     * 获取所有明细行的机构
     *
     * @return set
     */
    protected Set<Object> getEntryOrg(DynamicObject recPayRule) {
        DynamicObjectCollection entryRows = recPayRule.getDynamicObjectCollection("org_entry");
        // A rule with no organization rows yields an empty set, which getBillQFilterList reads as
        // a common rule.
        if (EmptyUtil.isEmpty(entryRows)) {
            return new HashSet<>();
        }
        // Rows with an empty organization are dropped and the primary keys are collected into a
        // set, so a repeated organization counts once.
        return entryRows.stream().map(o -> o.getDynamicObject("u_org")).filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
    }

    /**
     * 第一个无机构规则
     *
     * @param type 单据类型
     * @return 规则
     */
    protected DynamicObject getCommonRule(String type) {
        return getCommonRule(type, false);
    }

    protected DynamicObject getCommonRule(String type, boolean noticeClaim) {
        DynamicObject[] commonRule = getMatchingRule(null, type, true, noticeClaim);
        // Several common rules may match; only the first element of the loaded array is used, and
        // null is returned when none is found.
        return commonRule.length > 0 ? commonRule[0] : null;
    }

    /**
     * 启用的规则
     *
     * @param companyIds 以此为条件
     * @param type       单据类型
     * @param commonRule 是否公共规则
     * @return 规则
     */
    protected DynamicObject[] getMatchingRule(Set<Object> companyIds, String type, boolean commonRule,
                                              boolean noticeClaim) {
        //过滤条件1，已启用
        QFilter ruleCommonFilter = new QFilter("biztype", "=", type)
                .and(new QFilter("enable", "=", "1"));
        // The handling scheme is pay for pay rules and recv for every other type; e.g. type rec
        // gives recv.
        String equalsParameter = "";
        if (noticeClaim) {
            equalsParameter = "recv";
            if ("pay".equals(type)) {
                equalsParameter = "pay";
            }
            ruleCommonFilter.and(new QFilter("entryentity.e_handlescheme", "=", equalsParameter));
        }

        // Organization rules match when any org row is in companyIds; common rules match only when
        // no organization is set.
        if (!commonRule) {
            ruleCommonFilter.and(new QFilter("org_entry.u_org", "in", companyIds));
        } else {
            ruleCommonFilter.and(QFilter.isNull("org_entry.u_org").or("org_entry.u_org", "=", null));
        }

        // Full rule objects are loaded with the PROPERTIES fields so their entries can be pruned
        // in memory.
        DynamicObject[] matchRules = BusinessDataServiceHelper.load("cas_recpayrule", PROPERTIES,
                new QFilter[]{ruleCommonFilter});
        // The query keeps a rule if any entry has the scheme; this loop removes the entries with
        // other schemes from the loaded objects, so callers see only matching entries.
        if (noticeClaim) {
            for (DynamicObject matchRule : matchRules) {
                DynamicObjectCollection entries = matchRule.getDynamicObjectCollection("entryentity");
                Iterator<DynamicObject> iterator = entries.iterator();
                while (iterator.hasNext()) {
                    DynamicObject entry = iterator.next();
                    if (!equalsParameter.equals(entry.getString("e_handlescheme"))) {
                        iterator.remove();
                    }
                }
            }
        }
        return matchRules;
    }

    /**
     * 有效的规则的公司
     *
     * @param type 类型
     * @return 公司列表
     */
    private List<Long> getMatchingRuleOrg(String type) {
        //过滤条件1，已启用
        QFilter ruleCommonFilter = new QFilter("biztype", "=", type)
                .and(new QFilter("enable", "=", "1"));

        DynamicObjectCollection ruleList = QueryServiceHelper.query("cas_recpayrule",
                "org_entry.u_org", new QFilter[]{ruleCommonFilter});
        // Each result row holds one organization of one rule, so distinct drops organizations
        // shared by several rules.
        return ruleList.stream().map(r -> r.getLong("org_entry.u_org"))
                .distinct().collect(Collectors.toList());
    }
}
