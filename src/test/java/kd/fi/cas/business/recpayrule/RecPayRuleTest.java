/*
 * Runs save, enable and disable on cas_recpayrule and calls RecPayRuleApiService by name, then
 * checks which rule name each pending detail in bei_transdetail_cas ends up with. setUp seeds
 * three orgs and five details: two credits in org 100, a debit and a credit in org 200, and one
 * credit in org 300. Each detail starts with a rulename of one space, meaning no rule has matched.
 * rule builds one rule as JSON text, rules loads several at once, run executes an operation by
 * key, and ruleName reads a detail's rule back. As the tests show, a detail in an org with its own
 * enabled rule is matched only against that rule, and the all-org rule of the same biz type serves
 * orgs that have none.
 */
package kd.fi.cas.business.recpayrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.business.recpayrule.bean.MatchResultBean;

/**
 * Receipt-payment rules (cas_recpayrule): the save and enable checks, the re-matching of pending transaction details
 * that saving, enabling and disabling a rule sets off, and the rule matching service bound by name.
 */
public class RecPayRuleTest {

    /**
     * Formatted once when the class loads, so every detail shares the same modifytime.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    @Before
    public void setUp() {
        MemoryStore.clear();
        DataFiles.load("{'bos_org': [{'id': 100, 'number': 'ORG-100', 'name': '总部'},"
                + "  {'id': 200, 'number': 'ORG-200', 'name': '华南分公司'}, {'id': 300, 'number': 'ORG-300', 'name': '华北分公司'}],"
                + "'bei_transdetail_cas': [" + detail(9101, 100, "1000", "0", "客户甲") + "," + detail(9102, 100, "500", "0", "客户乙")
                + "," + detail(9103, 200, "0", "300", "供应商丙") + "," + detail(9104, 200, "800", "0", "客户丁")
                + "," + detail(9106, 300, "60", "0", "客户己") + "]}");
    }

    /**
     * credit and debit are inserted as bare JSON numbers, so they must be numeric text.
     * claimnoticebillno and rulename both start as a single space.
     */
    private static String detail(long id, long org, String credit, String debit, String oppunit) {
        return "{'id': " + id + ", 'billno': 'TD-" + id + "', 'company': {'_entity': 'bos_org', 'id': " + org + "},"
                + " 'creditamount': " + credit + ", 'debitamount': " + debit + ", 'oppunit': '" + oppunit + "',"
                + " 'receredtype': '0', 'claimnoticebillno': ' ', 'rulename': ' ', 'modifytime': '" + TODAY + "'}";
    }

    /** A rule of one entry; orgs empty = for all orgs; filter "field op value" or null. */
    private static String rule(long id, String bizType, boolean enable, String name, String filter, long... orgs) {
        // A comma goes before every org row except the first; with no orgs the list stays empty,
        // which makes the rule apply to all orgs.
        StringBuilder orgRows = new StringBuilder();
        for (long org : orgs) {
            orgRows.append(orgRows.length() == 0 ? "" : ",").append("{'u_org': {'_entity': 'bos_org', 'id': ").append(org)
                    .append("}}");
        }
        // A rec rule gets the receiving type and a bd_customer payer type. Any other bizType gets
        // the payment type and a bd_supplier payee type.
        String types = "rec".equals(bizType) ? "'e_receivingtypestr': '销售收款', 'e_payertypestr': '客户', 'e_payertype': 'bd_customer'"
                : "'e_paymenttypestr': '采购付款', 'e_payeetypestr': '供应商', 'e_payeetype': 'bd_supplier'";
        String condition = "";
        if (filter != null) {
            // The filter is split on single spaces into field, operator and value. For example
            // "oppunit = 客户甲" becomes fieldName oppunit, compareType = and value 客户甲, so a value
            // containing a space would be cut short.
            String[] f = filter.split(" ");
            // The condition is stored as JSON text in the e_datafilter_TAG string field, so its
            // own quotes are escaped double quotes inside the single-quoted outer value.
            condition = ", 'e_datafilter_TAG': '{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"" + f[0]
                    + "\",\"compareType\":\"" + f[1] + "\",\"value\":[{\"value\":\"" + f[2] + "\"}]}]}}'";
        }
        // The entry id is id*10+1 and e_handlescheme is always rule here; tests that need a
        // different scheme or a missing field change the returned text with replace.
        return "{'id': " + id + ", 'number': 'RULE-" + id + "', 'biztype': '" + bizType + "', 'enable': '" + (enable ? "1" : "0")
                + "', 'org_entry': [" + orgRows + "], 'entryentity': [{'id': " + (id * 10 + 1) + ", 'e_rulesname': '" + name
                + "', 'e_handlescheme': 'rule', 'e_handlebill': '" + bizType + "', " + types + condition + "}]}";
    }

