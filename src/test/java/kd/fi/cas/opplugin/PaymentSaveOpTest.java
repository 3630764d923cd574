/*
 * Tests the "save" operation on payment bills. Saving in "A" sets the settlement fields from the
 * paid amount and writes the bill number and state "B" to the pay-info row. The tests check
 * refusals when the rows' paid amounts do not sum to the header, when the bill is in "C" or lacks
 * a payee type, and when the linked pay-info row is already in "D".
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class PaymentSaveOpTest {

    @Before
    public void setUp() {
        // Starts the pay-info row in "A" with no pay bill number, so the "B" and bill number seen
        // afterwards come from the save.
        PayBillTestData.reset("A", "", 0);
    }

    @Test
    public void savesBillsAndWritesBackThePayApply() {
        bill(5001L, "A", 1000);
        applyBill(5002L, "A");
        // 5003's header is 800 but its row is changed to 500, so the sums disagree and it is
        // refused.
        DynamicObject wrong = bill(5003L, "A", 800);
        wrong.getDynamicObjectCollection("entry").get(0).set("e_actamt", 500);
        save(wrong);

        OperationResult result = run("save", null, 5001L, 5002L, 5003L);

        assertEquals(Arrays.asList((Object) 5001L, 5002L), result.getSuccessPkIds());
        assertEquals("5003: 分录中实付金额总和与单据头付款金额不相等！\n", messages(result));
        // A saved bill is "unsettle" with `unsettleamount` and `unmatchamountpay` both equal to
        // its 1000 and `matchflag` "0".
        DynamicObject saved = stored(5001L);
        assertEquals("unsettle", saved.getString("settlestatus"));
        assertEquals(0, new BigDecimal("1000").compareTo(saved.getBigDecimal("unsettleamount")));
        assertEquals(0, new BigDecimal("1000").compareTo(saved.getBigDecimal("unmatchamountpay")));
        assertEquals("0", saved.getString("matchflag"));
        // Saving 5002 writes state "B" and its bill number into the pay-info row.
        assertEquals("B", payInfo().getString("entry_paystatus"));
        assertEquals("FKD-5002", payInfo().getString("entry_paybillno"));
    }

    @Test
    public void refusesBillsThatAreNoLongerSaved() {
        bill(5004L, "C", 300);
        DynamicObject noPayee = bill(5005L, "A", 300);
        // A null `payeetype` is stored through `save`, then caught by the save operation's
        // validation.
        noPayee.set("payeetype", null);
        save(noPayee);

        OperationResult result = run("save", null, 5004L, 5005L);

        assertFalse(result.isSuccess());
        assertTrue(messages(result), messages(result).contains("5004: 付款单FKD-5004不是暂存或已退单状态，不允许保存。"));
        assertTrue(messages(result), messages(result).contains("5005: 收款人类型不能为空。"));
    }

    @Test
    public void refusesSavingAgainABillWhosePayApplyRowWasChargedBack() {
        // Resets so that the pay-info row is already "D" and linked to FKD-5006.
        PayBillTestData.reset("D", "FKD-5006", 0);
        applyBill(5006L, "A");

        OperationResult result = run("save", null, 5006L);

        assertFalse(result.isSuccess());
        // The refusal comes back as the result's own message rather than as a per-bill info, so
        // `getMessage` is checked instead of `messages`.
        assertEquals("已退单状态单据不允许再次进行保存或提交操作", result.getMessage());
    }
}
