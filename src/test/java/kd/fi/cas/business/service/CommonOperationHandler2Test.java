/*
 * Checks the pre-claim check on claim center records. It lets a claimable record through, and it
 * refuses a record that already has the user's saved claim, returning that claim's id. It also
 * refuses a record whose status does not allow claiming.
 */
package kd.fi.cas.business.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.fi.cas.result.InvokeResult;

public class CommonOperationHandler2Test {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    @Test
    public void beforeClaimLetsClaimableNoticesThroughAndPointsAtTheUsersSavedClaim() {
        // Records 1, 2 and 3 have claim statuses 1, 2 and 4. Saved (status A) claim bill 31,
        // created by user 1, refers to record 2 by its number.
        DataFiles.load("{'bos_user': [{'id': 1}], 'cas_claimcenterbill': [{'id': 1, 'billno': 'CCB-1', 'claimstatus': '1'},"
                + "{'id': 2, 'billno': 'CCB-2', 'claimstatus': '2'}, {'id': 3, 'billno': 'CCB-3', 'claimstatus': '4'}],"
                + "'cas_claimbill': [{'id': 31, 'claimno': 'CCB-2', 'billstatus': 'A', 'claimtype': '1',"
                + " 'creator': {'_entity': 'bos_user', 'id': 1}, 'createtime': '2024-05-02 09:00:00'}]}");

        assertTrue(CommonOperationHandler2.beforeClaim(1L).isSuccess());
        InvokeResult saved = CommonOperationHandler2.beforeClaim(2L);
        assertFalse(saved.isSuccess());
        assertEquals("存在暂存的认领单，已帮您打开，无需新增新认领单。", saved.getTipsMsg());
        // The saved claim's id comes back under the key recentDateId.
        assertEquals(31L, saved.get("recentDateId"));
        assertEquals("只有可认领的记录，才能进行认领操作", CommonOperationHandler2.beforeClaim(3L).getTipsMsg());
    }
}
