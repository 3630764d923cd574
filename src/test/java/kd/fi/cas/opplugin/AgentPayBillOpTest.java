/*
 * Drives the agent pay bill operations through the host's operation service on fixtures loaded
 * into an in-memory store. Each test builds bills with small JSON builders and loads them over a
 * fresh copy of the shared base data. It runs one operation key on several bill ids and then
 * checks three things: which ids succeeded, the error messages in order, and the stored bill and
 * bank journal rows. Setup clears the store, so no test sees data left by another.
 */
package kd.fi.cas.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 代发单保存、提交、审核、付款、取消付款、手动登账（组织 170 按单据登账：cas.170.cs105 = 0）
 */
public class AgentPayBillOpTest {

    /**
     * Org 170 is fully initialized, org 200 has a finished init record, and org 300 has none,
     * which is what triggers the "not initialized" errors. Account 601 belongs to org 170 and
     * lists only currency 1, and settlement type 11 has type "2".
     */
    private static final String BASE = ("{'bd_currency': [{'id': 1, 'number': 'CNY', 'amtprecision': 2, 'enable': '1'}],"
            + "'bos_org': [{'id': 170, 'name': '总部'}, {'id': 200, 'name': '分部'}, {'id': 300, 'name': '新设子公司'}],"
            + "'bos_user': [{'id': 10, 'name': '出纳'}],"
            + "'bd_period': [{'id': 101, 'periodtype': {'_entity': 'bd_periodtype', 'id': 5}, 'begindate': '2024-06-01',"
            + " 'enddate': '2024-06-30', 'isadjustperiod': false}],"
            + "'cas_cashmgtinit': [{'id': 30, 'org': {'_entity': 'bos_org', 'id': 170}, 'isfinishinit': true,"
            + " 'periodtype': {'_entity': 'bd_periodtype', 'id': 5}, 'startperiod': {'_entity': 'bd_period', 'id': 101},"
            + " 'currentperiod': {'_entity': 'bd_period', 'id': 101}, 'standardcurrency': {'_entity': 'bd_currency', 'id': 1}},"
            + " {'id': 31, 'org': {'_entity': 'bos_org', 'id': 200}, 'isfinishinit': true}],"
            + "'bd_settlementtype': [{'id': 11, 'number': 'JSFS04', 'settlementtype': '2'}],"
            + "'bd_accountbanks': [{'id': 601, 'number': '6222001', 'acctstatus': 'normal',"
            + " 'createorg': {'_entity': 'bos_org', 'id': 170}, 'currency': [{'fbasedataid': {'_entity': 'bd_currency', 'id': 1}}]}],"
            + "'cas_paymentbilltype': [{'id': 701, 'name': '工资代发', 'biztype': '201'}]}").replace('\'', '"');

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** 一张代发单：组织 170、付款账户 601，分录金额依次为 amounts，付款金额为其合计 */
    private static JSONObject bill(long id, String status, int... amounts) {
        // Every bill shares this header: org 170, currency 1, settlement type 11 and payer account
        // 601. Tests that need another org, currency or delegation overwrite the field after the
        // bill is built.
        JSONObject bill = JSON.parseObject(("{'billno': 'AGP-" + id + "', 'org': {'_entity': 'bos_org', 'id': 170},"
                + " 'bizdate': '2024-06-03', 'currency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'basecurrency': {'_entity': 'bd_currency', 'id': 1}, 'exchangerate': 1, 'payquotation': '0',"
                + " 'paymenttype': {'_entity': 'cas_paymentbilltype', 'id': 701}, 'matchflag': '0', 'feepayer': '1',"
                + " 'settletype': {'_entity': 'bd_settlementtype', 'id': 11},"
                + " 'payeracctbank': {'_entity': 'bd_accountbanks', 'id': 601}}").replace('\'', '"'));
        bill.put("id", id);
        bill.put("billstatus", status);
        JSONArray entry = new JSONArray();
        int sum = 0;
        for (int i = 0; i < amounts.length; i++) {
            JSONObject row = new JSONObject();
            // Entry ids are the bill id times 10 plus the 1-based row, so bill 1 has rows 11 and
            // 12. The journal fixtures use these same ids as sourcebillentryid.
            row.put("id", id * 10 + i + 1);
            row.put("seq", i + 1);
            row.put("payeename", "收款人" + (i + 1));
            row.put("payeeacctbank", "62280" + i);
            row.put("payeebankname", "工行");
            row.put("e_amount", amounts[i]);
            row.put("e_localamt", amounts[i]);
            // The bank check flag comes from the row id, for example "BCF-11", so each row's flag
            // is distinct.
            row.put("e_bankcheckflag", "BCF-" + row.get("id"));
            entry.add(row);
            sum += amounts[i];
        }
        bill.put("entry", entry);
        // Header amounts equal the entry total, for example 3000 + 2000 = 5000. Tests that need a
        // mismatch overwrite payamount after this point.
        bill.put("payamount", sum);
        bill.put("localamt", sum);
        return bill;
    }

