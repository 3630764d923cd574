/*
 * Tests the "delete" operation on payment bills. Only bills in "A" may be deleted, and bills whose
 * source is a receiving bill are refused. The tests also check how a deletion reopens the payables
 * pay apply 9402 that the bills came from: it reopens only when no other bill still points at it.
 * No cash pay apply is loaded here, only the base data and pay apply 9402.
 */
package kd.fi.cas.opplugin;

import static kd.fi.cas.opplugin.PayBillTestData.bill;
import static kd.fi.cas.opplugin.PayBillTestData.messages;
import static kd.fi.cas.opplugin.PayBillTestData.run;
import static kd.fi.cas.opplugin.PayBillTestData.save;
import static kd.fi.cas.opplugin.PayBillTestData.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PaymentDeleteOpTest {

    @Before
    public void setUp() {
        // Starts from only the base data and pay apply 9402 in close state "B"; `reset` is not
        // used because these tests need no cash pay apply.
        MemoryStore.clear();
        PayBillTestData.base();
        PayBillTestData.load("{'ap_payapply': [{'id': 9402, 'billno': 'APP-9402', 'closestatus': 'B'}]}");
    }

    /**
     * A bill in "A" for 600 whose header points at pay apply 9402; only the header is linked, not
     * the entry row.
     */
    private DynamicObject fromApPayApply(long id) {
        DynamicObject bill = bill(id, "A", 600);
        bill.set("sourcebilltype", "ap_payapply");
        bill.set("sourcebillid", 9402L);
        return save(bill);
    }

    @Test
    public void deletesSavedBillsAndReopensThePayablesPayApply() {
        // 5401 and 5402 are in "A" and are deleted; 5403 is in "C" and is refused and stays.
        // Deleting 5402 reopens pay apply 9402 to "A".
        bill(5401L, "A", 1000);
        fromApPayApply(5402L);
        bill(5403L, "C", 300);

        OperationResult result = run("delete", null, 5401L, 5402L, 5403L);

        assertEquals(Arrays.asList((Object) 5401L, 5402L), result.getSuccessPkIds());
        assertEquals("5403: 只有暂存状态的单据允许删除。\n", messages(result));
        assertNull(stored(5401L));
        assertNotNull(stored(5403L));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(9402L, "ap_payapply").getString("closestatus"));
    }

    @Test
    public void keepsThePayApplyClosedWhileAnotherBillPaysIt() {
        // Two bills point at 9402, so after deleting 5404 the bill 5405 still does; the pay apply
        // stays "B". The delete result itself is not checked.
        fromApPayApply(5404L);
        fromApPayApply(5405L);

        run("delete", null, 5404L);

        assertEquals("B", BusinessDataServiceHelper.loadSingle(9402L, "ap_payapply").getString("closestatus"));
    }

    @Test
    public void refusesBillsMadeByReceivingBills() {
        // Any bill whose source type is `cas_recbill` is refused, whatever its state.
        DynamicObject fromRec = bill(5406L, "A", 100);
        fromRec.set("sourcebilltype", "cas_recbill");
        save(fromRec);

        OperationResult result = run("delete", null, 5406L);

        assertEquals("5406: 由收款单生成的付款单，不能删除！\n", messages(result));
    }
}
