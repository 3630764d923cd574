/*
 * Tests how receiving and payment bills are matched with bank transaction details of org 100 and
 * account 601. Each test starts from the store that setUp rebuilds. A receiving bill is built from
 * a detail and saved through the save operation, and the test checks the payer and the rule
 * written back to the detail. The rule lookup helpers and the payer check for same-named customers
 * are called directly. The auto match and the match-amount calculation of AutoMatchHelper are
 * checked, and so is the reset that cancelling a hand link does on details, the bill and its bank
 * journal.
 */
package kd.fi.cas.business.opservice.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.enums.MatchBizTypeEnum;

/**
 * Matching of bills with bank transaction details: the receipt-payment rule that a receiving bill made from a detail
 * takes on save (RecPayRuleHelper, ValidAndSetMatchInfoHelper), the auto match of details with paid bills
 * (AutoMatchHelper), the match amounts and flags, and undoing a hand link (HandLinkBillHelper).
 */
public class RecPayMatchTest {

    /**
     * The filter accepts only details whose oppunit is 客户甲. It is written with double quotes so
     * that it sits as plain text inside the single-quoted value of entry 81011's e_datafilter_TAG.
     */
    private static final String RULE_FILTER = "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"oppunit\",\"compareType\":\"=\",\"value\":[{\"value\":\"客户甲\"}]}]}}";

    @Before
    public void setUp() {
        // The store is emptied before loading, so rows written by an earlier test, such as saved
        // bills or cas_autocalresult rows, cannot leak into this one.
        MemoryStore.clear();
        // Rule 8101 is the receiving rule for org 100. Its first entry 81011 carries the oppunit
        // filter and its second entry 81012 has none. Rule 8102 is the payment rule and has no
        // org_entry. Customer 301 is the only customer named 客户甲 and there is no 客户乙. Details 9101
        // and 9102 are credits of 1000 and 500, and 9103 is a debit of 300. The bei_intelrec rows
        // reuse the detail ids 9101 and 9102.
        DataFiles.load("{'bos_org': [{'id': 100, 'number': 'ORG-100', 'name': '总部'}],"
                + "'bd_currency': [{'id': 1, 'number': 'CNY', 'name': '人民币', 'sign': '￥', 'amtprecision': 2}],"
                + "'bd_period': [{'id': 202612, 'number': '2026-12', 'begindate': '2026-12-01', 'enddate': '2026-12-31'}],"
                + "'cas_cashmgtinit': [{'id': 901, 'org': {'_entity': 'bos_org', 'id': 100}, 'isfinishinit': true,"
                + "  'standardcurrency': {'_entity': 'bd_currency', 'id': 1}, 'startperiod': {'_entity': 'bd_period', 'id': 202612},"
                + "  'currentperiod': {'_entity': 'bd_period', 'id': 202612}}],"
                + "'bd_settlementtype': [{'id': 11, 'number': 'JSFS04', 'name': '电汇'}],"
                + "'cas_receivingbilltype': [{'id': 501, 'number': '201', 'name': '销售收款', 'biztype': '101'}],"
                + "'cas_paymentbilltype': [{'id': 502, 'number': '202', 'name': '采购付款'}],"
                + "'bd_accountbanks': [{'id': 601, 'number': '6222001', 'bankaccountnumber': '6222001', 'acctstatus': 'normal',"
                + "  'company': {'_entity': 'bos_org', 'id': 100}, 'openorg': {'_entity': 'bos_org', 'id': 100}}],"
                + "'bd_customer': [{'id': 301, 'number': 'C-301', 'name': '客户甲', 'enable': '1', 'status': 'C'}],"
                + "'cas_recpayrule': [{'id': 8101, 'number': 'RULE-01', 'biztype': 'rec', 'enable': '1',"
                + "  'org_entry': [{'u_org': {'_entity': 'bos_org', 'id': 100}}],"
                + "  'entryentity': [{'id': 81011, 'e_rulesname': '客户甲货款', 'e_handlescheme': 'rule', 'e_handlebill': 'rec',"
                + "    'e_payertype': 'bd_customer', 'e_receivingtype': {'_entity': 'cas_receivingbilltype', 'id': 501},"
                + "    'e_datafilter_TAG': '" + RULE_FILTER + "'},"
                + "   {'id': 81012, 'e_rulesname': '其他客户', 'e_handlescheme': 'rule', 'e_handlebill': 'rec', 'e_payertype': 'bd_customer'}]},"
                + " {'id': 8102, 'number': 'RULE-02', 'biztype': 'pay', 'enable': '1',"
                + "  'entryentity': [{'id': 81021, 'e_rulesname': '供应商付款', 'e_handlescheme': 'pay', 'e_handlebill': 'pay',"
                + "    'e_payeetype': 'bd_supplier', 'e_recer': '401', 'e_paymenttype': {'_entity': 'cas_paymentbilltype', 'id': 502}}]}],"
                + "'bei_transdetail_cas': [" + detail(9101, "客户甲", "1000", "0") + "," + detail(9102, "客户乙", "500", "0")
                + "," + detail(9103, "供应商丙", "0", "300") + "],"
                + "'bei_intelrec': [{'id': 9101, 'creditamount': 1000}, {'id': 9102, 'creditamount': 500}]}");
    }

