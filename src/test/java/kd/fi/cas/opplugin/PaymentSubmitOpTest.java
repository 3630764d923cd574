/*
 * Tests the "submit" operation on payment bills. Submitting moves a bill from "A" to "B", sets it
 * "unsettle" and writes state "B" and the bill number to the pay-info row. The tests check
 * refusals for bills not in "A", bills without a payer account and rows with negative paid
 * amounts.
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
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class PaymentSubmitOpTest {

    @Before
    public void setUp() {
        // Starts the pay-info row in "A" with no bill number, so the values asserted later come
        // from the submit.
        PayBillTestData.reset("A", "", 0);
    }

    @Test
    public void submitsSavedBillsAndMarksThePayApplyRowPaying() {
        // 5101 and 5102 are in "A" and are submitted; 5103 is already "B" and is refused.
        bill(5101L, "A", 1000);
        applyBill(5102L, "A");
        bill(5103L, "B", 300);

        OperationResult result = run("submit", null, 5101L, 5102L, 5103L);

        assertEquals(Arrays.asList((Object) 5101L, 5102L), result.getSuccessPkIds());
        assertEquals("5103: 只有暂存状态的单据允许提交。\n", messages(result));
        assertEquals("B", stored(5101L).getString("billstatus"));
        assertEquals("unsettle", stored(5101L).getString("settlestatus"));
        assertEquals("B", payInfo().getString("entry_paystatus"));
        assertEquals("FKD-5102", payInfo().getString("entry_paybillno"));
    }

    @Test
    public void refusesBillsWithoutPayerAccountOrWithNegativeRows() {
        DynamicObject noAccount = bill(5104L, "A", 300);
        // Clearing the payer account is stored through `save` so that only the submit validation
        // rejects it.
        noAccount.set("payeracctbank", null);
        save(noAccount);
        // `bill` writes -50 into every amount, so the refusal names row 1's paid amount.
        DynamicObject negative = bill(5105L, "A", -50);
        save(negative);

        OperationResult result = run("submit", null, 5104L, 5105L);

        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(messages(result), messages(result).contains("5104: 付款银行账户不能为空。"));
        assertTrue(messages(result), messages(result).contains("5105: 分录第1行-实付金额不能为负数！"));
    }
}
