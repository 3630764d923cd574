/*
 * Runs the receive ("rec"), cancel-receive ("cancelrec") and cancel-by-service operations on
 * cas_recbill through the helpers in RecBillTestData, and checks each bill's status, cashier and
 * payee date, plus every record the operations create or undo elsewhere. Those records are bank
 * journals, settle-center receipts, loan write-back calls, settle records against a receivable and
 * draft trade logs. Each test clears MemoryStore and reloads the base data, then stores its bills
 * as JSON. Tests that change HostSettings undo the change in a finally block so later tests see
 * the default settings.
 */
package kd.fi.cas.opplugin;

import static kd.fi.cas.opplugin.RecBillTestData.dec;
import static kd.fi.cas.opplugin.RecBillTestData.errors;
import static kd.fi.cas.opplugin.RecBillTestData.recBill;
import static kd.fi.cas.opplugin.RecBillTestData.ref;
import static kd.fi.cas.opplugin.RecBillTestData.run;
import static kd.fi.cas.opplugin.RecBillTestData.store;
import static kd.fi.cas.opplugin.RecBillTestData.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataFiles;
import kd.bos.host.HostSettings;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Receiving bill receive (ReceivRecOp) and cancel receive (ReceivCancelRecOp, and RecBillCancelRecImpl reached
 * through its factory): the bill's status, cashier and payee date, its bank journal, the receivables app told through
 * the eventual-consistency step, and the checks that refuse a bill.
 */
public class ReceivRecOpTest {

    /**
     * Base data is reloaded after the clear so orgs, currencies and accounts referenced by recBill
     * rows exist.
     */
    @Before
    public void setUp() {
        MemoryStore.clear();
        RecBillTestData.base();
    }

    @Test
    public void receiveMarksAuditedBillsReceivedAndRefusesOthers() {
        // Two audited bills (C) and one submitted bill (B) in one batch, so the result shows
        // per-bill success and refusal.
        store("cas_recbill", recBill(7301, "C", "1000"), recBill(7302, "C", "250"), recBill(7303, "B", "300"));

        OperationResult result = run("rec", "cas_recbill", null, 7301L, 7302L, 7303L);

        assertEquals(Arrays.asList(7301L, 7302L), result.getSuccessPkIds());
        // errors joins each refusal as "id: message" followed by a newline.
        assertEquals("7303: 收款单REC-7303不是已审核状态，不允许收款。\n", errors(result));
        DynamicObject received = stored("cas_recbill", 7301);
        assertEquals("D", received.getString("billstatus"));
        // Receiving fills the payee date and cashier, which cancel receive later clears.
        assertNotNull(received.get("payeedate"));
        assertNotNull(received.get("cashier"));
        assertEquals("B", stored("cas_recbill", 7303).getString("billstatus"));
        DynamicObject journal = QueryServiceHelper.queryOne("cas_bankjournal", "debitamount",
                new QFilter[] {new QFilter("sourcebilltype", "=", "cas_recbill"), new QFilter("sourcebillid", "=", 7301L)});
        // The received 1000 appears as the debit amount of the bank journal linked to the bill by
        // source type and id.
        assertEquals(0, dec("1000").compareTo(journal.getBigDecimal("debitamount")));
        // The refused bill gets no bank journal.
        assertFalse(QueryServiceHelper.exists("cas_bankjournal", new QFilter[] {new QFilter("sourcebillid", "=", 7303L)}));
    }

