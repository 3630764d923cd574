/*
 * Tests that RecClaimBillHelper.writeBackByClaimBatch marks a bank transaction detail as received
 * by a receiving bill, and clears that mark again. The link runs from receiving bill 51 through
 * claim center bill 1 to transaction detail 71. writeBack(true) fills the detail's received
 * fields, and writeBack(false) clears them.
 */
package kd.fi.cas.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RecClaimBillHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Runs the write-back inside a required transaction scope that closes before the caller
     * reloads the detail. The assertions therefore see the state left once the scope has ended.
     */
    private static void writeBack(boolean isRec) {
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(51L, "cas_recbill");
        try (TXHandle tx = TX.required()) {
            RecClaimBillHelper.writeBackByClaimBatch(new DynamicObject[] {recBill}, isRec);
        }
    }

    @Test
    public void claimedBillIsWrittenToTheNoticesDetailAfterCommitAndTakenOffAgain() {
        // Bill 51's sourcebillid points to claim center bill 1, whose sourceid points to
        // transaction detail 71.
        DataFiles.load("{'bei_transdetail_cas': [{'id': 71, 'creditamount': 1000}],"
                + "'cas_claimcenterbill': [{'id': 1, 'billno': 'CCB-1', 'businesstype': 'rec', 'sourceid': 71}],"
                + "'cas_recbill': [{'id': 51, 'billno': 'REC-51', 'sourcebilltype': 'cas_claimcenterbill', 'sourcebillid': 1}]}");

        writeBack(true);
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(71L, "bei_transdetail_cas");
        assertTrue(detail.getBoolean("isreced"));
        assertEquals("cas_recbill", detail.getString("recedbilltype"));
        assertEquals("REC-51", detail.getString("recedbillnumber"));

        // Called with false on the same bill, the write-back resets isreced and leaves the
        // recedbillentry collection empty.
        writeBack(false);
        detail = BusinessDataServiceHelper.loadSingle(71L, "bei_transdetail_cas");
        assertFalse(detail.getBoolean("isreced"));
        assertTrue(detail.getDynamicObjectCollection("recedbillentry").isEmpty());
    }
}
