/*
 * Tests BalanceModelCheckHelper.checkBalance, which compares a stored month row of the journal
 * balance model with the bank journals of that month. On a difference, or when there is no row, it
 * returns the accounts and the start date to recalculate. Each test starts from an empty
 * MemoryStore with the balance model switched on and two January bank journals for BANK. Journal
 * 7001 falls on the 15th with a 100 debit, and 7002 on the 25th with a 30 credit. Only the stored
 * balance row differs between tests.
 */
package kd.fi.cas.business.balancemodel.check;

import static kd.fi.cas.business.balancemodel.BalanceModelData.BANK;
import static kd.fi.cas.business.balancemodel.BalanceModelData.CNY;
import static kd.fi.cas.business.balancemodel.BalanceModelData.JAN;
import static kd.fi.cas.business.balancemodel.BalanceModelData.ORG;
import static kd.fi.cas.business.balancemodel.BalanceModelData.balance;
import static kd.fi.cas.business.balancemodel.BalanceModelData.base;
import static kd.fi.cas.business.balancemodel.BalanceModelData.date;
import static kd.fi.cas.business.balancemodel.BalanceModelData.journal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.MemoryStore;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;

/**
 * The balance check: the month's pay, revenue and count of the balance table against the journals of that month.
 */
public class BalanceModelCheckHelperTest {

    private static final String JOURNAL = "cas_balancemodel_journal";

    @Before
    public void setUp() {
        MemoryStore.clear();
        base(true);
        journal("cas_bankjournal", 7001L, "2024-01-15", "100", "0");
        journal("cas_bankjournal", 7002L, "2024-01-25", "0", "30");
    }

    /**
     * Asks for BANK in CNY for ORG between 10 and 20 January. Journal 7002 lies outside that
     * range, yet the matching row must count it, so the check works on the whole month.
     */
    private static BalanceCheckResult check() {
        RequestBalanceParameter param = new RequestBalanceParameter();
        param.setOrgId(ORG);
        param.setType("2");
        param.setAccountIds(new HashSet<>(Collections.singleton(BANK)));
        param.setCurrencyId(CNY);
        param.setStartDate(date("2024-01-10"));
        param.setEndDate(date("2024-01-20"));
        return BalanceModelCheckHelper.checkBalance(param);
    }

    @Test
    public void aBalanceThatMatchesItsJournalsChecksOk() {
        // Agrees with both journals: opening 0, closing 0 + 100 - 30 = 70, pay 30 from 7002's
        // credit, revenue 100 from 7001's debit, and two journals.
        balance(JOURNAL, 900L, JAN, "0", "70", "30", "100", 2, false);

        BalanceCheckResult result = check();

        assertTrue(result.isCheckOk());
        assertTrue(result.getReCalObj().getAccountIds().isEmpty());
    }

    @Test
    public void aMismatchNamesTheAccountToRecalculate() {
        // Records one journal and no pay, while the month has two journals and 30 paid, so the
        // check fails.
        balance(JOURNAL, 900L, JAN, "0", "100", "0", "100", 1, false);

        BalanceCheckResult result = check();

        assertFalse(result.isCheckOk());
        assertEquals(Collections.singleton(BANK), result.getReCalObj().getAccountIds());
        // The recalculation starts at the requested start date, not at the first of the month.
        assertEquals(date("2024-01-10"), result.getReCalObj().getStartDate());
    }

    @Test
    public void journalsWithoutAnyBalanceAskForTheRequestedAccounts() {
        // With no balance row at all, the requested account is still named for recalculation.
        BalanceCheckResult result = check();

        assertFalse(result.isCheckOk());
        assertEquals(Collections.singleton(BANK), result.getReCalObj().getAccountIds());
    }
}
