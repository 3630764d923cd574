/*
 * Seeds three orgs, one reconciliation period, reconciliation records for orgs 100 and 200 (where
 * only org 100's init is finished) and one bank account per org. It then checks isStartBalanceAcc
 * for each org and validateRecInit for each account and day.
 */
package kd.fi.cas.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;

/**
 * Whether an org's bank reconciliation has started (BalanceAccHelper), which the balance count relies on.
 */
public class BalanceAccHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        DataFiles.load("{'bos_org': [{'id': 100}, {'id': 200}, {'id': 300}],"
                + "'bd_period': [{'id': 101, 'begindate': '2024-06-01', 'enddate': '2024-06-30'}],"
                + "'cas_rec_edc': [{'id': 40, 'org': {'_entity': 'bos_org', 'id': 100}, 'recperiod': {'_entity': 'bd_period', 'id': 101}},"
                + " {'id': 41, 'org': {'_entity': 'bos_org', 'id': 200}, 'recperiod': {'_entity': 'bd_period', 'id': 101}}],"
                + "'cas_rec_init': [{'id': 45, 'org': {'_entity': 'bos_org', 'id': 100}, 'initperiod': {'_entity': 'bd_period', 'id': 101},"
                + " 'isfinishinit': true}, {'id': 46, 'org': {'_entity': 'bos_org', 'id': 200},"
                + " 'initperiod': {'_entity': 'bd_period', 'id': 101}, 'isfinishinit': false}],"
                + "'bd_accountbanks': [{'id': 11, 'createorg': {'_entity': 'bos_org', 'id': 100}},"
                + " {'id': 12, 'createorg': {'_entity': 'bos_org', 'id': 200}}, {'id': 13, 'createorg': {'_entity': 'bos_org', 'id': 300}}]}");
    }

    @Test
    public void anAccountCountsFromItsOrgsFinishedReconciliationInitOn() throws ParseException {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

        // Org 100 has a finished init, so its reconciliation counts as started; org 300 has no
        // reconciliation records at all.
        assertTrue(BalanceAccHelper.isStartBalanceAcc(100L));
        assertFalse(BalanceAccHelper.isStartBalanceAcc(300L));
        // Account 11 belongs to org 100, so a day inside the init period passes and a day before
        // the period's start fails. Account 12's org has an unfinished init and account 13's org
        // has none, so both fail.
        assertTrue(BalanceAccHelper.validateRecInit(11L, day.parse("2024-06-20")));
        assertFalse(BalanceAccHelper.validateRecInit(11L, day.parse("2024-05-31")));
        assertFalse(BalanceAccHelper.validateRecInit(12L, day.parse("2024-06-20")));
        assertFalse(BalanceAccHelper.validateRecInit(13L, day.parse("2024-06-20")));
    }
}