    @Test
    public void receiptIntoASettleCenterAccountMakesTheSettleCenterReceipt() {
        // Account 602 is an account with finorgtype '1', usable by org 100, and an enabled
        // conversion rule from cas_recbill to ifm_recbill is loaded.
        DataFiles.load("{'bd_accountbanks': [{'id': 602, 'number': 'NB-602', 'acctstatus': 'normal', 'finorgtype': '1',"
                + " 'currency': [{'id': 6021, 'fbasedataid': {'_entity': 'bd_currency', 'id': 1}}]}],"
                + " 'bd_accountbanks_u': [{'id': 6021, 'dataid': 602, 'useorgid': 100}], 'botp_crlist': [{'id': 42,"
                + " 'sourceentitynumber': 'cas_recbill', 'targetentitynumber': 'ifm_recbill', 'enabled': '1'}]}");
        // Bill 7312 receives into account 602 and has its sourcebilltype removed; 7311 keeps the
        // default account.
        JSONObject inner = recBill(7312, "C", "200").fluentPut("accountbank", ref("bd_accountbanks", 602));
        inner.remove("sourcebilltype");
        store("cas_recbill", recBill(7311, "C", "100"), inner);

        run("rec", "cas_recbill", null, 7311L, 7312L);

        // Only one settle-center receipt is made, and its amount of 200 shows it came from 7312,
        // not 7311.
        assertEquals(1, MemoryStore.rows("ifm_recbill").size());
        assertEquals(0, dec("200").compareTo(MemoryStore.rows("ifm_recbill").get(0).getBigDecimal("actrecamt")));
    }

    /** The loan app's write-back service, as the write-back config names it: keeps what it is handed. */
    public static class LoanWriteBack {
        /**
         * Static so the test can read what the operation passed in; it is cleared at the start of
         * the test that uses it.
         */
        static final List<Object> CALLS = new ArrayList<>();

        /**
         * Records the parameter and returns null.
         */
        public Object execute(Object param) {
            CALLS.add(param);
            return null;
        }
    }

    @Test
    public void receiptsOfTwoLoansWriteBackToBothLoans() {
        // The write-back config names a service "tmc.cfm.LoanWriteBack.execute" for bills whose
        // source is cfm_loanbill.
        DataFiles.load("{'cas_writebackconfig': [{'id': 92, 'sourceentity': 'cfm_loanbill', 'targetentity': 'cas_recbill',"
                + " 'enable': '1', 'entry': [{'id': 921, 'service': 'tmc.cfm.LoanWriteBack.execute'}]}]}");
        // Maps the service name to this test's class in the host settings; the finally block
        // removes it again.
        HostSettings.section("services").put("cfm.LoanWriteBack", LoanWriteBack.class.getName());
        LoanWriteBack.CALLS.clear();
        try {
            store("cas_recbill", recBill(7321, "C", "100").fluentPut("sourcebilltype", "cfm_loanbill").fluentPut("sourcebillid", 91),
                    recBill(7322, "C", "200").fluentPut("sourcebilltype", "cfm_loanbill").fluentPut("sourcebillid", 92));

            // Both bills come from loans, 91 and 92.
            assertEquals(Arrays.asList(7321L, 7322L), run("rec", "cas_recbill", null, 7321L, 7322L).getSuccessPkIds());

            // Both receipts reach the service in a single call, as a list holding one map per bill
            // with its source bill id.
            assertEquals(1, LoanWriteBack.CALLS.size());
            assertEquals("[91, 92]", String.valueOf(((List<?>) LoanWriteBack.CALLS.get(0)).stream()
                    .map(p -> ((Map<?, ?>) p).get("sourcebillid")).collect(Collectors.toList())));
        } finally {
            HostSettings.section("services").remove("cfm.LoanWriteBack");
        }
    }

    @Test
    public void cancelReceiveTurnsReceivedBillsBackToAudited() {
        store("cas_recbill", recBill(7001, "C", "1000"), recBill(7002, "C", "250"));
        // 7001 and 7002 are received first, so they are in the received state before cancel.
        run("rec", "cas_recbill", null, 7001L, 7002L);
        // 7003 is stored after the receive and stays in status C, so cancel refuses it.
        store("cas_recbill", recBill(7003, "C", "300"));

        OperationResult result = run("cancelrec", "cas_recbill", null, 7001L, 7002L, 7003L);

        assertEquals(Arrays.asList(7001L, 7002L), result.getSuccessPkIds());
        assertEquals("7003: 只有已收款状态的单据允许取消收款！\n", errors(result));
        DynamicObject cancelled = stored("cas_recbill", 7001);
        // Cancel turns the bill back to C and clears the payee date and cashier set on receive.
        assertEquals("C", cancelled.getString("billstatus"));
        assertNull(cancelled.get("payeedate"));
        assertNull(cancelled.get("cashier"));
    }

