/*
 * Tests the "cancelpay" operation on payment bills that were first paid through the "pay"
 * operation, so that their journals and the pay apply's paid amount exist. The tests check that
 * cancelling removes the journals and resets the pay-info row. They check that bills which were
 * refunded, never paid or committed to the bank are refused. In the mode set by parameter `CS116`,
 * cancelling must instead create a negative red bill and a settlement record linking it to the
 * paid bill.
 */
package kd.fi.cas.opplugin;

import static kd.fi.cas.opplugin.PayBillTestData.applyBill;
import static kd.fi.cas.opplugin.PayBillTestData.bill;
import static kd.fi.cas.opplugin.PayBillTestData.messages;
import static kd.fi.cas.opplugin.PayBillTestData.payInfo;
import static kd.fi.cas.opplugin.PayBillTestData.run;
import static kd.fi.cas.opplugin.PayBillTestData.save;
import static kd.fi.cas.opplugin.PayBillTestData.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostSettings;
import kd.bos.host.MemoryStore;

public class PaymentCancelPayOpTest {

    /**
     * Parameter key read for org 130; the red-reverse test sets it to "2" and removes it in
     * `finally` so the other tests run without it.
     */
    private static final String CS116 = "cas.130.cs116";

    @Before
    public void setUp() {
        // The pay-info row starts in state "B" with bill number FKD-5302, matching the bill that
        // `applyBill(5302L, ...)` creates.
        PayBillTestData.reset("B", "FKD-5302", 0);
    }

    /** Bills paid by the pay job, so that they have their journals and the pay apply is paid. */
    private void paid(long... ids) {
        // Asserts the pay succeeded so a failed setup shows up here rather than as a confusing
        // cancel assertion. Boxing turns the `long` ids into `Long` objects for the `Object`
        // varargs.
        assertTrue(run("pay", null, Arrays.stream(ids).boxed().toArray()).isSuccess());
    }

    @Test
    public void cancelsPaymentsUndoesJournalsAndThePayApplysPaidAmount() {
        // Bills 5301 (plain) and 5302 (linked to the pay apply) are paid for real. Bill 5303 is
        // stored directly as "D" with a refund amount of 100 on its row, so it is refused for the
        // refund.
        bill(5301L, "C", 1000);
        applyBill(5302L, "C");
        paid(5301L, 5302L);
        DynamicObject refunded = bill(5303L, "D", 300);
        refunded.getDynamicObjectCollection("entry").get(0).set("e_refundamt", 100);
        save(refunded);

        // Running all three together shows that one refused bill does not stop the others from
        // succeeding.
        OperationResult result = run("cancelpay", null, 5301L, 5302L, 5303L);

        assertEquals(Arrays.asList((Object) 5301L, 5302L), result.getSuccessPkIds());
        assertEquals("5303: 付款单已发生退款或退票，不能取消付款。\n", messages(result));
        assertEquals("C", stored(5301L).getString("billstatus"));
        assertNull(stored(5301L).getDate("paydate"));
        // Both journals that the pay step booked are gone, and the pay-info row is back to "B"
        // with a paid amount of 0.
        assertTrue(MemoryStore.rows("cas_bankjournal").isEmpty());
        assertEquals("B", payInfo().getString("entry_paystatus"));
        assertEquals(0, BigDecimal.ZERO.compareTo(payInfo().getBigDecimal("entry_paidamount")));
    }

    @Test
    public void inRedReverseModeARedBillIsMadeAndSettledAgainstThePaidOne() {
        // Setting "2" selects the red-reverse mode for org 130 before any bill is paid.
        HostSettings.section("parameters").put(CS116, "2");
        try {
            bill(5306L, "C", 1000);
            paid(5306L);

            assertTrue(run("cancelpay", null, 5306L).isSuccess());

            // The red bill's id is generated by the operation, so it is found by `hotaccount` "1".
            // Its `actpayamt` is the paid amount negated (1000 becomes -1000), and its status is
            // "D" while the original bill stays "C".
            DynamicObject red = MemoryStore.rows("cas_paybill").stream()
                    .filter(b -> "1".equals(b.getString("hotaccount"))).findFirst().get();
            assertEquals(0, new BigDecimal("-1000").compareTo(red.getBigDecimal("actpayamt")));
            assertEquals("D", red.getString("billstatus"));
            assertEquals("C", stored(5306L).getString("billstatus"));
            // The settlement record's `mainbillid` is the paid bill, and its first row points at
            // the red bill.
            DynamicObject record = MemoryStore.rows("ap_settlerecord").get(0);
            assertEquals(5306L, record.getLong("mainbillid"));
            assertEquals(red.getLong("id"), record.getDynamicObjectCollection("entry").get(0).getLong("billid"));
        } finally {
            HostSettings.section("parameters").remove(CS116);
        }
    }

    @Test
    public void refusesBillsNotPaidOrCommittedToTheBank() {
        // 5304 is "C" and was never paid; 5305 is "D" but committed to the bank. Both are refused,
        // so no id succeeds.
        bill(5304L, "C", 100);
        DynamicObject committed = bill(5305L, "D", 100);
        committed.set("iscommitbe", true);
        save(committed);

        OperationResult result = run("cancelpay", null, 5304L, 5305L);

        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(messages(result), messages(result).contains("5304: 只有已付款状态的单据允许取消付款。"));
        assertTrue(messages(result), messages(result).contains("5305: 提交银企的，不能取消付款！"));
    }
}