    /** 已付款的代发单：分录已发放 */
    private static JSONObject paid(long id, int... amounts) {
        // Builds a bill in the state that cancel pay and manual booking require: status D, actual
        // paid amount equal to the pay amount, cashier user 10, and every entry marked as a
        // success.
        JSONObject bill = bill(id, "D", amounts);
        bill.put("actpayamount", bill.get("payamount"));
        bill.put("cashier", JSON.parseObject("{\"_entity\": \"bos_user\", \"id\": 10}"));
        for (Object row : bill.getJSONArray("entry")) {
            ((JSONObject) row).put("e_issuccess", true);
        }
        return bill;
    }

    /** 代发单分录对应的银行日记账 */
    private static JSONObject journal(long id, long billId, long entryId, int amount, boolean isCheck) {
        // Builds a credit-side entry (direction 2) on account 601 in period 101 with status C,
        // linked to one agent pay bill row. The isCheck flag marks the journal as already
        // reconciled.
        JSONObject journal = JSON.parseObject(("{'org': {'_entity': 'bos_org', 'id': 170},"
                + " 'accountbank': {'_entity': 'bd_accountbanks', 'id': 601}, 'currency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'period': {'_entity': 'bd_period', 'id': 101}, 'bookdate': '2024-06-03', 'direction': 2,"
                + " 'sourcebilltype': 'cas_agentpaybill', 'billstatus': 'C'}").replace('\'', '"'));
        journal.put("id", id);
        journal.put("billno", "BJ-" + id);
        journal.put("sourcebillid", billId);
        journal.put("sourcebillentryid", entryId);
        journal.put("creditamount", amount);
        journal.put("ischeck", isCheck);
        return journal;
    }

    private static void load(JSONObject... bills) {
        load(new JSONArray(), bills);
    }

    private static void load(JSONArray journals, JSONObject... bills) {
        // Parses BASE again on each call, so changes made to one test's data never leak into the
        // template. The bank journal list is always present, empty when the caller passes none.
        JSONObject data = JSON.parseObject(BASE);
        data.put("cas_bankjournal", journals);
        data.put("cas_agentpaybill", Arrays.asList(bills));
        DataFiles.load(data.toJSONString());
    }

    private static OperationResult run(String opKey, Object... ids) {
        return OperationServiceHelper.executeOperation(opKey, "cas_agentpaybill", ids, OperateOption.create());
    }

    private static DynamicObject stored(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cas_agentpaybill");
    }

    private static String message(OperationResult result, int index) {
        // The index follows the order in which errors were collected. The tests expect this to
        // match the order of the failing ids passed to run.
        return result.getAllErrorOrValidateInfo().get(index).getMessage();
    }

    private static List<DynamicObject> journals(long billId) {
        // Reads back only the journals booked from the given agent pay bill, with the three fields
        // the assertions use.
        return Arrays.asList(BusinessDataServiceHelper.load("cas_bankjournal", "id,creditamount,sourcebillentryid",
                new QFilter[] {new QFilter("sourcebilltype", "=", "cas_agentpaybill").and("sourcebillid", "=", billId)}));
    }

