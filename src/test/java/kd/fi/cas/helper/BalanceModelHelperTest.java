/*
 * Checks BalanceModelHelper.isUpgrade using type "2" cas_balance_upgrade rows, which each test
 * saves after setUp clears the store.
 */
package kd.fi.cas.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BalanceModelHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Saves the org and its upgrade row in one call so the row's org reference resolves. The type
     * is fixed at "2", and only the status varies.
     */
    private static void progress(long id, long orgId, String status) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", orgId);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cas_balance_upgrade");
        row.set("id", id);
        row.set("org", org);
        row.set("type", "2");
        row.set("status", status);
        SaveServiceHelper.save(new DynamicObject[] {org, row});
    }

    @Test
    public void anOrgIsUpgradedUnlessItsUpgradeWaitsForTheRecalculation() {
        progress(990L, 1L, "1");
        progress(991L, 2L, "2");

        // Status "1" marks org 1 as not upgraded and status "2" marks org 2 as upgraded. Org 3 has
        // no row and still counts as upgraded.
        assertFalse(BalanceModelHelper.isUpgrade(1L));
        assertTrue(BalanceModelHelper.isUpgrade(2L));
        assertTrue(BalanceModelHelper.isUpgrade(3L));
    }
}
