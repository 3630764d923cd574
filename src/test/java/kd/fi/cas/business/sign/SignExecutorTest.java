/*
 * Drives the sign executors through the host's SignFlow against an in-memory store: committing pay
 * bills to the bank, reviewing payment-info change bills, and saving a change request from the
 * agent-pay list. Each test clears MemoryStore and reloads the journal base data, then stores its
 * own bills, so no state carries between tests. The commit and review tests read results from two
 * places: the map SignFlow returns (success ids and error message) and the bills reloaded
 * afterwards through BusinessDataServiceHelper. Passing false as a trailing SignFlow argument
 * drives the failed-signature path, which must leave source bills as they were before the change.
 */
package kd.fi.cas.business.sign;

import static kd.fi.cas.business.journal.JournalTestData.payBill;
import static kd.fi.cas.business.journal.JournalTestData.q;
import static kd.fi.cas.business.journal.JournalTestData.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.DataFiles;
import kd.bos.host.FormView;
import kd.bos.host.MemoryStore;
import kd.bos.host.SignFlow;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.journal.JournalTestData;
import kd.fi.cas.helper.PayInfoChgHelper;

/**
 * 签名执行器：付款单提交银企（生成银行付款单、签名审核、付款、同步状态），支付信息变更复核；支付信息变更申请
 */
public class SignExecutorTest {

    /**
     * Executors are named by class name because SignFlow.run takes the executor as a string;
     * renaming either executor class changes this value with it.
     */
    private static final String COMMIT_BE = PayBillCommitBeExecutor.class.getName();
    private static final String REVIEW = PayChgReviewExecutor.class.getName();

    /**
     * Clearing first and then loading base data matters: loadBase fills accounts and orgs that
     * payBill rows refer to, and a clear after it would empty them again.
     */
    @Before
    public void setUp() {
        MemoryStore.clear();
        JournalTestData.loadBase();
    }

    /**
     * Builds the executor's parameter array as JSON text, so for ids [5101, 5103] and false it
     * parses "[\"cas_paybill\", [5101,5103], false]"; the ids also go separately to SignFlow as
     * the rows to run on.
     */
    private static Map<String, Object> commit(List<Long> ids, boolean bankBillAudit) throws Exception {
        return SignFlow.run(COMMIT_BE, "cas_paybill", ids,
                JSON.parseArray("[\"cas_paybill\", " + JSON.toJSONString(ids) + ", " + bankBillAudit + "]"));
    }

    /**
     * Reloads from the store instead of reusing the stored row, so assertions see what the
     * executor wrote back.
     */
    private static DynamicObject payBillOf(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cas_paybill");
    }

    @Test
    public void commitToBankPaysThroughTheBankAndSyncsEachBill() throws Exception {
        // Both bills have status C but use different payer accounts, 711 and 712; the outcome per
        // bill below follows the account.
        store("cas_paybill", payBill(5101, "C", 1000, 711, "2024-06-03"), payBill(5103, "C", 800, 712, "2024-06-04"));

        Map<String, Object> out = commit(Arrays.asList(5101L, 5103L), false);

        // Both ids count as operation successes even though one bill ends in a bank failure, and
        // no error message is set; bank failure is recorded on the bill, not in the returned map.
        assertEquals(2, ((List<?>) out.get("operationSuccessIds")).size());
        assertNull(out.get("errorMessage"));
        // One bank pay bill row is created per committed pay bill, paid or not.
        assertEquals(2, MemoryStore.rows("bei_bankpaybill").size());
        DynamicObject paid = payBillOf(5101);
        assertEquals("D", paid.getString("billstatus"));
        assertEquals("TS", paid.getString("bankpaystatus"));
        assertTrue(paid.getBoolean("iscommitbe"));
        DynamicObject failed = payBillOf(5103);
        assertEquals("E", failed.getString("billstatus"));
        assertEquals("TF", failed.getString("bankpaystatus"));
        assertEquals("付款账户不可用", failed.getString("bankreturnmsg"));
        // Only one bank journal row exists for two bills, so a journal entry is written for the
        // paid bill but not for the one the bank rejected.
        assertEquals(1, MemoryStore.rows("cas_bankjournal").size());
    }