    @Test
    public void saveFillsAmountsAndRefusesOrgNotInitialized() {
        // Bill 4 is moved to org 300, which has no cash init record. Bill 1 starts with an empty
        // status and no payamount, so save must fill both.
        JSONObject uninit = bill(4L, "A", 500);
        uninit.put("org", JSON.parseObject("{\"_entity\": \"bos_org\", \"id\": 300}"));
        JSONObject good = bill(1L, "", 3000, 2000);
        good.remove("payamount");
        load(good, uninit);

        OperationResult result = run("save", 1L, 4L);

        // Only bill 1 is saved. The expected values follow from its entries: payamount and
        // unmatchamount are 3000 + 2000 = 5000, count is 2 for the two entry rows, and the status
        // becomes A.
        assertEquals(Arrays.asList((Object) 1L), result.getSuccessPkIds());
        assertEquals("组织：新设子公司，还未结束出纳/资金结算初始化，不能进行此操作！", message(result, 0));
        DynamicObject saved = stored(1L);
        assertEquals("A", saved.getString("billstatus"));
        assertEquals(0, new BigDecimal("5000").compareTo(saved.getBigDecimal("payamount")));
        assertEquals(0, new BigDecimal("5000").compareTo(saved.getBigDecimal("unmatchamount")));
        assertEquals(2, saved.getInt("count"));
    }

    @Test
    public void saveRefusesNegativeEntryAmount() {
        // The negative amount is on the second entry, so the message names row 2.
        load(bill(1L, "A", 3000, -100));

        OperationResult result = run("save", 1L);

        assertFalse(result.isSuccess());
        assertEquals("分录第2行-金额不能为负数！", message(result, 0));
    }

    @Test
    public void submitSetsStatusAndRefusesAmountNotEqualToEntries() {
        // Bill 2 has one entry of 900 but a header of 1000. The error quotes both figures, and
        // bill 2 keeps status A.
        JSONObject wrong = bill(2L, "A", 900);
        wrong.put("payamount", 1000);
        load(bill(1L, "A", 3000, 2000), wrong);

        OperationResult result = run("submit", 1L, 2L);

        assertEquals(Arrays.asList((Object) 1L), result.getSuccessPkIds());
        assertEquals("表头金额1000与分录金额合计900不相等。", message(result, 0));
        // A successful submit sets status B, sets dpamt to the 5000 total, and fills the fee
        // account from payer account 601.
        DynamicObject submitted = stored(1L);
        assertEquals("B", submitted.getString("billstatus"));
        assertEquals(0, new BigDecimal("5000").compareTo(submitted.getBigDecimal("dpamt")));
        assertEquals(601L, submitted.getDynamicObject("feeactbank").getLong("id"));
        assertEquals("A", stored(2L).getString("billstatus"));
    }

    @Test
    public void submitRefusesCashSettlementWithBankAccountAndUnsupportedCurrency() {
        // Settlement type 12 is added with type "0", while the bill keeps bank account 601, so it
        // is refused as cash with a bank account. Bill 2 uses currency 2, which account 601 does
        // not list. Both bills fail, and their messages come back in id order.
        JSONObject cash = bill(1L, "A", 100);
        cash.put("settletype", JSON.parseObject("{\"_entity\": \"bd_settlementtype\", \"id\": 12}"));
        JSONObject usd = bill(2L, "A", 100);
        usd.put("currency", JSON.parseObject("{\"_entity\": \"bd_currency\", \"id\": 2}"));
        JSONObject data = JSON.parseObject(BASE);
        data.getJSONArray("bd_settlementtype").add(JSON.parseObject("{\"id\": 12, \"settlementtype\": \"0\"}"));
        data.put("cas_agentpaybill", Arrays.asList(cash, usd));
        DataFiles.load(data.toJSONString());

        OperationResult result = run("submit", 1L, 2L);

        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals("结算方式类型是现金，银行账户应该为空。", message(result, 0));
        assertEquals("付款账户不支持当前币别，请重新选择。", message(result, 1));
    }

