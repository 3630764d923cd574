/*
 * Tests HisBalanceModelUpService, which moves old cas_journalbalance rows into
 * cas_balancemodel_journal and records progress in cas_balance_upgrade. The fixture gives ORG old
 * balances for January and February plus matching journals. It gives BRANCH no old balances, only
 * one 40 debit journal. The tests check that old rows are copied and marked upgraded, that
 * BRANCH's balance is built from its journal, that a rerun changes nothing, and that nothing is
 * written while the model is off.
 */
package kd.fi.cas.business.balancemodel.up;

import static kd.fi.cas.business.balancemodel.BalanceModelData.BANK;
import static kd.fi.cas.business.balancemodel.BalanceModelData.CNY;
import static kd.fi.cas.business.balancemodel.BalanceModelData.FEB;
import static kd.fi.cas.business.balancemodel.BalanceModelData.JAN;
import static kd.fi.cas.business.balancemodel.BalanceModelData.ORG;
import static kd.fi.cas.business.balancemodel.BalanceModelData.base;
import static kd.fi.cas.business.balancemodel.BalanceModelData.cashInit;
import static kd.fi.cas.business.balancemodel.BalanceModelData.journal;
import static kd.fi.cas.business.balancemodel.BalanceModelData.obj;
import static kd.fi.cas.business.balancemodel.BalanceModelData.ref;
import static kd.fi.cas.business.balancemodel.BalanceModelData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The upgrade of the old journal balances (cas_journalbalance) into the balance model.
 */
public class HisBalanceModelUpServiceTest {

    /**
     * Id of the second org; it shows up as the "2/..." keys of balances.
     */
    private static final long BRANCH = 2L;

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** Org 1 has old balances for Jan and Feb; org 2 has none, only a journal. */
    private static void history(boolean useBalanceModel) {
        base(useBalanceModel);
        // BRANCH gets its own org row and its own cash init with id 31.
        save(obj("bos_org", BRANCH), cashInit(31L, BRANCH));
        // January: 500 + 100 debit = 600. February: 600 - 30 credit = 570.
        save(oldBalance(950L, JAN, "500", "600", "100", "0"), oldBalance(951L, FEB, "600", "570", "0", "30"));
        journal("cas_bankjournal", 7001L, "2024-01-15", "100", "0");
        journal("cas_bankjournal", 7002L, "2024-02-03", "0", "30");
        // Created for ORG, then moved to BRANCH and saved again.
        DynamicObject branch = journal("cas_bankjournal", 7004L, "2024-01-18", "40", "0");
        branch.set("org", ref("bos_org", BRANCH));
        save(branch);
    }

    /**
     * Builds an unsaved old balance row for ORG, BANK and CNY with type "2"; the caller saves it.
     */
    private static DynamicObject oldBalance(long id, long period, String start, String end, String debit,
            String credit) {
        DynamicObject old = obj("cas_journalbalance", id);
        old.set("org", ref("bos_org", ORG));
        old.set("accountbank", ref("bd_accountbanks", BANK));
        old.set("currency", ref("bd_currency", CNY));
        old.set("type", "2");
        old.set("period", ref("bd_period", period));
        old.set("monthstart", new BigDecimal(start));
        old.set("monthbalance", new BigDecimal(end));
        old.set("monthdebit", new BigDecimal(debit));
        old.set("monthcredit", new BigDecimal(credit));
        return old;
    }

    /** org id/start date -> "start/closing/upgraded" of the journal balances. */
    private static Map<String, String> balances() {
        // Keys each journal-model row by org id and two-digit month, e.g. "1/01". A second row
        // with the same org and month would replace the first.
        Map<String, String> found = new TreeMap<>();
        for (DynamicObject b : BusinessDataServiceHelper.load("cas_balancemodel_journal",
                "org,startdate,monthstart,monthbalance,isupgrade", new QFilter[0])) {
            found.put(b.getLong("org.id") + "/" + new java.text.SimpleDateFormat("MM").format(b.getDate("startdate")),
                    b.getBigDecimal("monthstart").stripTrailingZeros().toPlainString() + "/"
                            + b.getBigDecimal("monthbalance").stripTrailingZeros().toPlainString() + "/"
                            + b.getBoolean("isupgrade"));
        }
        return found;
    }

    @Test
    public void oldBalancesMoveOverAndOrgsWithoutThemAreRecalculated() {
        history(true);

        // The arguments are passed as they stand, and the result must report success.
        UpgradeResult result = new HisBalanceModelUpService().afterExecuteSqlWithResult("1", "1", "fi", "cas.sql");

        assertTrue(result.isSuccess());
        Map<String, String> expected = new TreeMap<>();
        // ORG's rows are copied from the old balances and marked upgraded, not recalculated from
        // its journals.
        expected.put("1/01", "500/600/true");
        expected.put("1/02", "600/570/true");
        // BRANCH's January is recalculated from its one journal, 0 + 40 = 40, and is not marked
        // upgraded.
        expected.put("2/01", "0/40/false");
        assertEquals(expected, balances());
        // Every progress row must have status "2"; the loop passes if there are none.
        for (DynamicObject progress : BusinessDataServiceHelper.load("cas_balance_upgrade", "status", new QFilter[0])) {
            assertEquals("2", progress.getString("status"));
        }
    }

    @Test
    public void aSecondRunLeavesUpgradedOrgsAlone() throws Exception {
        history(true);
        new HisBalanceModelUpService().upgrade();
        Map<String, String> first = balances();
        int progressRows = BusinessDataServiceHelper.load("cas_balance_upgrade", "id", new QFilter[0]).length;

        new HisBalanceModelUpService().upgrade();

        assertEquals(first, balances());
        assertEquals(progressRows, BusinessDataServiceHelper.load("cas_balance_upgrade", "id", new QFilter[0]).length);
    }

    @Test
    public void nothingIsUpgradedWhileTheBalanceModelIsOff() throws Exception {
        history(false);

        new HisBalanceModelUpService().upgrade();

        // With the model off, neither balance rows nor progress rows are written.
        assertTrue(balances().isEmpty());
        assertEquals(0, BusinessDataServiceHelper.load("cas_balance_upgrade", "id", new QFilter[0]).length);
    }
}
