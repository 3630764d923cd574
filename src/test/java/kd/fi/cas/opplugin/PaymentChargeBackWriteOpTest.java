/*
 * Tests the two charge-back operations on payment bills: "chargeback", which acts on every
 * selected bill, and "chargebackwrite", which names its target bill through option variables. The
 * tests check that a charged-back bill moves to "G" and keeps the `reason` option. They check that
 * its pay-apply row is marked "D" and a new row in "A" is added, and that the amount locked on a
 * payable plan row is released. They also check that bills without a source, in a state other than
 * "B" or "C", or whose named agent pay bill is in "A" are refused.
 */
package kd.fi.cas.opplugin;

import static kd.fi.cas.opplugin.PayBillTestData.applyBill;
import static kd.fi.cas.opplugin.PayBillTestData.bill;
import static kd.fi.cas.opplugin.PayBillTestData.messages;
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

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Charge-back write-back: the multi-select version (chargeback) and the single-bill one (chargebackwrite). */
public class PaymentChargeBackWriteOpTest {

    @Before
    public void setUp() {
        // The pay-info row starts in "B" with bill number FKD-5501, matching the bill the first
        // test builds with `applyBill`.
        PayBillTestData.reset("B", "FKD-5501", 0);
    }

    /**
     * Reads the arguments as name/value pairs, so `option("reason", "x")` sets variable `reason`
     * to "x". An odd count throws `ArrayIndexOutOfBoundsException` at `nameValues[i + 1]`.
     */
    private static OperateOption option(String... nameValues) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < nameValues.length; i += 2) {
            option.setVariableValue(nameValues[i], nameValues[i + 1]);
        }
        return option;
    }

    @Test
    public void chargesBackBillsWithASourceAndReopensThePayApplyRow() {
        // 5501 is linked to the pay apply. 5502 is in "B" and has only a source bill type, with no
        // source id. 5503 has no source at all and is refused.
        applyBill(5501L, "C");
        DynamicObject fromPayable = bill(5502L, "B", 1000);
        fromPayable.set("sourcebilltype", "ap_finapbill");
        save(fromPayable);
        bill(5503L, "C", 300);

        OperationResult result = run("chargeback", option("reason", "收款账号有误"), 5501L, 5502L, 5503L);

        // Only the two bills with a source succeed; 5503's message carries its bill number.
        assertEquals(Arrays.asList((Object) 5501L, 5502L), result.getSuccessPkIds());
        assertEquals("5503: FKD-5503：没有源单的单据不允许退单。\n", messages(result));
        assertEquals("G", stored(5501L).getString("billstatus"));
        assertEquals("收款账号有误", stored(5502L).getString("reason"));
        // Charging back 5501 marks its pay-info row "D" with the reason as the status explanation,
        // and adds a second row in "A" so the amount can be paid again.
        DynamicObjectCollection payInfos = BusinessDataServiceHelper.loadSingle(PayBillTestData.APPLY, "cas_payapplybill")
                .getDynamicObjectCollection("cas_payinfo");
        assertEquals(2, payInfos.size());
        assertEquals("D", payInfos.get(0).getString("entry_paystatus"));
        assertEquals("收款账号有误", payInfos.get(0).getString("entry_statusexplain"));
        assertEquals("A", payInfos.get(1).getString("entry_paystatus"));
    }

    @Test
    public void refusesBillsThatAreNeitherSubmittedNorAudited() {
        // A bill in "A" is refused, since charge-back accepts only bills in "B" or "C".
        applyBill(5504L, "A");

        OperationResult result = run("chargeback", null, 5504L);

        assertEquals("5504: FKD-5504：只有已提交或已审核状态的单据允许退单。\n", messages(result));
    }

    @Test
    public void chargesBackOneBillAndReleasesWhatItLockedOnThePayable() {
        // The payable's plan row starts with 1000 locked by plan and 0 locked outside it. The
        // payment bill's row points at that plan row with `e_lockamt` 1000.
        PayBillTestData.load("{'ap_finapbill': [{'id': 9701, 'billno': 'AP-9701', 'planentity': ["
                + "{'id': 97011, 'planlockedamt': 1000, 'unplanlockamt': 0}]}]}");
        DynamicObject fromPayable = bill(5701L, "C", 1000);
        fromPayable.set("sourcebilltype", "ap_finapbill");
        fromPayable.set("sourcebillid", 9701L);
        DynamicObject row = fromPayable.getDynamicObjectCollection("entry").get(0);
        row.set("e_sourcebillid", 9701L);
        row.set("e_sourcebillentryid", 97011L);
        row.set("e_lockamt", 1000);
        save(fromPayable);

        // `billid` and `entityname` name the bill the charge-back acts on, here the same payment
        // bill.
        OperationResult result = run("chargebackwrite",
                option("billid", "5701", "entityname", "cas_paybill", "reason", "供应商账户变更"), 5701L);

        assertTrue(messages(result), result.isSuccess());
        assertEquals("G", stored(5701L).getString("billstatus"));
        assertEquals("供应商账户变更", stored(5701L).getString("reason"));
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(9701L, "ap_finapbill")
                .getDynamicObjectCollection("planentity").get(0);
        // The 1000 moves from `planlockedamt` to `unplanlockamt`, leaving 0 and 1000.
        assertEquals(0, BigDecimal.ZERO.compareTo(plan.getBigDecimal("planlockedamt")));
        assertEquals(0, new BigDecimal("1000").compareTo(plan.getBigDecimal("unplanlockamt")));
    }

    @Test
    public void refusesChargingBackAnAgentPayBillThatIsNotSubmitted() {
        // The agent pay bill is in "A", and the option names it as the target, so the state check
        // runs on it.
        PayBillTestData.load("{'cas_agentpaybill': [{'id': 5801, 'billno': 'DF-5801', 'billstatus': 'A'}]}");
        bill(5702L, "C", 100);

        OperationResult result = run("chargebackwrite", option("billid", "5801", "entityname", "cas_agentpaybill"), 5702L);

        assertFalse(result.isSuccess());
        // The refusal is reported under the payment bill's pk 5702, and that bill stays in "C".
        assertEquals("5702: 代发单DF-5801：只有已提交或已审核状态的代发单允许退单。\n", messages(result));
        assertEquals("C", stored(5702L).getString("billstatus"));
    }
}