    @Test
    public void auditRefusesBillNotSubmittedAndDelegOrgNotInitialized() {
        // Bill 2 is delegated to org 200, which is initialized, and bill 4 to org 300, which is
        // not. Bill 3 is only saved. The conversion rule added next maps delegorg to org,
        // billstatus to "=A", and copies the pay and entry amounts. It is what auditing a
        // delegated bill uses to create the bill for the accepting org.
        JSONObject deleg = bill(2L, "B", 800);
        deleg.put("delegorg", JSON.parseObject("{\"_entity\": \"bos_org\", \"id\": 200}"));
        JSONObject delegUninit = bill(4L, "B", 600);
        delegUninit.put("delegorg", JSON.parseObject("{\"_entity\": \"bos_org\", \"id\": 300}"));
        load(bill(1L, "B", 5000), deleg, bill(3L, "A", 900), delegUninit);
        DataFiles.load(("{'botp_crlist': [{'id': 9301, 'sourceentitynumber': 'cas_agentpaybill',"
                + " 'targetentitynumber': 'cas_agentpaybill', 'enabled': '1', 'defrule': true,"
                + " 'fieldmap': [{'target': 'org', 'source': 'delegorg'}, {'target': 'billstatus', 'source': '=A'},"
                + " {'target': 'payamount', 'source': 'payamount'}, {'target': 'entry.e_amount', 'source': 'entry.e_amount'}]}]}")
                .replace('\'', '"'));

        OperationResult result = run("audit", 1L, 2L, 3L, 4L);

        // Bills 3 and 4 are refused, and bill 4 stays B. Auditing bill 2 creates a new bill whose
        // sourcebillid is 2: it belongs to org 200, has status A and an entry amount of 800.
        assertEquals(Arrays.asList((Object) 1L, 2L), result.getSuccessPkIds());
        assertEquals("只有已提交状态的单据允许审核。", message(result, 0));
        assertEquals("委托付款组织:新设子公司，还未进行出纳/资金结算初始化，不能委托！", message(result, 1));
        assertEquals("C", stored(2L).getString("billstatus"));
        assertEquals("B", stored(4L).getString("billstatus"));
        DynamicObject made = BusinessDataServiceHelper.load("cas_agentpaybill", "id,org,billstatus,payamount,entry.e_amount",
                new QFilter[] {new QFilter("sourcebillid", "=", 2L)})[0];
        assertEquals(200L, made.getDynamicObject("org").getPkValue());
        assertEquals("A", made.getString("billstatus"));
        assertEquals(0, new BigDecimal("800").compareTo(made.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_amount")));
    }

    @Test
    public void payMarksEntriesPaidAndBooksOneJournalAnEntry() {
        // Bill 1 is audited with rows of 3000 and 2000. Bill 2 is only submitted, so pay must
        // refuse it.
        load(bill(1L, "C", 3000, 2000), bill(2L, "B", 900));

        OperationResult result = run("pay", 1L, 2L);

        assertEquals(Arrays.asList((Object) 1L), result.getSuccessPkIds());
        assertEquals("只有已审核状态的单据允许付款。", message(result, 0));
        // Paying sets status D and an actual amount of 5000, marks each entry paid, and books one
        // journal per entry row. That gives two journals for bill 1, the first for 3000, and none
        // for the refused bill 2.
        DynamicObject paid = stored(1L);
        assertEquals("D", paid.getString("billstatus"));
        assertEquals(0, new BigDecimal("5000").compareTo(paid.getBigDecimal("actpayamount")));
        assertTrue(paid.getDynamicObjectCollection("entry").get(1).getBoolean("e_issuccess"));
        List<DynamicObject> booked = journals(1L);
        assertEquals(2, booked.size());
        assertEquals(0, new BigDecimal("3000").compareTo(booked.get(0).getBigDecimal("creditamount")));
        assertTrue(journals(2L).isEmpty());
    }

    @Test
    public void payRefusesDelegatedCommittedOrZeroAmountBill() {
        // All three bills are audited, and each is refused for one reason: delegation to org 200,
        // iscommitbe set, or a single entry of 0 that makes the pay amount zero.
        JSONObject deleg = bill(1L, "C", 100);
        deleg.put("delegorg", JSON.parseObject("{\"_entity\": \"bos_org\", \"id\": 200}"));
        JSONObject committed = bill(2L, "C", 100);
        committed.put("iscommitbe", true);
        load(deleg, committed, bill(3L, "C", 0));

        OperationResult result = run("pay", 1L, 2L, 3L);

        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals("已委托其他组织付款，由受理方完成付款！", message(result, 0));
        assertEquals("已提交银企的单据，不能确认付款！", message(result, 1));
        assertEquals("付款金额必须大于零！", message(result, 2));
    }

    @Test
    public void cancelPayDeletesJournalsAndRefusesBankInterfaceBill() {
        // Bill 2 was paid through channel "bei". Bill 1 has two unreconciled journals, 91 and 92,
        // for its rows 11 and 12.
        JSONObject bei = paid(2L, 900);
        bei.put("paymentchannel", "bei");
        JSONArray journals = new JSONArray();
        journals.add(journal(91L, 1L, 11L, 3000, false));
        journals.add(journal(92L, 1L, 12L, 2000, false));
        load(journals, paid(1L, 3000, 2000), bei);

        OperationResult result = run("cancelpay", 1L, 2L);

        assertEquals(Arrays.asList((Object) 1L), result.getSuccessPkIds());
        assertEquals("已付款且支付渠道为银企互联不允许取消付款", message(result, 0));
        // Cancelling returns bill 1 to status C, clears the cashier and the entry success flags,
        // and deletes both of its journals. The refused bill 2 stays D.
        DynamicObject cancelled = stored(1L);
        assertEquals("C", cancelled.getString("billstatus"));
        assertNull(cancelled.get("cashier"));
        assertFalse(cancelled.getDynamicObjectCollection("entry").get(0).getBoolean("e_issuccess"));
        assertTrue(journals(1L).isEmpty());
        assertEquals("D", stored(2L).getString("billstatus"));
    }

    @Test
    public void cancelPayRefusesReconciledJournalAndRefundedEntry() {
        // The only journal of bill 1 is reconciled, so the error names BJ-91. Bill 2 has a
        // refunded entry. Neither bill is cancelled, and journal 91 is kept.
        JSONObject refunded = paid(2L, 900);
        refunded.getJSONArray("entry").getJSONObject(0).put("e_isrefund", true);
        JSONArray journals = new JSONArray();
        journals.add(journal(91L, 1L, 11L, 3000, true));
        load(journals, paid(1L, 3000), refunded);

        OperationResult result = run("cancelpay", 1L, 2L);

        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals("日记账BJ-91已对账，不能取消登账。", message(result, 0));
        assertEquals("代发单存在已退款或退票的分录，不能取消付款！", message(result, 1));
        assertEquals(1, journals(1L).size());
    }

    @Test
    public void manualBookReplacesJournalsOfPaidBills() {
        // Bill 1 holds one stale journal of 2500 that matches neither row. Manual booking replaces
        // it with one journal per row, 3000 and 2000, and books one journal for bill 2, which had
        // none.
        JSONArray journals = new JSONArray();
        journals.add(journal(91L, 1L, 11L, 2500, false));
        load(journals, paid(1L, 3000, 2000), paid(2L, 800));

        OperationResult result = run("manualbook", 1L, 2L);

        assertTrue(result.isSuccess());
        List<DynamicObject> rebooked = journals(1L);
        assertEquals(2, rebooked.size());
        assertEquals(0, new BigDecimal("3000").compareTo(rebooked.get(0).getBigDecimal("creditamount")));
        assertEquals(1, journals(2L).size());
    }

    @Test
    public void manualBookRefusesBillNotPaidOrWithoutPaidEntry() {
        // Bill 1 is only audited, and the single entry of bill 2 is not marked successful. Both
        // failures are joined into one message: each part starts with the bill number, and the
        // parts are separated by ";\r\n".
        JSONObject unpaidEntry = paid(2L, 800);
        unpaidEntry.getJSONArray("entry").getJSONObject(0).put("e_issuccess", false);
        load(bill(1L, "C", 900), unpaidEntry);

        OperationResult result = run("manualbook", 1L, 2L);

        assertFalse(result.isSuccess());
        assertEquals("AGP-1:只有付款状态的单据允许手动登账;\r\nAGP-2:单据分录中不存在成功或者退票的分录，不需要登账",
                message(result, 0));
        assertTrue(journals(2L).isEmpty());
    }
}
