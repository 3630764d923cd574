/*
 * Builds match data after a rule is saved. The parent's bean matches the bills now in the rule's
 * scope. An extra bean covers bills the edit moved out of that scope. Which extra case runs
 * depends on whether the organizations from before the edit were supplied.
 */
package kd.fi.cas.business.recpayrule.transfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.recpayrule.bean.MatchBean;

public class SaveMatchDataTransfer extends AbstractMatchDataTransfer {

    /**
     * Organizations of the rule before the edit; buildMatchBean reduces this set in place.
     */
    private Set<Object> oldRuleOrg;

    /**
     * Rule names before the edit, used to find bills matched under the old rule.
     */
    private Set<String> oldRuleName;

    public SaveMatchDataTransfer(DynamicObject rule) {
        super("bei_transdetail_cas", rule, null);
    }

    public SaveMatchDataTransfer(DynamicObject rule, Set<Object> oldRuleOrg, Set<String> oldRuleName) {
        super("bei_transdetail_cas", rule, null);
        this.oldRuleOrg = oldRuleOrg;
        this.oldRuleName = oldRuleName;
    }

    @Override
    public List<MatchBean> buildMatchBean() {
        List<MatchBean> matchBeanList = super.buildMatchBean();
        if (oldRuleOrg != null && !oldRuleOrg.isEmpty()) {
            Set<Object> newRuleOrg = super.getEntryOrg(rule);

            //之前多组织，编辑后组织减少：减少组织中的数据按通用规则重新匹配
            oldRuleOrg.removeAll(newRuleOrg);
            // After removeAll only the dropped organizations remain, in the same set passed to the
            // constructor; e.g. old {1,2,3} and new {1} leave {2,3}, whose bills get the common
            // rule, and this runs only while the rule still has organizations.
            if (!oldRuleOrg.isEmpty() && !newRuleOrg.isEmpty()) {
                DynamicObject commonRule = super.getCommonRule(rule.getString("biztype"));
                String selectString = StringUtils.join(super.getSelectPropList().toArray(new Object[0]), ",");
                List<QFilter> qFilterList = new ArrayList<>(1);
                // Passing the dropped organizations bypasses the fallback to the rule's own
                // organizations in getBillQFilterList.
                qFilterList.addAll(getBillQFilterList(oldRuleOrg));
                DynamicObjectCollection billList = QueryServiceHelper.query(number, selectString, qFilterList.toArray(new QFilter[0]));

                MatchBean matchBean = new MatchBean();
                matchBean.setBillList(billList);
                matchBean.setCommonRule(commonRule);
                matchBeanList.add(matchBean);
            }
        } else {
            // A rule now limited to organizations re-queries bills matched under its old names in
            // other companies; their bean carries no rule and reads only id and rulename.
            Set<Object> newRuleOrg = super.getEntryOrg(rule);
            //原规则名匹配过、但不在新组织内的数据
            if (!newRuleOrg.isEmpty() && oldRuleName != null && !oldRuleName.isEmpty()) {
                List<QFilter> qFilterList = new ArrayList<>(1);
                qFilterList.add(new QFilter("rulename", "in", oldRuleName));
                qFilterList.add(new QFilter("company", "not in", newRuleOrg));
                qFilterList.addAll(super.getBaseQFilter(rule));
                DynamicObjectCollection billList = QueryServiceHelper.query(number, "id,rulename", qFilterList.toArray(new QFilter[0]));

                MatchBean matchBean = new MatchBean();
                matchBean.setBillList(billList);
                matchBeanList.add(matchBean);
            }
        }
        return matchBeanList;
    }
}
