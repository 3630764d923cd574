/*
 * Calls PaySchePushServiceImpl directly for pushing pay bills by schedule, the center's fix check,
 * charge-back and release by deletion, and reads back the stored pay bills. setUp empties the
 * store and seeds, through PayBillTestData, the base data and the pay apply that every request
 * points to. waiting saves a pay bill flagged iswaitsche, info builds a schedule request for it
 * and back builds a release request. Each request names the bill's entry as payId*10+1, which the
 * results show matches the entry id of the stored bill (59011 for bill 5901). Results come back
 * per schedule for pushes and fixes, and as one result for a release call.
 */
package kd.fi.cas.business.paysche.serive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.fi.cas.business.paysche.bean.ChargeBackInfo;
import kd.fi.cas.business.paysche.bean.PayRpcResult;
import kd.fi.cas.business.paysche.bean.PayScheFixInfo;
import kd.fi.cas.business.paysche.bean.PayScheFixResult;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.bean.RpcStatus;
import kd.fi.cas.opplugin.PayBillTestData;

/** The pay-schedule center's calls: push pay bills by the schedule, release waiting bills on charge-back/delete. */
public class PaySchePushServiceImplTest {

    /**
     * JUnit creates a new test-class instance for each test method, so each test gets a fresh
     * service.
     */
    private final PaySchePushServiceImpl service = new PaySchePushServiceImpl();

    @Before
    public void setUp() {
        MemoryStore.clear();
        PayBillTestData.base();
        // info sets every request's source bill to PayBillTestData.APPLY, so this apply has to
        // exist before any push.
        PayBillTestData.payApply("B", "FKD-5901", 0);
    }

    /**
     * Returns what save returns, so a test can edit the bill further and save it again.
     */
    private static DynamicObject waiting(long id) {
        DynamicObject bill = PayBillTestData.applyBill(id, "A");
        bill.set("iswaitsche", true);
        return PayBillTestData.save(bill);
    }

    /**
     * applyAmt is what the bill asked for, scheAmt is what this schedule pays and scheBalance is
     * what stays waiting. For example 600/600/0 is a whole schedule and 600/400/200 is a part
     * schedule.
     */
    private static PaySchePayInfo info(long scheId, long payId, String applyAmt, String scheAmt, String balance) {
        PaySchePayInfo info = new PaySchePayInfo();
        info.setScheId(scheId);
        info.setBatchPayId("PB-" + scheId);
        info.setSourceBillType("cas_payapplybill");
        info.setSourceBillId(PayBillTestData.APPLY);
        info.setPayIdList(Collections.singletonList(payId));
        info.setPayEntryIdList(Collections.singletonList(payId * 10 + 1));
        info.setApplyAmt(new BigDecimal(applyAmt));
        info.setScheAmt(new BigDecimal(scheAmt));
        info.setScheBalance(new BigDecimal(balance));
        return info;
    }

    /**
     * applyAmt here is the amount to release from the waiting bill.
     */
    private static ChargeBackInfo back(long payId, String amount) {
        ChargeBackInfo info = new ChargeBackInfo();
        info.setPayIdList(Collections.singletonList(payId));
        info.setPayEntryIdList(Collections.singletonList(payId * 10 + 1));
        info.setApplyAmt(new BigDecimal(amount));
        return info;
    }

    @Test
    public void aWholeScheduleTurnsTheWaitingBillIntoAPayBill() {
        waiting(5901L);

        // Bill 5903 is never saved and its source id is changed to 8003, so this second schedule
        // refers to a bill that does not exist.
        PaySchePayInfo gone = info(9903L, 5903L, "300", "300", "0");
        gone.setSourceBillId(8003L);

        // Both schedules go in one call, and the results line up with the request order: index 0
        // succeeds even though index 1 rolls back.
        List<PayRpcResult> results = service.pushPayBill(Arrays.asList(info(9901L, 5901L, "600", "600", "0"), gone));

        assertEquals(RpcStatus.SUCCESS, results.get(0).getStatus());
        assertEquals(59011L, (long) results.get(0).getSuccessList().get(0).getPayBillEntryId());
        DynamicObject bill = PayBillTestData.stored(5901L);
        // With a zero balance, the waiting bill itself becomes the pay bill: its flag is cleared
        // and its entry is stamped with schedule 9901, with no new bill.
        assertFalse(bill.getBoolean("iswaitsche"));
        assertEquals(9901L, bill.getDynamicObjectCollection("entry").get(0).getLong("e_scheid"));
        assertEquals(RpcStatus.ROLLBACK, results.get(1).getStatus());
        assertEquals("付款失败:排程单分录中, 待排程付款单已不存在, 付款单ID:5903", results.get(1).getErrMsg());
    }

