/*
 * Tests the transfer apply's unaudit check on three audited applies. One is plain, one is the
 * source of pay bill 11, and one is marked invalid. The test runs unaudit on all three and reads
 * the stored statuses back to check that only the plain apply moved from C to B.
 */
package kd.fi.cas.validator.transferapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Transfer apply unaudit (cas_transferapply unaudit, bound to TransferApplyUnAuditValidator).
 */
public class TransferApplyUnAuditValidatorTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        // Pay bill 11 links to apply 2 through sourcebilltype and sourcebillid, which is what
        // blocks apply 2's unaudit.
        DataFiles.load("{'cas_transferapply': [{'id': 1, 'billstatus': 'C'}, {'id': 2, 'billstatus': 'C'},"
                + " {'id': 3, 'billstatus': 'C', 'invalidflag': true}],"
                + "'cas_paybill': [{'id': 11, 'sourcebilltype': 'cas_transferapply', 'sourcebillid': 2}]}");
    }

    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cas_transferapply").getString("billstatus");
    }

    @Test
    public void onlyAnApplyWithoutPaymentsAndNotInvalidatedIsUnaudited() {
        OperationResult result = OperationServiceHelper.executeOperation("unaudit", "cas_transferapply",
                new Object[] {1L, 2L, 3L}, null);

        assertFalse(result.isSuccess());
        assertEquals(1, result.getSuccessPkIds().size());
        assertTrue(result.toString(), result.toString().contains("2: 此调拨申请单存在关联的付款处理单,不能进行反审核"));
        assertTrue(result.toString(), result.toString().contains("3: 已经作废，不支持进行业务处理。"));
        // A refused apply keeps status C, so the status check confirms that nothing was written
        // for 2 and 3.
        assertEquals("B", status(1));
        assertEquals("C", status(2));
        assertEquals("C", status(3));
    }
}