    @Test
    public void billNotAuditedCannotBeCommitted() throws Exception {
        // Status B is a submitted, not yet audited bill, as the failure text below states.
        store("cas_paybill", payBill(5102, "B", 250, 711, "2024-06-04"));

        try {
            commit(Collections.singletonList(5102L), false);
            fail("a submitted bill must not reach the bank");
        } catch (RuntimeException e) {
            // The refusal is thrown as a RuntimeException with a stale-status message rather than
            // returned in the result map.
            assertEquals("单据状态已更新，请刷新最新状态再进行后续操作", e.getMessage());
        }
        // The refusal happens before any bank pay bill is created.
        assertEquals(0, MemoryStore.rows("bei_bankpaybill").size());
    }

    @Test
    public void bankBillThatOnlyGetsSubmittedIsNotPaid() throws Exception {
        store("cas_paybill", payBill(5104, "C", 300, 711, "2024-06-04"));

        // The third parameter is true here, which the test ties to a bank bill that is only
        // submitted.
        Map<String, Object> out = commit(Collections.singletonList(5104L), true);

        String error = (String) out.get("errorMessage");
        // The error is matched on its start and end only, because the bank bill's number sits
        // between them and is generated, not fixed by the test data.
        assertTrue(error, error.startsWith("单据FKD-5104提交银企失败: 银行付款单") && error.endsWith("未审核"));
        DynamicObject bill = payBillOf(5104);
        assertEquals("E", bill.getString("billstatus"));
        // The bill goes to E with bank pay status OP, unlike the TF of a bank rejection, and no
        // journal row is written.
        assertEquals("OP", bill.getString("bankpaystatus"));
        assertEquals(0, MemoryStore.rows("cas_bankjournal").size());
    }

    /**
     * Loads three change bills against three pay bills: 5451 changes the payer account of 5401
     * from 711 to 712 and its usage; 5452 changes the payee of 5402; 5453 is in status A, not
     * audited. Settlement type 14 is loaded because 5451's entry refers to it as the after value.
     */
    private static void changeBills() {
        DataFiles.load(q("{'bd_settlementtype': [{'id': 14, 'number': 'JSFS06', 'settlementtype': '8'}],"
                + "'cas_paychgbill': ["
                + " {'id': 5451, 'billno': 'ZFBG-5451', 'billstatus': 'C', 'chgtype': 'paychg', 'sourcetype': 'cas_paybill',"
                + " 'sourcebillid': 5401, 'iscashconfirm': false, 'entrys': [{'id': 54511,"
                + " 'settletype': {'_entity': 'bd_settlementtype', 'id': 12}, 'aftersettletype': {'_entity': 'bd_settlementtype', 'id': 14},"
                + " 'payeracctbank': {'_entity': 'bd_accountbanks', 'id': 711}, 'afterpayeracctbank': {'_entity': 'bd_accountbanks', 'id': 712},"
                + " 'payerbank': {'_entity': 'bd_finorginfo', 'id': 811}, 'usage': '货款', 'afterusage': '货款（改账户）',"
                + " 'paychannel': 'bei', 'bizdate': '2024-06-03'}]},"
                + " {'id': 5452, 'billno': 'ZFBG-5452', 'billstatus': 'C', 'chgtype': 'recchg', 'sourcetype': 'cas_paybill',"
                + " 'sourcebillid': 5402, 'iscashconfirm': false, 'entrys': [{'id': 54521, 'recername': '供应商乙',"
                + " 'afterrecername': '供应商丙', 'changerecacctbank': '6217-0999', 'afterusage': '运费（改收款人）'}]},"
                + " {'id': 5453, 'billno': 'ZFBG-5453', 'billstatus': 'A', 'chgtype': 'paychg', 'sourcetype': 'cas_paybill',"
                + " 'sourcebillid': 5403, 'iscashconfirm': false, 'entrys': [{'id': 54531, 'usage': '押金',"
                + " 'afterusage': '押金（未审核）', 'payeracctbank': {'_entity': 'bd_accountbanks', 'id': 711}}]}]}"));
        // The source pay bills are stored after the change bills; all three start on account 711
        // so a change to 712 is visible.
        store("cas_paybill", payBill(5401, "C", 1000, 711, "2024-06-03"), payBill(5402, "C", 300, 711, "2024-06-03"),
                payBill(5403, "C", 700, 711, "2024-06-03"));
    }

