/*
 * Checks BalanceModelBalanceHelper against an in-memory store: the balance the report shows for a
 * date window, and the keys resetJournal builds from audited reset entries for each journal type.
 * Each test starts from a cleared store loaded by base(true).
 */
package kd.fi.cas.business.balancemodel.log.helper;

import static kd.fi.cas.business.balancemodel.BalanceModelData.BANK;
import static kd.fi.cas.business.balancemodel.BalanceModelData.CNY;
import static kd.fi.cas.business.balancemodel.BalanceModelData.FEB;
import static kd.fi.cas.business.balancemodel.BalanceModelData.JAN;
import static kd.fi.cas.business.balancemodel.BalanceModelData.ORG;
import static kd.fi.cas.business.balancemodel.BalanceModelData.balance;
import static kd.fi.cas.business.balancemodel.BalanceModelData.base;
import static kd.fi.cas.business.balancemodel.BalanceModelData.date;
import static kd.fi.cas.business.balancemodel.BalanceModelData.journal;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;

/**
 * The report's balance at a date: the opening of its month from the balance model plus the month's journals before
 * the date; the balance resets that the upgrade looks up.
 */
public class BalanceModelBalanceHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        base(true);
    }

    /**
     * February opens at 600 and a credit of 30 is booked earlier in February, so the window yields
     * 570. Journal 7005 is dated after the window, and 7001 lies in January, inside the February
     * opening. monthbalance is summed over every returned row, so any split across rows must still
     * total 570.
     */
    @Test
    public void reportBalanceIsTheMonthOpeningPlusTheJournalsBeforeTheDate() {
        balance("cas_balancemodel_journal", 900L, JAN, "500", "600", "0", "100", 1, true);
        balance("cas_balancemodel_journal", 901L, FEB, "600", "570", "30", "0", 1, false);
        journal("cas_bankjournal", 7001L, "2024-01-15", "100", "0");
        journal("cas_bankjournal", 7002L, "2024-02-03", "0", "30");
        journal("cas_bankjournal", 7005L, "2024-02-25", "0", "70");

        BigDecimal total = BigDecimal.ZERO;
        try (DataSet ds = new BalanceModelBalanceHelper().buildBalanceDataSet(ORG,
                new HashSet<>(Collections.singleton(BANK)), CNY, date("2024-02-10"), date("2024-02-20"), false)) {
            for (Row row : ds) {
                total = total.add(row.getBigDecimal("monthbalance"));
            }
        }

        assertEquals(0, new BigDecimal("570").compareTo(total));
    }

    /**
     * Two audited resets of period 102 for org 1 and currency 10 are loaded, one with bank account
     * 20 and one with cash account 21. Type "1" keys only cash account 21 and type "2" only bank
     * account 20. Each key joins type, org, account, currency and period.
     */
    @Test
    public void anAuditedResetMarksItsCashAccountForTheCashJournalAndItsBankAccountForTheBankJournal() throws Exception {
        String reset = "{'id': %d, 'org': {'_entity': 'bos_org', 'id': 1}, 'billstatus': 'C',"
                + " 'resetinitbalperiod': {'_entity': 'bd_period', 'id': 102}, 'entryentity': [{'id': %d, 'type': '%s',"
                + " '%s': {'_entity': '%s', 'id': %d}, 'currency': {'_entity': 'bd_currency', 'id': 10}, 'discarded': false}]}";
        // String.format fills reset id, entry id, entry type, account field, account entity and
        // account id into the template.
        DataFiles.load("{'cas_resetinitbalance': [" + String.format(reset, 62, 621, "bank", "bank_accountbank", "bd_accountbanks", 20)
                + "," + String.format(reset, 63, 631, "cash", "cash_accountcash", "cas_accountcash", 21) + "]}");
        Set<Long> orgs = new HashSet<>(Collections.singleton(ORG));

        assertEquals(Collections.singleton("1_1_21_10_102"), BalanceModelBalanceHelper.resetJournal(orgs, "1").keySet());
        assertEquals(Collections.singleton("2_1_20_10_102"), BalanceModelBalanceHelper.resetJournal(orgs, "2").keySet());
    }
}
