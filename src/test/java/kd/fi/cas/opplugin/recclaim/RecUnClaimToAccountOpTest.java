/*
 * Tests the refusals of the unclaimtoaccount operation on claim notices, with MemoryStore cleared
 * before each test. notice() saves each notice directly, and the test locks one notice's sourceid
 * to simulate a claim in progress.
 */
package kd.fi.cas.opplugin.recclaim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.MemoryStore;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RecUnClaimToAccountOpTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Saves a new notice with the given id, billno CCB-id, isunclaim, and sourceid; isunclaim is
     * taken as given, a boolean or the string "0".
     */
    private DynamicObject notice(long id, Object isunclaim, String sourceId) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_claimcenterbill");
        bill.set("id", id);
        bill.set("billno", "CCB-" + id);
        bill.set("isunclaim", isunclaim);
        bill.set("sourceid", sourceId);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    @Test
    public void refusesNoticesAlreadyUnclaimedOrLockedInAClaim() {
        notice(1L, false, "11");
        notice(2L, true, "12");
        notice(3L, "0", "13");
        // Locking the sourceid "13" of notice 3 makes it count as being in a claim flow, although
        // its isunclaim is "0".
        TxCheckUtil.lock("13");
        try {
            OperationResult result = OperationServiceHelper.executeOperation("unclaimtoaccount",
                    "cas_claimcenterbill", new Object[] {1L, 2L, 3L}, OperateOption.create());
            assertFalse(result.isSuccess());
            // Only notice 1 goes through. Notice 2 is refused as already unclaimed and notice 3 as
            // locked, in that order.
            assertEquals(Arrays.asList((Object) 1L), result.getSuccessPkIds());
            assertEquals("已进行未认领入账的数据不能重复操作。", result.getAllErrorOrValidateInfo().get(0).getMessage());
            assertEquals("通知单在认领流程中，请稍后重试", result.getAllErrorOrValidateInfo().get(1).getMessage());
        } finally {
            // Unlocked in finally so the lock on "13" cannot remain after a failed assertion.
            TxCheckUtil.unlock("13");
        }
    }
}