    @Test
    public void theCentersCheckReportsThePayBillRowsOfEachScheduleAndRollsBackTheUnpushed() {
        // Bill 5906 is saved as already pushed for schedule 9906, while bill 5907 is never saved,
        // so the check finds rows for one schedule only.
        DynamicObject bill = waiting(5906L);
        bill.set("iswaitsche", false);
        bill.getDynamicObjectCollection("entry").get(0).set("e_scheid", 9906L);
        PayBillTestData.save(bill);

        List<PayScheFixResult> results = service.fixPayScheBill(Arrays.asList(fix(9906L, 5906L), fix(9907L, 5907L)));

        assertEquals(RpcStatus.SUCCESS, results.get(0).getStatus());
        assertEquals(59061L, (long) results.get(0).getEntryList().get(0).getPayEntryId());
        // The rolled-back result still carries its schedule id, so the caller can tell which
        // schedule failed.
        assertEquals(9907L, (long) results.get(1).getPayScheId());
        assertEquals(RpcStatus.ROLLBACK, results.get(1).getStatus());
    }

    /**
     * Wraps a whole-schedule request of 600/600/0 under the same schedule id.
     */
    private static PayScheFixInfo fix(long scheId, long payId) {
        PayScheFixInfo fix = new PayScheFixInfo();
        fix.setPayScheId(scheId);
        fix.setPayInfo(info(scheId, payId, "600", "600", "0"));
        return fix;
    }

    @Test
    public void aPartScheduleIsPushedFromTheApplyAndTheRestKeepsWaiting() {
        // Loads a conversion rule from cas_payapplybill to cas_paybill; the pushed bill's entry
        // amount is mapped from the apply's cas_payinfo rows.
        PayBillTestData.load("{'botp_crlist': [{'id': 9201, 'sourceentitynumber': 'cas_payapplybill',"
                + " 'targetentitynumber': 'cas_paybill', 'enabled': '1', 'fieldmap': ["
                + "{'target': 'org', 'source': 'payorg'}, {'target': 'currency', 'source': 'payeecurrency'},"
                + "{'target': 'basecurrency', 'source': 'payeecurrency'}, {'target': 'exchangerate', 'source': '=1'},"
                + "{'target': 'payeetype', 'source': '=bd_supplier'}, {'target': 'payeename', 'source': '=供应商甲'},"
                + "{'target': 'entry.e_actamt', 'source': 'cas_payinfo.entry_payeeamount'},"
                + "{'target': 'entry.e_sourcebillid', 'source': 'id'},"
                + "{'target': 'entry.e_sourcebillentryid', 'source': 'cas_payinfo.id'}]}]}");
        waiting(5902L);

        // The apply asks for 600, this schedule pays 400 and 200 stays waiting.
        PayRpcResult result = service.pushPayBill(Collections.singletonList(info(9902L, 5902L, "600", "400.00", "200.00")))
                .get(0);

        assertEquals(result.getErrMsg(), RpcStatus.SUCCESS, result.getStatus());
        // The waiting bill drops to the 200 balance, while the new bill created by the push
        // carries the 400.
        assertEquals(0, new BigDecimal("200").compareTo(PayBillTestData.stored(5902L).getBigDecimal("actpayamt")));
        DynamicObject pushed = PayBillTestData.stored(result.getSuccessList().get(0).getPayBillId());
        assertEquals(0, new BigDecimal("400").compareTo(pushed.getBigDecimal("actpayamt")));
        assertEquals(9902L, pushed.getDynamicObjectCollection("entry").get(0).getLong("e_scheid"));
        // The new bill's number is written back into entry_paybillno on the apply's pay-info row.
        assertTrue(PayBillTestData.payInfo().getString("entry_paybillno").contains(pushed.getString("billno")));
    }

    @Test
    public void chargeBackReleasesTheWaitingBillAndDeletesItWhenNothingIsLeft() {
        waiting(5904L);

        // Releasing all 600 of a 600 waiting bill leaves nothing, so the bill is deleted and its
        // entry id 59041 is reported in delEntryIdSet.
        PayRpcResult result = service.chargeBack(Collections.singletonList(back(5904L, "600")));

        assertEquals(RpcStatus.SUCCESS, result.getStatus());
        assertEquals(Collections.singleton(59041L), result.getDelEntryIdSet());
        assertNull(PayBillTestData.stored(5904L));
    }

    @Test
    public void refusesToReleaseMoreThanTheWaitingBillHolds() {
        waiting(5905L);

        // Releasing 800 from a 600 bill goes over by 200, which the message reports. The whole
        // call rolls back, and actpayamt stays at 600.
        PayRpcResult result = service.deletePayBill(Collections.singletonList(back(5905L, "800")));

        assertEquals(RpcStatus.ROLLBACK, result.getStatus());
        assertEquals("释放金额超过待排程付款单的可释放金额，超出金额：200", result.getErrMsg());
        assertEquals(0, new BigDecimal("600").compareTo(PayBillTestData.stored(5905L).getBigDecimal("actpayamt")));
    }
}
