/*
 * Tests unaudit of exchange bills that may have vouchers. Vouchers are linked to bills through
 * ai_daptracker rows, with sourcebillid pointing at the bill and voucherid at the voucher. The
 * test runs unaudit on three bills and reads back their statuses to show which were returned from
 * C to B.
 */
package kd.fi.cas.validator.voucher;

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
 * Unaudit of a bill that may have vouchers (cas_exchangebill unaudit, bound to BillUnAuditValidate).
 */
public class BillUnAuditValidateTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        // Bill 3's voucher 71 is not reversed, so bill 3 is refused. Bill 2's voucher 72 has
        // hasreverse true, and bill 1 has no voucher, so both pass.
        DataFiles.load("{'gl_voucher': [{'id': 71, 'isreverse': false, 'hasreverse': false},"
                + " {'id': 72, 'isreverse': false, 'hasreverse': true}],"
                + "'ai_daptracker': [{'id': 81, 'billtype': 'cas_exchangebill', 'sourcebillid': 3, 'voucherid': 71},"
                + " {'id': 82, 'billtype': 'cas_exchangebill', 'sourcebillid': 2, 'voucherid': 72}],"
                + "'cas_exchangebill': [{'id': 1, 'billstatus': 'C'}, {'id': 2, 'billstatus': 'C'}, {'id': 3, 'billstatus': 'C'}]}");
    }

    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cas_exchangebill").getString("billstatus");
    }

    @Test
    public void aBillWithALiveVoucherIsNotUnauditedButOneWhoseVoucherWasReversedIs() {
        OperationResult result = OperationServiceHelper.executeOperation("unaudit", "cas_exchangebill",
                new Object[] {1L, 2L, 3L}, null);

        assertFalse(result.isSuccess());
        // Two ids succeed while the overall result is not a success, because one bill failing
        // makes isSuccess false.
        assertEquals(2, result.getSuccessPkIds().size());
        assertTrue(result.toString(), result.toString().contains("3: 单据已生成凭证，不能反审核！"));
        assertEquals("B", status(1));
        assertEquals("B", status(2));
        assertEquals("C", status(3));
    }
}
