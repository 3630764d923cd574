/*
 * Builds match data for given transaction details rather than for a rule. The bills are passed in
 * or loaded by id, split into receipts and payments, and then grouped by company. A company
 * covered by an enabled organization rule of that type goes into that rule's bean. Every other
 * company gets its own bean with the first common rule. With noticeClaim set, both rule lookups
 * only keep entries whose handling scheme fits the bill type.
 */
package kd.fi.cas.business.recpayrule.transfer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.recpayrule.bean.MatchBean;

/**
 * 交易流水生成待匹配数据
 */
public class DetailMatchDataTransfer extends AbstractMatchDataTransfer {

    /**
     * When true, rule lookups keep only entries whose handling scheme fits the bill type.
     */
    private boolean noticeClaim;

    public DetailMatchDataTransfer(List<DynamicObject> bills) {
        super("bei_transdetail_cas", null, bills);
    }

    public DetailMatchDataTransfer(Object[] billIds) {
        super("bei_transdetail_cas", null, null);
        // getSelectPropList needs only the number set by super, so the columns can be built before
        // any bills exist.
        String selectString = StringUtils.join(getSelectPropList().toArray(new Object[0]), ",");
        DynamicObjectCollection detailList = QueryServiceHelper.query(getNumber(), selectString,
                new QFilter[]{new QFilter("id", "in", billIds)});
        setBillList(detailList);
        noticeClaim = false;
    }

    public DetailMatchDataTransfer(Object[] billIds, boolean noticeClaim) {
        super("bei_transdetail_cas", null, null);
        String selectString = StringUtils.join(getSelectPropList().toArray(new Object[0]), ",");
        DynamicObjectCollection detailList = QueryServiceHelper.query(getNumber(), selectString,
                new QFilter[]{new QFilter("id", "in", billIds)});
        setBillList(detailList);
        this.noticeClaim = noticeClaim;
    }

    @Override
    public List<MatchBean> buildMatchBean() {
        List<MatchBean> matchBeanList = new ArrayList<>(10);

        // The bills were supplied by a constructor, so no query runs here; this class has no rule.
        List<DynamicObject> bills = getBillList();
        if (bills.isEmpty()) {
            return matchBeanList;
        }

        // Any non-zero credit amount marks a receipt, otherwise the bill is a payment; e.g. credit
        // 100 gives rec, credit 0 gives pay.
        Map<String, List<DynamicObject>> billTypeMap = bills.stream().collect(Collectors.groupingBy(
                b -> BigDecimal.ZERO.compareTo(b.getBigDecimal("creditamount")) != 0 ? "rec" : "pay"));

        for (Map.Entry<String, List<DynamicObject>> entry0 : billTypeMap.entrySet()) {
            // The common rule is looked up once per type and shared by all companies that lack an
            // organization rule.
            DynamicObject commonRule = getCommonRule(entry0.getKey(), noticeClaim);
            Map<Object, List<DynamicObject>> billMap = entry0.getValue().stream().collect(Collectors.groupingBy(b -> b.get("company.id")));
            DynamicObject[] matchingRules = getMatchingRule(billMap.keySet(), entry0.getKey(), false, noticeClaim);

            List<Object> haveRuleCompanyId = new ArrayList<>(10);
            for (DynamicObject matchingRule : matchingRules) {
                List<DynamicObject> billList = new ArrayList<>(10);
                DynamicObjectCollection orgList = matchingRule.getDynamicObjectCollection("org_entry");
                for (DynamicObject org : orgList) {
                    // Companies are not removed from billMap, so a company listed by two matching
                    // rules has its bills in both beans.
                    if (org.getDynamicObject("u_org") != null && billMap.containsKey(org.getDynamicObject("u_org").getPkValue())) {
                        haveRuleCompanyId.add(org.getDynamicObject("u_org").getPkValue());
                        billList.addAll(billMap.get(org.getDynamicObject("u_org").getPkValue()));
                    }
                }
                MatchBean matchBean = new MatchBean();
                matchBean.setBillList(billList);
                matchBean.setMainOrgRule(matchingRule);
                matchBeanList.add(matchBean);
            }

            // Each company without an organization rule gets a separate bean with the common rule,
            // which is null when none exists.
            for (Map.Entry<Object, List<DynamicObject>> entry : billMap.entrySet()) {
                if (!haveRuleCompanyId.contains(entry.getKey())) {
                    MatchBean matchBean = new MatchBean();
                    matchBean.setCommonRule(commonRule);
                    matchBean.setBillList(entry.getValue());
                    matchBeanList.add(matchBean);
                }
            }
        }
        return matchBeanList;
    }
}
