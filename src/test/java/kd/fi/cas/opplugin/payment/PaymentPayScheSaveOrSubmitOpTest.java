/*
 * Tests how the pay bill save operation hands bills over to payment scheduling. Bills are built
 * through PayBillTestData, and each test loads its own conversion rules. setUp resets the shared
 * data before each test, and tearDown removes the psd001 parameter afterwards so a test that
 * switches it on does not affect the next one. The first test saves three bills in one batch and
 * expects only the waiting bill that has no downstream schedule to get one. The other two tests
 * save a new bill with the parameter on, first with a rule to psd_schedulebill and then without
 * one.
 */
package kd.fi.cas.opplugin.payment;

import static kd.fi.cas.opplugin.PayBillTestData.applyBill;
import static kd.fi.cas.opplugin.PayBillTestData.messages;
import static kd.fi.cas.opplugin.PayBillTestData.run;
import static kd.fi.cas.opplugin.PayBillTestData.save;
import static kd.fi.cas.opplugin.PayBillTestData.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostSettings;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.opplugin.PayBillTestData;

public class PaymentPayScheSaveOrSubmitOpTest {

    /**
     * Key under the "parameters" host section; tests put true here to turn scheduling on for new
     * bills, and tearDown removes it.
     */
    private static final String PSD001 = "psd.130.psd001";

    @Before
    public void setUp() {
        PayBillTestData.reset("A", "", 0);
    }

    @After
    public void tearDown() {
        HostSettings.section("parameters").remove(PSD001);
    }

    /**
     * Always loads rule 9201 from apply bill to pay bill. When toSchedule is true it also loads
     * rule 9202 to psd_schedulebill, with splitentry set to "entry" and a field map that copies
     * the org, the bill id, the row id, and the row's e_actamt as e_payamount.
     */
    private static void rules(boolean toSchedule) {
        PayBillTestData.load("{'botp_crlist': [{'id': 9201, 'sourceentitynumber': 'cas_payapplybill',"
                + " 'targetentitynumber': 'cas_paybill', 'enabled': '1'}"
                + (toSchedule ? ", {'id': 9202, 'sourceentitynumber': 'cas_paybill', 'targetentitynumber': 'psd_schedulebill',"
                + " 'enabled': '1', 'splitentry': 'entry', 'fieldmap': [{'target': 'org', 'source': 'org'},"
                + " {'target': 'entrys.e_payid', 'source': 'id'}, {'target': 'entrys.e_payentryid', 'source': 'entry.id'},"
                + " {'target': 'entrys.e_payamount', 'source': 'entry.e_actamt'}]}" : "") + "]}");
    }

    /**
     * Saves the bill that applyBill builds for this id with iswaitsche set to true, and returns
     * what save gives back.
     */
    private static DynamicObject waiting(long id) {
        DynamicObject bill = applyBill(id, "A");
        bill.set("iswaitsche", true);
        return save(bill);
    }

    @Test
    public void savingAWaitingBillPushesItsRowsToPaySchedule() {
        rules(true);
        // 5601 waits and has no schedule, 5602 is a plain bill that does not wait, and 5603 waits
        // but already has schedule 9603 pointing at it through e_payid.
        waiting(5601L);
        PayBillTestData.bill(5602L, "A", 1000);
        waiting(5603L);
        PayBillTestData.load("{'psd_schedulebill': [{'id': 9603, 'billno': 'PSD-9603', 'entrys': [{'id': 96031, 'e_payid': 5603}]}]}");

        // All three are saved in one batch, so the refusal of one bill must not stop the others.
        OperationResult result = run("save", null, 5601L, 5602L, 5603L);

        // Only 5603 is refused, with its pk as the message prefix; 5602 produces no message at
        // all.
        assertEquals("5603: 【FKD-5603】待排程付款单存在下游的付款排程单【PSD-9603】，不能进行此操作。\n", messages(result));
        // The id of the schedule created for 5601 is written back to e_scheid on the bill's first
        // row, which is how the test finds it.
        long scheId = stored(5601L).getDynamicObjectCollection("entry").get(0).getLong("e_scheid");
        DynamicObject sche = MemoryStore.get("psd_schedulebill", scheId);
        assertEquals(5601L, sche.getDynamicObjectCollection("entrys").get(0).getLong("e_payid"));
        // 600 is the bill row's e_actamt, carried into e_payamount by rule 9202's field map.
        assertEquals(0, new BigDecimal("600").compareTo(sche.getDynamicObjectCollection("entrys").get(0).getBigDecimal("e_payamount")));
        // Two schedules: the preloaded 9603 and the new one for 5601; neither 5602 nor 5603 gets
        // one.
        assertEquals(2, MemoryStore.rows("psd_schedulebill").size());
    }

    @Test
    public void aNewBillWaitsForScheduleWhenTheOrgSchedulesPayments() {
        HostSettings.section("parameters").put(PSD001, true);
        rules(true);
        // The bill is read back, removed from the store, and marked as not coming from the
        // database, so save handles it as a new bill.
        DynamicObject bill = stored(applyBill(5604L, "A").getLong("id"));
        MemoryStore.remove("cas_paybill", 5604L);
        bill.getDataEntityState().setFromDatabase(false);

        OperationResult result = OperationServiceHelper.executeOperation("save", "cas_paybill", new DynamicObject[] {bill},
                OperateOption.create());

        assertTrue(messages(result), result.isSuccess());
        // With psd001 on and a rule available, save itself sets iswaitsche on the new bill.
        assertTrue(stored(5604L).getBoolean("iswaitsche"));
        List<DynamicObject> sches = MemoryStore.rows("psd_schedulebill");
        assertEquals(1, sches.size());
        // The single schedule created is the one whose id the bill's first row now holds.
        assertEquals(stored(5604L).getDynamicObjectCollection("entry").get(0).getLong("e_scheid"), sches.get(0).getLong("id"));
    }

    @Test
    public void withoutARuleToPayScheduleTheNewBillIsSavedPlainly() {
        HostSettings.section("parameters").put(PSD001, true);
        rules(false);
        DynamicObject bill = stored(applyBill(5605L, "A").getLong("id"));
        MemoryStore.remove("cas_paybill", 5605L);
        bill.getDataEntityState().setFromDatabase(false);

        assertTrue(OperationServiceHelper.executeOperation("save", "cas_paybill", new DynamicObject[] {bill},
                OperateOption.create()).isSuccess());

        // Even with psd001 on, a new bill is not set to wait and no schedule is made when no rule
        // leads to psd_schedulebill.
        assertFalse(stored(5605L).getBoolean("iswaitsche"));
        assertTrue(MemoryStore.rows("psd_schedulebill").isEmpty());
    }
}