    @Test
    public void receiptOfAReceivableBillIsSettledAgainstItAndTheSettlementUndoneOnCancel() {
        // A receivable of 1000 whose unsettled amount is checked before and after.
        JSONObject arBill = new JSONObject();
        arBill.put("id", 7681);
        arBill.put("billno", "AR-7681");
        arBill.put("recamount", dec("1000"));
        store("ar_finarbill", arBill);
        JSONObject bill = recBill(7311, "C", "400");
        // The first entry of the 400 receipt points at the receivable as its core bill, which
        // makes receive settle against it.
        bill.getJSONArray("entry").getJSONObject(0).put("e_corebilltype", "ar_finarbill");
        bill.getJSONArray("entry").getJSONObject(0).put("e_corebillid", 7681);
        store("cas_recbill", bill);

        assertTrue(run("rec", "cas_recbill", null, 7311L).isSuccess());
        // Unsettled amount after receipt: 1000 - 400 = 600.
        assertEquals(0, dec("600").compareTo(stored("ar_finarbill", 7681).getBigDecimal("unsettleamount")));
        assertTrue(settled(7311));

        OperationResult cancel = run("cancelrec", "cas_recbill", null, 7311L);

        assertTrue(errors(cancel), cancel.isSuccess());
        assertFalse(settled(7311));
        // Cancel removes the settle record and puts the unsettled amount back to the full 1000.
        assertEquals(0, dec("1000").compareTo(stored("ar_finarbill", 7681).getBigDecimal("unsettleamount")));
    }

    @Test
    public void cancelReceiveRefusesRefundedBillsAndVoucheredSettlements() {
        // Two bills in status D: 7021 marked as refunded, and 7022 with a settle record that
        // already has a voucher.
        JSONObject refunded = recBill(7021, "D", "100");
        refunded.put("isrefund", true);
        store("cas_recbill", refunded, recBill(7022, "D", "100"));
        JSONObject record = RecBillTestData.settleRecord(7091, 7022);
        record.put("isvoucher", true);
        store("ar_settlerecord", record);

        OperationResult result = run("cancelrec", "cas_recbill", null, 7021L, 7022L);

        String errors = errors(result);
        assertTrue(errors, errors.contains("7021: 已确认退票的收款单不允许取消收款。"));
        assertTrue(errors, errors.contains("7022: 单据REC-7022的结算记录已生成凭证，不能反结算。"));
        // 7022 is refused by two separate checks, so two messages carry its id.
        assertTrue(errors, errors.contains("7022: 收款单对应的结算记录已经生成凭证，不能取消收款。"));
        assertEquals("D", stored("cas_recbill", 7022).getString("billstatus"));
    }

    @Test
    public void cancelReceiveByTheOpServiceDeletesSavedDownstreamBillsAndStopsAtSubmittedOnes() {
        // Two received bills, each linked through a conversion relation to a pay bill: 7051 in
        // status A and 7052 in status B.
        store("cas_recbill", recBill(7031, "D", "100"), recBill(7032, "D", "100"));
        store("cas_paybill", payBill(7051, "A"), payBill(7052, "B"));
        kd.fi.cas.helper.CasBotpHelper.saveRelation("cas_recbill", 7031L, "cas_paybill", 7051L);
        kd.fi.cas.helper.CasBotpHelper.saveRelation("cas_recbill", 7032L, "cas_paybill", 7052L);

        OperationResult result = run("cancelrecbyservice", "cas_recbill", null, 7031L, 7032L);

        assertEquals(Arrays.asList(7031L), result.getSuccessPkIds());
        // The pay bill in status B cannot be deleted; the message names its entity and bill number
        // run together.
        assertTrue(errors(result), errors(result).contains("目前不是暂存状态，不能删除，请先反向操作cas_paybillPAY-7052"));
        assertEquals("C", stored("cas_recbill", 7031).getString("billstatus"));
        // The status-A pay bill 7051 is deleted and its receipt goes back to C, while 7032 stays
        // received.
        assertNull(stored("cas_paybill", 7051));
        assertEquals("D", stored("cas_recbill", 7032).getString("billstatus"));
    }