    private static void rules(String... rules) {
        DataFiles.load("{'cas_recpayrule': [" + String.join(",", rules) + "]}");
    }

    private static OperationResult run(String opKey, Object... ids) {
        return OperationServiceHelper.executeOperation(opKey, "cas_recpayrule", ids, OperateOption.create());
    }

    private static String ruleName(long detailId) {
        return BusinessDataServiceHelper.loadSingle(detailId, "bei_transdetail_cas").getString("rulename");
    }

    /**
     * Joins every error or validation info as one "pk: message" line each, so a single
     * assertEquals checks both the set of refusals and their order.
     */
    private static String errors(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            sb.append(info.getPkValue()).append(": ").append(info.getMessage()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void saveChecksTheRulesAndWritesTheMatchedRuleNamesToPendingDetails() {
        // 8101 is enabled for org 100 with a filter, 8102 is an enabled pay rule for all orgs,
        // 8103 is a disabled rec rule for org 100, and 8104 is for org 200 with its payer type
        // text removed.
        rules(rule(8101, "rec", true, "客户甲货款", "oppunit = 客户甲", 100), rule(8102, "pay", true, "供应商付款", null),
                rule(8103, "rec", false, "其他收款", null, 100),
                rule(8104, "rec", false, "分公司收款", null, 200).replace("'e_payertypestr': '客户', ", ""));

        OperationResult result = run("save", 8101L, 8102L, 8103L, 8104L);

        // 8103 is refused even though it is disabled itself, because 8101 is already enabled for
        // org 100 with the same biz type. 8104 is refused for its empty payer type.
        assertEquals(Arrays.asList(8101L, 8102L), result.getSuccessPkIds());
        assertEquals("8103: 该组织【总部】在业务类型为【收款】单据编号【RULE-8101】已经存在【可用】状态的收付入账规则，请检查。\n"
                + "8104: 入账规则第1行，收款类型或者付款人类型为空,请检查\n", errors(result));
        assertEquals("客户甲货款", ruleName(9101));
        // 9102's oppunit does not pass 8101's filter and no all-org rec rule exists, so it stays
        // unmatched. 9104's org 200 rule 8104 was never saved, so 9104 stays unmatched too.
        assertEquals(" ", ruleName(9102));
        assertEquals("供应商付款", ruleName(9103));
        assertEquals(" ", ruleName(9104));
    }

    @Test
    public void enableRefusesASecondAllOrgRuleAndMatchesTheDetailsOfTheEnabledRulesOrgs() {
        // 8105 is an enabled all-org rec rule, 8106 is a second all-org rec rule that is disabled,
        // and 8104 is a disabled org-200 rule for credits over 100.
        rules(rule(8105, "rec", true, "通用收款", null), rule(8106, "rec", false, "另一通用收款", null),
                rule(8104, "rec", false, "分公司大额收款", "creditamount > 100", 200));

        OperationResult result = run("enable", 8106L, 8104L);

        // Only 8104 is enabled: 8106 is refused because 8105 already covers all orgs for rec.
        // After enabling, 9104's credit of 800 passes the filter of more than 100.
        assertEquals(Arrays.asList(8104L), result.getSuccessPkIds());
        assertEquals("8106: 在业务类型为【收款】时已经存在【适用全组织】的收付入账规则，请检查。\n", errors(result));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(8104L, "cas_recpayrule").getString("enable"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(8106L, "cas_recpayrule").getString("enable"));
        assertEquals("分公司大额收款", ruleName(9104));
    }

    @Test
    public void disablingAnOrgRuleHandsItsDetailsToTheAllOrgRule() {
        rules(rule(8101, "rec", true, "客户甲货款", "oppunit = 客户甲", 100), rule(8105, "rec", true, "通用收款", null));
        run("enable", 8101L);
        assertEquals("客户甲货款", ruleName(9101));

        // Disabling 8101 leaves org 100 with no rule of its own, so both of its details move to
        // the all-org rule, including 9102, which 8101's filter never matched.
        OperationResult result = run("disable", 8101L);

        assertTrue(result.isSuccess());
        assertEquals("通用收款", ruleName(9101));
        assertEquals("通用收款", ruleName(9102));
    }

    @Test
    public void savingARuleWithFewerOrgsRematchesTheDroppedOrgWithTheAllOrgRule() {
        // 8101 covers orgs 100 and 200 for credits over 100, so the enable gives it both 9101
        // (1000) and 9104 (800).
        rules(rule(8101, "rec", true, "大额收款", "creditamount > 100", 100, 200), rule(8105, "rec", true, "通用收款", null));
        run("enable", 8101L);
        assertEquals("大额收款", ruleName(9104));
        DynamicObject edited = BusinessDataServiceHelper.loadSingle(8101L, "cas_recpayrule");
        // Index 1 is the org 200 row; the edit lives only in this loaded object until the save
        // below stores it.
        edited.getDynamicObjectCollection("org_entry").remove(1);

        OperationServiceHelper.executeOperation("save", "cas_recpayrule", new DynamicObject[] {edited}, OperateOption.create());

        // 9101 keeps 8101, while 9104, now outside 8101's orgs, falls back to the all-org rule.
        assertEquals("大额收款", ruleName(9101));
        assertEquals("通用收款", ruleName(9104));
    }

    @Test
    public void boundServiceMatchesByOrgRuleThenAllOrgRuleAndSavesOnlyOnMatchAndSave() {
        rules(rule(8101, "rec", true, "客户甲货款", "oppunit = 客户甲", 100), rule(8102, "pay", true, "供应商付款", null),
                rule(8105, "rec", true, "通用收款", null));
        // One detail from each org plus the pay detail 9103, so all three matching paths are
        // covered.
        Object[] ids = {9101L, 9102L, 9103L, 9106L};

        // The cast to Object passes the whole array as one argument instead of spreading it over
        // the varargs. match returns one result per id but, as the next assert shows, writes
        // nothing back.
        List<MatchResultBean> preview = DispatchServiceHelper.invokeBizService("fi", "cas", "RecPayRuleApiService", "match",
                (Object) ids);
        assertEquals(4, preview.size());
        assertEquals(" ", ruleName(9101));

        DispatchServiceHelper.invokeBizService("fi", "cas", "RecPayRuleApiService", "matchAndSave", (Object) ids);

        assertEquals("客户甲货款", ruleName(9101));
        // 9102 stays unmatched even though all-org rule 8105 exists, because org 100 has its own
        // rule 8101. Org 300, which has no rule of its own, gets 8105 for 9106.
        assertEquals(" ", ruleName(9102));
        assertEquals("供应商付款", ruleName(9103));
        assertEquals("通用收款", ruleName(9106));
    }

    @Test
    public void noticeClaimMatchingUsesOnlyClaimEntries() {
        // 8107 covers only org 300, and replace switches its handle scheme from rule to recv.
        rules(rule(8105, "rec", true, "通用收款", null),
                rule(8107, "rec", true, "认领收款", null, 300).replace("'e_handlescheme': 'rule'", "'e_handlescheme': 'recv'"));

        List<MatchResultBean> results = DispatchServiceHelper.invokeBizService("fi", "cas", "RecPayRuleApiService",
                "matchNoticeClaim", (Object) new Object[] {9101L, 9106L});

        for (MatchResultBean result : results) {
            // 9101 gets no claim rule even though all-org rule 8105 exists, because 8105's entry
            // uses the rule scheme and not recv.
            assertEquals(result.getId().equals(9106L) ? "认领收款" : " ", result.getNewRuleName());
        }
        // The size is checked after the loop, because an empty result would pass the loop without
        // running a single assert.
        assertEquals(2, results.size());
    }
}
