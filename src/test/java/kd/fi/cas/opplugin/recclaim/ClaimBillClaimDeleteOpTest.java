/*
 * Tests how the claim bill delete operation releases the amounts that claims locked on
 * ar_finarbill receivables. Each claim from claim() has one row naming a receivable through
 * e_corebillid and e_corebillentryid. As the tests use them, entry id 0 points at the header
 * fields lockedamt and unlockamt, while a real entry id points at that entry's e_lockedamt and
 * e_unlockamt. Deleting should release the lock, refuse and keep the claim when too little is
 * locked, and, for a change bill, restore its source claim's status and lock.
 */
package kd.fi.cas.opplugin.recclaim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.helper.CasBotpHelper;

public class ClaimBillClaimDeleteOpTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Builds a draft claim on notice CCB-1 whose single row names the receivable with its ids
     * written as strings. extra must end in a comma.
     */
    private static String claim(long id, String status, long coreBillId, long coreEntryId, long amount, String extra) {
        return "{'id': " + id + ", 'billno': 'CLB-" + id + "', 'claimno': 'CCB-1', 'billstatus': 'A', 'claimtype': '1',"
                + " 'claimstatus': '" + status + "'," + extra + " 'entryentity': [{'id': " + id + "1, 'e_receivableamt': "
                + amount + ", 'e_corebilltype': 'ar_finarbill', 'e_corebillid': '" + coreBillId + "', 'e_corebillentryid': '"
                + coreEntryId + "', 'claimdimension': 'bill', 'claimcomtrol': true}]}";
    }

    private static OperationResult delete(Object... ids) {
        return OperationServiceHelper.executeOperation("delete", "cas_claimbill", ids, OperateOption.create());
    }

    private static BigDecimal arAmount(long id, String field) {
        return BusinessDataServiceHelper.loadSingle(id, "ar_finarbill").getBigDecimal(field);
    }

    @Test
    public void deleteReleasesTheClaimedAmountLockedOnReceivables() {
        // AR-41 locks 600 of 1000 on its header, and AR-42's entry 421 locks 100 of 500; the two
        // claims release exactly those amounts.
        DataFiles.load("{'ar_finarbill': [{'id': 41, 'billno': 'AR-41', 'recamount': 1000, 'lockedamt': 600},"
                + "{'id': 42, 'billno': 'AR-42', 'entry': [{'id': 421, 'e_recamount': 500, 'e_lockedamt': 100}]}],"
                + "'cas_claimbill': [" + claim(31, "2", 41, 0, 600, "") + "," + claim(32, "2", 42, 421, 100, "") + "]}");

        OperationResult result = delete(31L, 32L);

        assertTrue(result.isSuccess());
        assertNull(BusinessDataServiceHelper.loadSingle(31L, "cas_claimbill"));
        // 600 - 600 leaves 0 locked, so all 1000 is unlocked.
        assertEquals(0, BigDecimal.ZERO.compareTo(arAmount(41, "lockedamt")));
        assertEquals(0, new BigDecimal("1000").compareTo(arAmount(41, "unlockamt")));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(42L, "ar_finarbill").getDynamicObjectCollection("entry").get(0);
        // Entry 421 goes from 100 locked to 0, so all 500 of its amount is unlocked.
        assertEquals(0, new BigDecimal("500").compareTo(row.getBigDecimal("e_unlockamt")));
    }

    @Test
    public void refusedAndKeptWhenTheReceivableHasLessLockedThanTheClaim() {
        // AR-41 has only 200 locked against the claim's 500.
        DataFiles.load("{'ar_finarbill': [{'id': 41, 'billno': 'AR-41', 'recamount': 800, 'lockedamt': 200}],"
                + "'cas_claimbill': [" + claim(31, "2", 41, 0, 500, "") + "]}");

        OperationResult result = delete(31L);

        assertFalse(result.isSuccess());
        // The message names the receivable's billno and the amount asked for, and ends with a
        // newline.
        assertEquals("财务应收单AR-41的认领锁定金额不足，不能释放500\n", result.getAllErrorInfo().get(0).getMessage());
        // The refused claim stays in the store, and the 200 lock is left untouched.
        assertNotNull(BusinessDataServiceHelper.loadSingle(31L, "cas_claimbill"));
        assertEquals(0, new BigDecimal("200").compareTo(arAmount(41, "lockedamt")));
    }

    @Test
    public void deletingAChangeBillGivesTheSourceClaimItsAmountAndConfirmedStatusBack() {
        // Source claim 31 is for 600 and change bill 32 for 400, both with status "5". The
        // receivable currently locks the change bill's 400.
        DataFiles.load("{'ar_finarbill': [{'id': 41, 'billno': 'AR-41', 'recamount': 1000, 'lockedamt': 400}],"
                + "'cas_claimbill': [" + claim(31, "5", 41, 0, 600, "") + ","
                + claim(32, "5", 41, 0, 400, "'sourceclaimid': 31,").replace("'claimtype': '1'", "'claimtype': '2'") + "]}");
        // Links source 31 to change bill 32 as an upstream/downstream relation before the delete.
        CasBotpHelper.saveRelation("cas_claimbill", 31L, "cas_claimbill", 32L);

        OperationResult result = delete(32L);

        assertTrue(result.isSuccess());
        // After the change bill is deleted, the source claim returns to "4" and the lock goes from
        // 400 back to the source claim's 600.
        assertEquals("4", BusinessDataServiceHelper.loadSingle(31L, "cas_claimbill").getString("claimstatus"));
        assertEquals(0, new BigDecimal("600").compareTo(arAmount(41, "lockedamt")));
    }
}