    @Test
    public void cancelReceiveOfADraftSettledBillCancelsItsDraftTradeCompletion() {
        // Sets the parameter cdm.100.noticeclaimallowstatus to ",registered,"; the finally block
        // removes it.
        HostSettings.section("parameters").put("cdm.100.noticeclaimallowstatus", ",registered,");
        try {
            // Settlement type 13 with settlementtype '1' marks the bill as settled by draft.
            JSONObject settleType = new JSONObject();
            settleType.put("id", 13);
            settleType.put("name", "银行承兑汇票");
            settleType.put("settlementtype", "1");
            store("bd_settlementtype", settleType);
            JSONObject draft = new JSONObject();
            draft.put("id", 7781);
            draft.put("billno", "RB-7781");
            draft.put("source", "cas");
            draft.put("amount", dec("1000"));
            draft.put("availableamount", dec("1000"));
            // The same JSON object is stored under two entities, so both rows carry identical
            // draft data.
            store("cdm_payandrecdraft_f7", draft);
            store("cdm_receivablebill", draft);
            // Trade log 7791 records a completed trade of 1000 on draft 7781 from receipt 7045.
            JSONObject log = new JSONObject();
            log.put("id", 7791);
            log.put("billid", 7781);
            log.put("sourcebilltype", "cas_recbill");
            log.put("sourcebillid", 7045);
            log.put("billtradestatus", "complete");
            log.put("dealamount", dec("1000"));
            store("cdm_draftbilllog", log);
            JSONObject bill = recBill(7045, "D", "1000");
            bill.put("settletype", ref("bd_settlementtype", 13));
            // The draft rows on the bill link it to the draft and, through draftbilllogid, to the
            // trade log that cancel must change.
            JSONObject draftRow = new JSONObject();
            draftRow.put("id", 70451);
            draftRow.put("fbasedataid", ref("cdm_payandrecdraft_f7", 7781));
            bill.put("draftbill", new JSONArray());
            bill.getJSONArray("draftbill").add(draftRow);
            JSONObject draftInfo = new JSONObject();
            draftInfo.put("id", 70452);
            draftInfo.put("draftbillinfo", ref("cdm_payandrecdraft_f7", 7781));
            draftInfo.put("draftbilllogid", 7791);
            draftInfo.put("transamount", dec("1000"));
            bill.put("cas_draftinfo", new JSONArray());
            bill.getJSONArray("cas_draftinfo").add(draftInfo);
            store("cas_recbill", bill);

            OperationResult result = run("cancelrec", "cas_recbill", null, 7045L);

            assertTrue(errors(result), result.isSuccess());
            assertEquals("C", stored("cas_recbill", 7045).getString("billstatus"));
            // Cancel turns the linked trade log from complete back to process.
            assertEquals("process", stored("cdm_draftbilllog", 7791).getString("billtradestatus"));
        } finally {
            HostSettings.section("parameters").remove("cdm.100.noticeclaimallowstatus");
        }
    }

    /**
     * True while any settle record has an entry pointing at this receipt.
     */
    private static boolean settled(long recBillId) {
        return QueryServiceHelper.exists("ar_settlerecord", new QFilter[] {
                new QFilter("entry.billentity", "=", "cas_recbill"), new QFilter("entry.billid", "=", recBillId)});
    }

    /**
     * A minimal pay bill with status, org and amount; its billno "PAY-" plus id is what the
     * cancel-by-service error names.
     */
    private static JSONObject payBill(long id, String status) {
        JSONObject bill = new JSONObject();
        bill.put("id", id);
        bill.put("billno", "PAY-" + id);
        bill.put("billstatus", status);
        bill.put("org", RecBillTestData.ref("bos_org", RecBillTestData.ORG));
        bill.put("actpayamt", dec("100"));
        return bill;
    }
}
