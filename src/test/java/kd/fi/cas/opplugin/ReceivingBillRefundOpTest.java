/*
 * Tests for refund and return money on receiving bills, both run on a selection form whose
 * entryentity rows point at payment, agent-pay or inner-finance transaction bills. setUp stores
 * one received receipt (7401), one that is not received (7402), a payment bill with two rows, a
 * payment bill that is not paid, and an agent-pay bill with one successful and one failed row. The
 * same form, id 7491, is stored under both cas_recrefund and cas_recreturnmoney, so each operation
 * finds it. The operation variables pick form rows by zero-based index through "selected" and name
 * the receipt through "rebillid".
 */
package kd.fi.cas.opplugin;

import static kd.fi.cas.opplugin.RecBillTestData.dec;
import static kd.fi.cas.opplugin.RecBillTestData.errors;
import static kd.fi.cas.opplugin.RecBillTestData.recBill;
import static kd.fi.cas.opplugin.RecBillTestData.run;
import static kd.fi.cas.opplugin.RecBillTestData.store;
import static kd.fi.cas.opplugin.RecBillTestData.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.MemoryStore;

/**
 * Receiving bill refund (ReceivingBillRefundOp, 退票) and return money (ReceivingBillReturnMoneyOp, 退款), run on the
 * selection form that lists the paid payment and agent-pay bills, and the checks on the receipt, the selected bills
 * and the inner-finance transaction bills.
 */
public class ReceivingBillRefundOpTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        RecBillTestData.base();
        // Receipt 7401 is received ("D") for 480 with a fee of 20; 7402 has the same amount but is
        // only in "C".
        JSONObject recBill = recBill(7401, "D", "480");
        recBill.put("fee", dec("20"));
        recBill.put("txt_description", "银行退票");
        store("cas_recbill", recBill, recBill(7402, "C", "480"));
        // Payment bill 7451 is paid with rows of 300 and 200, so its paid amount is 500; 7452 has
        // a single row of 500 but is not paid.
        store("cas_paybill", payBill(7451, "D", "300", "200"), payBill(7452, "C", "500"));
        JSONObject agent = new JSONObject();
        agent.put("id", 7461);
        agent.put("billno", "AGP-7461");
        agent.put("billstatus", "D");
        agent.put("sourcebilltype", "");
        agent.put("entry", new JSONArray());
        // Row 74611 was issued successfully and row 74612 was not, so only the first can be
        // refunded.
        agent.getJSONArray("entry").add(agentRow(74611, true));
        agent.getJSONArray("entry").add(agentRow(74612, false));
        store("cas_agentpaybill", agent);
        JSONObject form = new JSONObject();
        form.put("id", 7491);
        form.put("entryentity", new JSONArray());
        // Selection indexes: 0 is payment bill 7451, 1 is agent row 74611, 2 is payment bill 7452
        // and 3 is agent row 74612; payment bills use entry id 0 because the whole bill is chosen.
        form.getJSONArray("entryentity").add(selectRow(7451, 1, "cas_paybill", 0));
        form.getJSONArray("entryentity").add(selectRow(7461, 2, "cas_agentpaybill", 74611));
        form.getJSONArray("entryentity").add(selectRow(7452, 3, "cas_paybill", 0));
        form.getJSONArray("entryentity").add(selectRow(7461, 4, "cas_agentpaybill", 74612));
        store("cas_recrefund", form);
        store("cas_recreturnmoney", form);
    }

    @Test
    public void refundMarksThePaymentsRefundedAndTheReceiptRefunded() {
        // Indexes 0 and 1 pick the paid payment bill and the successful agent row for receipt
        // 7401.
        OperationResult result = run("refund", "cas_recrefund", vars("[0, 1]", "7401"), 7491L);

        assertTrue(errors(result), result.isSuccess());
        DynamicObject payBill = stored("cas_paybill", 7451);
        assertEquals("J", payBill.getString("billstatus"));
        assertEquals(7401L, payBill.getLong("refundbillid"));
        // The row refund amounts add up to the 480 received: the 200 row is refunded in full and
        // the first row takes 480 - 200 = 280 of its 300.
        assertEquals(0, dec("280").compareTo(payBill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_refundamt")));
        assertEquals(0, dec("200").compareTo(payBill.getDynamicObjectCollection("entry").get(1).getBigDecimal("e_refundamt")));
        DynamicObject agentRow = stored("cas_agentpaybill", 7461).getDynamicObjectCollection("entry").get(0);
        assertTrue(agentRow.getBoolean("e_isrefund"));
        // The agent row is marked refunded with refund type "renote".
        assertEquals("renote", agentRow.getString("refundtype"));
        DynamicObject recBill = stored("cas_recbill", 7401);
        assertTrue(recBill.getBoolean("isrefund"));
        assertTrue(recBill.getBoolean("isfullrefund"));
    }

    @Test
    public void returnMoneyOfLessThanThePaidAmountIsNotAFullRefund() {
        Map<String, String> vars = vars("[0]", "7401");
        // Return money reads two more variables; a paid amount of 600 is above the 480 received,
        // which is the case the test expects to give a partial refund.
        vars.put("isdooperate", "true");
        vars.put("actpayamt", "600");

        OperationResult result = run("returnmoney", "cas_recreturnmoney", vars, 7491L);

        assertTrue(errors(result), result.isSuccess());
        // Return money leaves the payment bill in "I", where refund left it in "J".
        assertEquals("I", stored("cas_paybill", 7451).getString("billstatus"));
        assertTrue(stored("cas_recbill", 7401).getBoolean("isrefund"));
        assertFalse(stored("cas_recbill", 7401).getBoolean("isfullrefund"));
    }

    @Test
    public void refundChecksTheReceiptAndTheSelectedBills() {
        // Receipt 7402 is only in "C", so refund is refused before any selected bill is looked at.
        assertEquals("7491: 收款单REC-7402不是已收款状态，不能退款。\n",
                errors(run("refund", "cas_recrefund", vars("[0]", "7402"), 7491L)));
        // Indexes 2 and 3 pick the unpaid payment bill and the failed agent row; each gets its own
        // line, in selection order.
        assertEquals("7491: 付款单PAY-7452不是已付款状态，不能退款。\n"
                        + "7491: 代发单AGP-7461的所选分录未发放成功或已退款，不能退款。\n",
                errors(run("refund", "cas_recrefund", vars("[2, 3]", "7401"), 7491L)));
        // Once 7401 has been refunded, the next return money on it is refused as a repeat even
        // though it picks a different row.
        assertTrue(run("refund", "cas_recrefund", vars("[0]", "7401"), 7491L).isSuccess());
        assertEquals("7491: 收款单REC-7401已退款，不能重复退款。\n",
                errors(run("returnmoney", "cas_recreturnmoney", vars("[1]", "7401"), 7491L)));
        // None of the refused runs changes the agent-pay bill's status.
        assertEquals("D", stored("cas_agentpaybill", 7461).getString("billstatus"));
    }

    @Test
    public void innerFinanceReturnMoneyNeedsPaidTransactionsCoveringTheReceipt() {
        // Transaction 7571 is paid with 500, which covers the 480 receipt; 7572 is unpaid with
        // 300, which does not.
        JSONObject paid = new JSONObject();
        paid.put("id", 7571);
        paid.put("actpayamt", dec("500"));
        paid.put("paidstatus", "D");
        JSONObject unpaid = new JSONObject();
        unpaid.put("id", 7572);
        unpaid.put("actpayamt", dec("300"));
        unpaid.put("paidstatus", "C");
        store("ifm_transhandlebill", paid, unpaid);
        JSONObject form = new JSONObject();
        form.put("id", 7591);
        form.put("entryentity", new JSONArray());
        form.getJSONArray("entryentity").add(selectRow(7571, 1, "ifm_transhandlebill", 0));
        form.getJSONArray("entryentity").add(selectRow(7572, 2, "ifm_transhandlebill", 0));
        store("cas_recreturnmoney", form);

        assertTrue(run("returnmoneyifm", "cas_recreturnmoney", vars("[0]", "7401"), 7591L).isSuccess());
        // Selecting 7572 breaks both rules at once, 480 > 300 and status "C" is not paid, and both
        // messages are reported in this order.
        assertEquals("7591: 收款单应收金额超过所选付款交易处理单应付金额，请修改后再操作。\n"
                        + "7591: 所选付款交易处理单付款状态不等于已付款，请修改后再操作。\n",
                errors(run("returnmoneyifm", "cas_recreturnmoney", vars("[1]", "7401"), 7591L)));
    }

    /**
     * "selected" is a bracketed list of zero-based form row indexes, and "rebillid" is the receipt
     * id as text.
     */
    private static Map<String, String> vars(String selected, String recBillId) {
        Map<String, String> vars = new HashMap<>();
        vars.put("selected", selected);
        vars.put("rebillid", recBillId);
        return vars;
    }

    /**
     * Each amount becomes one entry row with id id * 10 + row number and seq from 1, and the
     * header paid amount is their sum; for 7451 the rows are 74511 and 74512 and the total is 300
     * + 200 = 500.
     */
    private static JSONObject payBill(long id, String status, String... rows) {
        JSONObject bill = new JSONObject();
        bill.put("id", id);
        bill.put("billno", "PAY-" + id);
        bill.put("billstatus", status);
        bill.put("sourcebilltype", "");
        BigDecimalSum sum = new BigDecimalSum();
        JSONArray entry = new JSONArray();
        for (int i = 0; i < rows.length; i++) {
            JSONObject row = new JSONObject();
            row.put("id", id * 10 + i + 1);
            row.put("seq", i + 1);
            row.put("e_payableamt", dec(rows[i]));
            entry.add(row);
            sum.add(rows[i]);
        }
        bill.put("entry", entry);
        bill.put("actpayamt", sum.total);
        return bill;
    }

    /**
     * Every agent row is for 100 and starts out not refunded; only the success flag differs.
     */
    private static JSONObject agentRow(long id, boolean success) {
        JSONObject row = new JSONObject();
        row.put("id", id);
        row.put("e_amount", dec("100"));
        row.put("e_issuccess", success);
        row.put("e_isrefund", false);
        return row;
    }

    /**
     * The row id is the referenced bill's id rather than a row key, and entryid picks an agent-pay
     * row or is 0 for a whole bill.
     */
    private static JSONObject selectRow(long billId, int seq, String billType, long entryId) {
        JSONObject row = new JSONObject();
        row.put("id", billId);
        row.put("seq", seq);
        row.put("billtype", billType);
        row.put("entryid", entryId);
        return row;
    }

    /**
     * Running BigDecimal total, starting at zero, that payBill adds each row amount to.
     */
    private static final class BigDecimalSum {
        private java.math.BigDecimal total = dec("0");

        void add(String amount) {
            total = total.add(dec(amount));
        }
    }
}
