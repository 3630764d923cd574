/*
 * Builds match data when a rule is deleted or disabled, so the bills it covered can be matched
 * again by other rules. For a rule without organizations, its bills are found by rule name and
 * handed to organization rules that cover their companies. For an organization rule, its bills go
 * to the first common rule of the same business type.
 */
package kd.fi.cas.business.recpayrule.transfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.business.recpayrule.bean.MatchBean;

/**
 * 规则删除或失效时匹配数据
 */
public class DeleteDisableMatchDataTransfer extends AbstractMatchDataTransfer {

    public DeleteDisableMatchDataTransfer(DynamicObject rule) {
        super("bei_transdetail_cas", rule, null);
    }

    @Override
    public List<QFilter> getBillQFilterList(Set<Object> diffOrgSet) {
        List<QFilter> billQFilterList = super.getBillQFilterList(diffOrgSet);
        if (rule != null) {
            Set<String> ruleNames = rule.getDynamicObjectCollection("entryentity").stream()
                    .map(r -> r.getString("e_rulesname")).collect(Collectors.toSet());
            if (rule.getDynamicObjectCollection("org_entry").isEmpty()) {
                // Common rules select the bills matched under any of their entry names;
                // organization rules add no name filter and keep only the parent's company filter.
                billQFilterList.add(new QFilter("rulename", "in", ruleNames));
            }
        }
        return billQFilterList;
    }

    @Override
    public List<MatchBean> buildMatchBean() {
        List<MatchBean> matchBeanList = new ArrayList<>(10);
        if (rule == null) {
            return matchBeanList;
        }

        if (rule.getDynamicObjectCollection("org_entry").isEmpty()) {
            Map<Object, List<DynamicObject>> billMap = super.getBillList().stream()
                    .collect(Collectors.groupingBy(b -> b.getLong("company.id")));
            DynamicObject[] matchingRules = getMatchingRule(billMap.keySet(), rule.getString("biztype"), false, false);
            for (DynamicObject matchingRule : matchingRules) {
                List<DynamicObject> billList = new ArrayList<>(10);
                DynamicObjectCollection orgEntry = matchingRule.getDynamicObjectCollection("org_entry");
                for (DynamicObject entry : orgEntry) {
                    if (entry.getDynamicObject("u_org") != null && billMap.containsKey(entry.getDynamicObject("u_org").getPkValue())) {
                        billList.addAll(billMap.get(entry.getDynamicObject("u_org").getPkValue()));
                        // Removing the company means a company listed by several matching rules
                        // gives its bills only to the first of them.
                        billMap.remove(entry.getDynamicObject("u_org").getPkValue());
                    }
                }

                MatchBean matchBean = new MatchBean();
                matchBean.setBillList(billList);
                matchBean.setMainOrgRule(matchingRule);
                matchBeanList.add(matchBean);
            }

            // Companies left without an organization rule get beans with neither a main nor a
            // common rule.
            billMap.forEach((k, v) -> {
                MatchBean matchBean = new MatchBean();
                matchBean.setBillList(v);
                matchBeanList.add(matchBean);
            });
        } else {
            // Bills of a rule that has organizations fall back to the first enabled common rule,
            // which is null when none exists.
            DynamicObject commonRule = super.getCommonRule(rule.getString("biztype"));
            MatchBean matchBean = new MatchBean();
            matchBean.setBillList(super.getBillList());
            matchBean.setCommonRule(commonRule);
            matchBeanList.add(matchBean);
        }
        return matchBeanList;
    }
}