    /**
     * Note the argument order: credit comes before debit. Every detail starts with receredtype
     * '0'.
     */
    private static String detail(long id, String oppunit, String credit, String debit) {
        return "{'id': " + id + ", 'billno': 'TD-" + id + "', 'company': {'_entity': 'bos_org', 'id': 100},"
                + " 'accountbank': {'_entity': 'bd_accountbanks', 'id': 601}, 'currency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'oppunit': '" + oppunit + "', 'creditamount': " + credit + ", 'debitamount': " + debit + ", 'receredtype': '0'}";
    }

    /** A new receiving bill made from a transaction detail, as the bank interface's smart receipt hands it to save. */
    private static OperationResult saveRecBillFrom(long detailId, String amount) {
        // The bill is tied to its detail only through sourcebilltype bei_intelrec and sourcebillid
        // = detailId. The amount text is inserted as a JSON number in actrecamt and in the single
        // entry row.
        JSONObject bill = JSON.parseObject("{'billno': 'REC-" + detailId + "', 'billstatus': 'A', 'org': {'_entity': 'bos_org', 'id': 100},"
                + "'bizdate': '2026-12-01', 'currency': {'_entity': 'bd_currency', 'id': 1}, 'basecurrency': {'_entity': 'bd_currency', 'id': 1},"
                + "'exchangerate': 1, 'quotation': '0', 'receivingtype': {'_entity': 'cas_receivingbilltype', 'id': 501},"
                + "'payertype': 'bd_customer', 'settletype': {'_entity': 'bd_settlementtype', 'id': 11},"
                + "'accountbank': {'_entity': 'bd_accountbanks', 'id': 601}, 'actrecamt': " + amount + ","
                + "'sourcebilltype': 'bei_intelrec', 'sourcebillid': " + detailId + ", 'sourcebillnumber': 'TD-" + detailId + "',"
                + "'entry': [{'seq': 1, 'e_receivableamt': " + amount + ", 'e_actamt': " + amount + ","
                + "  'e_receivingtype': {'_entity': 'cas_receivingbilltype', 'id': 501}}]}");
        // Converts the JSON into a DynamicObject using the cas_recbill metadata, so the save
        // operation receives a normal bill object.
        DynamicObject recBill = DataFiles.toObject(EntityMetadataCache.getDataEntityType("cas_recbill"), bill);
        // Runs the full save operation rather than storing the row directly, so the operation's
        // own processing takes part and can refuse the bill.
        return OperationServiceHelper.executeOperation("save", "cas_recbill", new DynamicObject[] {recBill},
                OperateOption.create());
    }