    @Test
    public void payChangeReviewChangesTheSourceBillsAndConfirmsTheChanges() throws Exception {
        changeBills();

        // Only the two audited change bills 5451 and 5452 are reviewed; 5453 is left for the
        // failure test.
        Map<String, Object> out = SignFlow.run(REVIEW, "cas_paychgbill", Arrays.asList(5451L, 5452L),
                JSON.parseArray("[\"cas_paybill\"]"));

        assertEquals(2, ((List<?>) out.get("operationSuccessIds")).size());
        DynamicObject payChanged = payBillOf(5401);
        // The changed account is checked through its account number, read from the referenced
        // bd_accountbanks row 712, rather than by id.
        assertEquals("6222-0712", payChanged.getDynamicObject("payeracctbank").getString("bankaccountnumber"));
        assertEquals("货款（改账户）", payChanged.getString("usage"));
        DynamicObject recChanged = payBillOf(5402);
        // A payee change lands in different field names on the pay bill than on the change entry:
        // afterrecername goes to recaccbankname and changerecacctbank to payeebanknum.
        assertEquals("供应商丙", recChanged.getString("recaccbankname"));
        assertEquals("6217-0999", recChanged.getString("payeebanknum"));
        // Review also marks the change bill itself as cash-confirmed.
        assertTrue(BusinessDataServiceHelper.loadSingle(5451L, "cas_paychgbill").getBoolean("iscashconfirm"));
    }

    @Test
    public void failedSignatureRestoresTheSourceBillAndNamesTheUnauditedChange() throws Exception {
        changeBills();

        // The unaudited 5453 is listed first beside the valid 5451; with the trailing false the
        // whole run fails, and 5451's change must not stick either.
        Map<String, Object> out = SignFlow.run(REVIEW, "cas_paychgbill", Arrays.asList(5453L, 5451L),
                JSON.parseArray("[\"cas_paybill\"]"), false);

        // The error names the change bill by its bill number, not its id.
        assertEquals("变更单【ZFBG-5453】:只有已审核的单据才能确认。", out.get("errorMessage"));
        DynamicObject restored = payBillOf(5401);
        // payeracctbank is read as a long, which gives the referenced account id 711 back, so the
        // original reference is restored and not just the number.
        assertEquals(711L, restored.getLong("payeracctbank"));
        assertEquals("货款", restored.getString("usage"));
        assertEquals(false, BusinessDataServiceHelper.loadSingle(5451L, "cas_paychgbill").getBoolean("iscashconfirm"));
    }

    /**
     * Builds one agent-pay bill with two entries; the first also carries e_encryptamount, the
     * Base64 of the text "3000.000000", while isencryption is false, and the second has none.
     */
    private static void agentPayBill() {
        String amount = Base64.getEncoder().encodeToString("3000.000000".getBytes());
        DataFiles.load(q("{'bd_bebank': [{'id': 861, 'name': '招商银行南山支行', 'union_number': '308584000013'}],"
                + "'cas_agentpaybill': [{'id': 5501, 'billno': 'DFD-5501', 'billstatus': 'C', 'org': {'_entity': 'bos_org', 'id': 110},"
                + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'isencryption': false,"
                + " 'entry': [{'id': 2000000055011, 'payeename': '张三', 'payeeacctbank': '6230-0001', 'e_amount': 3000,"
                + " 'e_encryptamount': '" + amount + "', 'e_remark': '工资'},"
                + " {'id': 2000000055012, 'payeename': '李四', 'payeeacctbank': '6230-0002', 'e_amount': 2000, 'e_remark': '工资'}]}]}"));
    }