    @Test
    public void receivingBillSavedFromADetailTakesTheRuleThePayerAndWritesTheRuleBack() {
        OperationResult result = saveRecBillFrom(9101, "1000");

        // Detail 9101 has oppunit 客户甲, which passes entry 81011's filter. The payer becomes
        // customer 301, the only customer of that name, and the rule name and way are written back
        // to the detail.
        assertTrue(result.isSuccess());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "cas_recbill");
        assertEquals(301L, saved.getLong("payer"));
        assertEquals("客户甲", saved.getString("payername"));
        assertEquals("1", saved.getString("matchflag"));
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(9101L, "bei_transdetail_cas");
        assertEquals("客户甲货款", detail.getString("rulename"));
        assertEquals("rule", detail.getString("receredway"));
    }

    @Test
    public void receivingBillIsRefusedWhenTheRulesPayerTypeHasNoDataOfTheOppositeUnit() {
        OperationResult result = saveRecBillFrom(9102, "500");

        // Detail 9102 has oppunit 客户乙, and no bd_customer of that name exists, so the save fails
        // with this message and no cas_recbill row is stored.
        assertFalse(result.isSuccess());
        assertEquals("交易明细（编号：TD-9102）入账失败，“客户乙”客户基础数据不存在。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals(0, MemoryStore.rows("cas_recbill").size());
    }

    @Test
    public void ruleInfoComesFromTheFirstMatchingEntryOfTheOrgRuleOrTheAllOrgPayRule() {
        // These bills carry only an id and the source detail. Bill 7201 points at 9102 (客户乙) and
        // bill 7301 points at 9103.
        DataFiles.load("{'cas_recbill': [{'id': 7201, 'sourcebillid': 9102}], 'cas_paybill': [{'id': 7301, 'sourcebillid': 9103}]}");

        Map<String, Object> rec = RecPayRuleHelper.getInfoByMatchRule(
                BusinessDataServiceHelper.loadSingle(7201L, "cas_recbill"), "rec");
        Map<String, Object> pay = RecPayRuleHelper.getInfoByMatchRule(
                BusinessDataServiceHelper.loadSingle(7301L, "cas_paybill"), "pay");

        // 客户乙 fails entry 81011's filter, so the unfiltered entry 81012 is returned. The pay rule
        // 8102 is returned even though it lists no org.
        assertEquals("其他客户", rec.get("e_rulesname"));
        assertEquals("bd_customer", rec.get("e_payertype"));
        assertEquals("供应商付款", pay.get("e_rulesname"));
        assertEquals("401", pay.get("e_recer"));
        // The payment type comes back as a loaded object, so its key, not the raw reference, is
        // compared with 502.
        assertEquals(502L, ((DynamicObject) pay.get("e_paymenttype")).getPkValue());
    }

    @Test
    public void customersOfOneNameAreToldApartByTheOppositeAccountElseTheDetailIsRefused() {
        // Together with customer 301 there are now three customers named 客户甲. Only 302 and 303
        // carry a bank account, so only the detail's opposite account can tell them apart.
        DataFiles.load("{'bd_customer': [{'id': 302, 'number': 'C-302', 'name': '客户甲', 'enable': '1', 'status': 'C',"
                + "  'entry_bank': [{'bankaccount': '6222880002'}]},"
                + " {'id': 303, 'number': 'C-303', 'name': '客户甲', 'enable': '1', 'status': 'C', 'entry_bank': [{'bankaccount': '6222880003'}]}],"
                + "'cas_recbill': [{'id': 7201, 'sourcebillid': 9101}]}");
        // This account belongs to none of the three customers, so the name alone is left and it is
        // not unique.
        oppositeAccount("6222889999");
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(7201L, "cas_recbill");

        // If the call returns normally, the AssertionError fails the test. It is not a
        // KDBizException, so the catch below does not swallow it.
        try {
            ValidAndSetMatchInfoHelper.validAndSetMatchInfo(recBill, "bd_customer", "rec");
            throw new AssertionError("refused expected");
        } catch (KDBizException e) {
            assertEquals("交易明细（编号：TD-9101）入账失败，“客户甲”客户基础数据不存在唯一值。", e.getMessage());
        }
        // This account matches customer 303's bank entry, so 303 is chosen and set as the bill's
        // payer.
        oppositeAccount("6222880003");
        ValidAndSetMatchInfoHelper.validAndSetMatchInfo(recBill, "bd_customer", "rec");
        assertEquals(303L, recBill.getLong("payer"));
    }

    private static void oppositeAccount(String account) {
        // The detail is changed and saved, so the next validAndSetMatchInfo call reads the new
        // opposite account from the store.
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(9101L, "bei_transdetail_cas");
        detail.set("oppbanknumber", account);
        SaveServiceHelper.save(new DynamicObject[] {detail});
    }

    @Test
    public void autoMatchPairsSelectedDetailsWithPaidBillsOfTheSameAccountAndUnmatchedAmount() {
        // Bill 7301 is audited and partly matched, with 500 still unmatched. Bill 7302 is already
        // fully matched and has 0 left. Bill 7303 has status C instead of D. Only 7301 is then
        // paired: its unmatched 500 equals detail 9102's credit, while detail 9101's 1000 finds no
        // bill to pair with.
        DataFiles.load("{'cas_recbill': ["
                + "{'id': 7301, 'billstatus': 'D', 'org': {'_entity': 'bos_org', 'id': 100}, 'accountbank': {'_entity': 'bd_accountbanks', 'id': 601},"
                + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'actrecamt': 800, 'matchflag': '2', 'matchamountrec': 300, 'unmatchamountrec': 500},"
                + "{'id': 7302, 'billstatus': 'D', 'org': {'_entity': 'bos_org', 'id': 100}, 'accountbank': {'_entity': 'bd_accountbanks', 'id': 601},"
                + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'actrecamt': 1000, 'matchflag': '1', 'unmatchamountrec': 0},"
                + "{'id': 7303, 'billstatus': 'C', 'org': {'_entity': 'bos_org', 'id': 100}, 'accountbank': {'_entity': 'bd_accountbanks', 'id': 601},"
                + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'actrecamt': 1000, 'matchflag': '0', 'unmatchamountrec': 1000}]}");
        // The selected rows are the detail ids, each with main org 100.
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long id : new long[] {9101L, 9102L}) {
            ListSelectedRow row = new ListSelectedRow(id);
            row.setMainOrgId(100L);
            rows.add(row);
        }

        assertTrue(AutoMatchHelper.autoMatch(rows, MatchBizTypeEnum.REC, "automatch"));

        List<DynamicObject> results = MemoryStore.rows("cas_autocalresult");
        // Only the pair of detail 9102 with bill 7301 produces a result, and its number is the
        // text passed to autoMatch.
        assertEquals(1, results.size());
        assertEquals(9102L, results.get(0).getLong("smartmatch"));
        assertEquals("automatch", results.get(0).getString("number"));
        // The bill's row sits at index 1 of the result's entry and carries record "1".
        assertEquals(7301L, results.get(0).getDynamicObjectCollection("entryentity").get(1).getLong("billid"));
        assertEquals("1", results.get(0).getDynamicObjectCollection("entryentity").get(1).getString("record"));
    }

    @Test
    public void matchAmountsGiveTheFlagOfAFullPartialNoneOrExcessMatch() {
        // Full: 500, 500, 500 gives flag "1" with nothing unmatched. Partial: 200, 0, 1000 gives
        // flag "2" with 800 unmatched. Excess: 1200 against 1000 gives flag "3" and the message
        // 超额匹配.
        Map<String, Object> full = AutoMatchHelper.getMatchAmount(new BigDecimal("500"), new BigDecimal("500"), new BigDecimal("500"));
        Map<String, Object> partial = AutoMatchHelper.getMatchAmount(new BigDecimal("200"), BigDecimal.ZERO, new BigDecimal("1000"));
        Map<String, Object> excess = AutoMatchHelper.getMatchAmount(new BigDecimal("1200"), BigDecimal.ZERO, new BigDecimal("1000"));
        // The six-argument form with true is expected to give a partial match ("2") rather than a
        // full one.
        Map<String, Object> otherFlowMissing = AutoMatchHelper.getMatchAmount(BigDecimal.ZERO, new BigDecimal("1000"),
                BigDecimal.ZERO, true, BigDecimal.ZERO, new BigDecimal("1000"));

        assertEquals("1", full.get("matchFlag"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) full.get("unMatchAmount")));
        assertEquals("2", partial.get("matchFlag"));
        assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) partial.get("unMatchAmount")));
        assertEquals("3", excess.get("matchFlag"));
        assertEquals("超额匹配", excess.get("matchFlagMsg"));
        assertEquals("2", otherFlowMissing.get("matchFlag"));
        // Zero amounts against a total of 1000 give flag "0", no match.
        assertEquals("0", AutoMatchHelper.getMatchAmount(BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal("1000")).get("matchFlag"));
    }

    @Test
    public void twoDetailsMatchedToOneBillEntryEachAddTheirOwnAmount() {
        // A payment bill with one entry row, nothing matched yet and 1000 unmatched on both the
        // header and the entry.
        DataFiles.load("{'cas_paybill': [{'id': 5001, 'billstatus': 'D', 'matchamount': 0, 'unmatchamount': 1000,"
                + " 'entrys': [{'id': 50011, 'entrymatchamount': 0, 'entryunmatchamount': 1000}]}]}");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(5001L, "cas_paybill");
        // Both details map to a result row pointing at the same bill 5001 and the same entry
        // 50011, so the helper has to add their amounts together rather than overwrite one with
        // the other.
        Map<Long, DynamicObject> matched = new LinkedHashMap<>();
        HashMap<Long, BigDecimal> amounts = new HashMap<>();
        for (long detailId : new long[] {9101L, 9102L}) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cas_autocalresult");
            row.set("record", "2");
            row.set("billid", 5001L);
            row.set("billentryid", 50011L);
            matched.put(detailId, row);
        }
        // The amounts are looked up by detail id: 300 + 500 = 800 matched on the entry, leaving
        // 1000 − 800 = 200 unmatched, which makes the bill a partial match ("2").
        amounts.put(9101L, new BigDecimal("300"));
        amounts.put(9102L, new BigDecimal("500"));

        // The bill array is changed in place. The assertions read the same bill object and do not
        // load it again.
        AutoMatchHelper.dealMatchBillInfo(new DynamicObject[] {bill}, matched, amounts, "pay");

        DynamicObject entry = bill.getDynamicObjectCollection("entrys").get(0);
        assertEquals(0, new BigDecimal("800").compareTo(entry.getBigDecimal("entrymatchamount")));
        assertEquals(0, new BigDecimal("200").compareTo(entry.getBigDecimal("entryunmatchamount")));
        assertEquals("2", bill.getString("matchflag"));
    }

    @Test
    public void cancellingAHandLinkResetsTheDetailsAndTakesTheirCheckFlagsOffTheBillAndItsJournal() {
        long billId = 1900000000000007401L;
        long handDetail = 1900000000000009301L;
        long matchDetail = 1900000000000009302L;
        // The bill's check flags BCF-1 and BCF-2 are those of the two details. handDetail is
        // hand-linked with receredtype '3' and one recedbillentry row. matchDetail is
        // smart-matched to the bill. Journal 8971 comes from the bill and carries both flags and a
        // trace date.
        DataFiles.load("{'cas_recbill': [{'id': " + billId + ", 'billno': 'REC-7401', 'billstatus': 'C',"
                + "  'bankcheckflag': 'BCF-1,BCF-2', 'bankcheckflag_tag': 'BCF-1,BCF-2'}],"
                + "'bei_transdetail_cas': [{'id': " + handDetail + ", 'ishandlink': '1', 'bankcheckflag': 'BCF-1', 'receredtype': '3',"
                + "  'receredway': 'hand', 'recedbillnumber': 'REC-7401', 'recedbillentry': [{'e_recedbillnumber': 'REC-7401'}]},"
                + " {'id': " + matchDetail + ", 'smartmatch': '1', 'bankcheckflag': 'BCF-2', 'recedbilltype': 'cas_recbill',"
                + "  'recedbillnumber': 'REC-7401'}],"
                + "'cas_bankjournal': [{'id': 8971, 'sourcebillid': " + billId + ", 'bankcheckflag_tag': 'BCF-1,BCF-2', 'tracedate': '2026-12-03'}]}");

        // The hand-linked detail ids are passed as an array text and the smart-matched detail id
        // as a plain text, followed by the bill's entity and id.
        HandLinkBillHelper.dealHandLinkAndMatchAndAccount("[" + handDetail + "]", String.valueOf(matchDetail), "cas_recbill", billId);

        DynamicObject hand = BusinessDataServiceHelper.loadSingle(handDetail, "bei_transdetail_cas");
        // The hand-linked detail loses its link, its received type goes back to '0' and its
        // received-bill entry rows are cleared.
        assertEquals("0", hand.getString("ishandlink"));
        assertEquals("0", hand.getString("receredtype"));
        assertTrue(hand.getDynamicObjectCollection("recedbillentry").isEmpty());
        DynamicObject matched = BusinessDataServiceHelper.loadSingle(matchDetail, "bei_transdetail_cas");
        assertEquals("0", matched.getString("smartmatch"));
        assertEquals("", matched.getString("recedbillnumber"));
        // The flag tags are emptied on the bill and on its journal, and the journal's trace date
        // is cleared.
        assertEquals("", BusinessDataServiceHelper.loadSingle(billId, "cas_recbill").getString("bankcheckflag_tag"));
        DynamicObject journal = BusinessDataServiceHelper.loadSingle(8971L, "cas_bankjournal");
        assertEquals("", journal.getString("bankcheckflag_tag"));
        assertNull(journal.getDate("tracedate"));
    }
}