    @Test
    public void agentPayReceiverChangeRewritesTheChangedEntryOnly() throws Exception {
        agentPayBill();
        // The change targets entry 2000000055012 (the second entry) through sourceentryid, and
        // names a bank by reference to bd_bebank 861 plus its union number.
        DataFiles.load(q("{'cas_paychgbill': [{'id': 5551, 'billno': 'ZFBG-5551', 'billstatus': 'C', 'chgtype': 'recchg',"
                + " 'sourcetype': 'cas_agentpaybill', 'sourcebillid': 5501, 'entrys': [{'id': 55511, 'sourceentryid': 2000000055012,"
                + " 'afterrecername': '李四（新）', 'changerecacctbank': '6230-9999',"
                + " 'afterrecerbank': {'_entity': 'bd_bebank', 'id': 861}, 'afterrecbanknumber': '308584000013'}]}]}"));

        SignFlow.run(REVIEW, "cas_paychgbill", Collections.singletonList(5551L), JSON.parseArray("[\"cas_agentpaybill\"]"));

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(5501L, "cas_agentpaybill");
        // Entries are addressed by position: index 1 is the second entry, the one the change
        // named.
        DynamicObject changed = bill.getDynamicObjectCollection("entry").get(1);
        assertEquals("李四（新）", changed.getString("payeename"));
        assertEquals("6230-9999", changed.getString("payeeacctbank"));
        // The payee bank name is filled from the referenced bd_bebank row, as the change entry
        // carries only the reference.
        assertEquals("招商银行南山支行", changed.getString("payeebankname"));
        // The first entry must be untouched, showing the change is applied only to the matching
        // sourceentryid.
        assertEquals("张三", bill.getDynamicObjectCollection("entry").get(0).getString("payeename"));

        // a failed signature puts the entry back as the change bill found it
        DataFiles.load(q("{'cas_paychgbill': [{'id': 5552, 'billno': 'ZFBG-5552', 'billstatus': 'C', 'chgtype': 'recchg',"
                + " 'sourcetype': 'cas_agentpaybill', 'sourcebillid': 5501, 'entrys': [{'id': 55521, 'sourceentryid': 2000000055011,"
                + " 'recername': '张三', 'recacctbank': '6230-0001', 'usage': '工资', 'afterrecername': '张三（新）',"
                + " 'changerecacctbank': '6230-8888'}]}]}"));

        // Same review but with the trailing false, which takes the failed-signature path for
        // change 5552 on the first entry.
        SignFlow.run(REVIEW, "cas_paychgbill", Collections.singletonList(5552L), JSON.parseArray("[\"cas_agentpaybill\"]"),
                false);

        DynamicObject restored = BusinessDataServiceHelper.loadSingle(5501L, "cas_agentpaybill")
                .getDynamicObjectCollection("entry").get(0);
        assertEquals("张三", restored.getString("payeename"));
        // Both the name and account number are back to the before values the change entry
        // recorded, not to the after values.
        assertEquals("6230-0001", restored.getString("payeeacctbank"));
    }

    @Test
    public void changeRequestFromTheListSavesAChangeBillOfTheSelectedEntriesAndNotifies() {
        agentPayBill();
        // A list view of cas_agentpaybill with no parent; the helper reads the selection from its
        // billlistap control.
        FormView list = new FormView("cas_agentpaybill", null);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(5501L));
        ((BillList) list.getControl("billlistap")).setSelectedRows(rows);
        // The data map supplies what the change request form would collect: the user, the change
        // cause, the source bill number and name, and the chosen entries.
        Map<String, Object> data = new HashMap<>();
        data.put("userField", BusinessDataServiceHelper.loadSingle(9001L, "bos_user"));
        data.put("changeCause", "收款账号已销户");
        data.put("billNo", "DFD-5501");
        data.put("billName", "代发单");
        // Selected entries are passed as a JSON array string of entry ids; only the second entry
        // is chosen.
        data.put("selectEntryRows", JSONArray.toJSONString(Collections.singletonList(2000000055012L)));

        // The "C" argument is passed straight to saveChangeChg; the test shows it produces a
        // receiver change (recchg).
        PayInfoChgHelper.saveChangeChg(list, "C", data);

        List<DynamicObject> changes = MemoryStore.rows("cas_paychgbill");
        assertEquals(1, changes.size());
        DynamicObject change = changes.get(0);
        assertEquals("recchg", change.getString("chgtype"));
        assertEquals(5501L, change.getLong("sourcebillid"));
        assertEquals(1, change.getDynamicObjectCollection("entrys").size());
        // The saved change entry copies the selected entry's current payee account, 6230-0002, as
        // its before value.
        assertEquals("6230-0002", change.getDynamicObjectCollection("entrys").get(0).getString("recacctbank"));
        assertEquals(1, MemoryStore.rows("msg_message").size());
        // Saving also writes one msg_message row and raises one notification on the view.
        assertEquals(1, list.notifications.size());
    }
}
