/*
 * Calls BalanceCountService by method name through DispatchServiceHelper and checks the BigDecimal
 * amounts it returns against DATA. setUp empties the store and reloads DATA before each test, so a
 * test that loads extra rows or edits the init object never affects another. call fixes the app,
 * cloud and service names, and assertAmount compares by value. The tests show a balance equal to
 * the opening amount plus the movements up to the given date, zero for a date before the first
 * period, batch maps keyed by joined ids, and the initial balance while cash init is unfinished.
 */
package kd.fi.cas.business.service;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Balance count (BalanceCountService, bound by name, and BalanceCountHelper behind it) as other apps call it.
 */
public class BalanceCountServiceTest {

    /** Org 100 (cash from 2024-06, reconciliation init of 2024-06 finished): bank account 11 opens at 1000 in the
     *  journal and in the statement, then +500 in the journal on 06-05 and +300 in the statement on 06-06; cash
     *  account 21 opens at 300, then +200 -50 on 06-08. */
    private static final String DATA = "{'bos_org': [{'id': 100}],"
            + "'bd_period': [{'id': 101, 'periodtype': 1, 'begindate': '2024-06-01', 'enddate': '2024-06-30'}],"
            + "'cas_cashmgtinit': [{'id': 30, 'org': {'_entity': 'bos_org', 'id': 100}, 'periodtype': 1, 'isfinishinit': true,"
            + " 'startperiod': {'_entity': 'bd_period', 'id': 101}, 'currentperiod': {'_entity': 'bd_period', 'id': 101},"
            + " 'entrybank': [{'id': 301, 'bank_accountbank': {'_entity': 'bd_accountbanks', 'id': 11},"
            + " 'bank_currency': {'_entity': 'bd_currency', 'id': 1}, 'bank_journalbalance': 1000.00, 'bank_statementbalance': 1000.00}]}],"
            + "'cas_rec_edc': [{'id': 40, 'org': {'_entity': 'bos_org', 'id': 100}, 'recperiod': {'_entity': 'bd_period', 'id': 101},"
            + " 'startperiod': {'_entity': 'bd_period', 'id': 101}, 'currentperiod': {'_entity': 'bd_period', 'id': 101}}],"
            + "'cas_rec_init': [{'id': 45, 'org': {'_entity': 'bos_org', 'id': 100}, 'initperiod': {'_entity': 'bd_period', 'id': 101},"
            + " 'isfinishinit': true}],"
            + "'bd_accountbanks': [{'id': 11, 'createorg': {'_entity': 'bos_org', 'id': 100}}],"
            + "'bd_accountbanks_u': [{'id': 61, 'dataid': 11, 'useorgid': 100}],"
            + "'cas_journalbalance': [{'id': 501, 'type': '2', 'org': {'_entity': 'bos_org', 'id': 100},"
            + " 'accountbank': {'_entity': 'bd_accountbanks', 'id': 11}, 'currency': {'_entity': 'bd_currency', 'id': 1},"
            + " 'period': {'_entity': 'bd_period', 'id': 101}, 'monthstart': 1000.00},"
            + " {'id': 502, 'type': '3', 'org': {'_entity': 'bos_org', 'id': 100},"
            + " 'accountbank': {'_entity': 'bd_accountbanks', 'id': 11}, 'currency': {'_entity': 'bd_currency', 'id': 1},"
            + " 'period': {'_entity': 'bd_period', 'id': 101}, 'monthstart': 1000.00},"
            + " {'id': 503, 'type': '1', 'org': {'_entity': 'bos_org', 'id': 100},"
            + " 'accountcash': {'_entity': 'cas_accountcash', 'id': 21}, 'currency': {'_entity': 'bd_currency', 'id': 1},"
            + " 'period': {'_entity': 'bd_period', 'id': 101}, 'monthstart': 300.00}],"
            + "'cas_bankjournal': [{'id': 601, 'org': {'_entity': 'bos_org', 'id': 100}, 'accountbank': {'_entity': 'bd_accountbanks', 'id': 11},"
            + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'period': {'_entity': 'bd_period', 'id': 101},"
            + " 'bookdate': '2024-06-05', 'debitamount': 500.00, 'creditamount': 0.00}],"
            + "'cas_bankstatement': [{'id': 701, 'org': {'_entity': 'bos_org', 'id': 100}, 'accountbank': {'_entity': 'bd_accountbanks', 'id': 11},"
            + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'period': {'_entity': 'bd_period', 'id': 101},"
            + " 'bizdate': '2024-06-06', 'debitamount': 0.00, 'creditamount': 300.00, 'isbank': '1'}],"
            + "'cas_cashjournal': [{'id': 801, 'org': {'_entity': 'bos_org', 'id': 100}, 'accountcash': {'_entity': 'cas_accountcash', 'id': 21},"
            + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'period': {'_entity': 'bd_period', 'id': 101},"
            + " 'bookdate': '2024-06-08', 'debitamount': 200.00, 'creditamount': 50.00}]}";

    @Before
    public void setUp() {
        MemoryStore.clear();
        DataFiles.load(DATA);
    }

    /**
     * Parses in the default time zone, giving midnight of that day.
     */
    private static Date day(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /**
     * The generic return type is an unchecked cast, so a wrong expected type fails only where the
     * result is used.
     */
    private static <T> T call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("fi", "cas", "BalanceCountService", method, args);
    }

    /**
     * actual is cast to BigDecimal; compareTo ignores scale, and a failure shows the actual value
     * as the message.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(String.valueOf(actual), 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void journalStatementAndCashBalancesAddTheMovementsToTheOpening() throws ParseException {
        // The journal is the opening 1000 plus the 500 debit, giving 1500.
        assertAmount("1500", call("getJournalBalanceByAccount", 11L, 1L, day("2024-06-20")));
        // The statement is the opening 1000 plus the 300 credit, giving 1300.
        assertAmount("1300", call("getStatmBalance", 100L, 11L, 1L, day("2024-06-20")));
        // The cash balance is the opening 300 plus the 200 debit minus the 50 credit, giving 450.
        assertAmount("450", call("getCashbankBalance", 100L, 21L, 1L, day("2024-06-20")));
        Map<String, BigDecimal> batch = call("getStatmBalanceBatch", new HashSet<>(Arrays.asList(11L)), day("2024-06-20"));
        // The batch is keyed by account and currency, so account 11 in currency 1 is "11-1".
        assertAmount("1300", batch.get("11-1"));
    }

    @Test
    public void movementsAfterTheDateAndDatesBeforeTheStartDoNotCount() throws ParseException {
        // The date falls one day before the journal movement, and the statement movement is one
        // day after the date given below, so only the openings of 1000 count.
        assertAmount("1000", call("getJournalBalanceByAccount", 11L, 1L, day("2024-06-04")));
        assertAmount("1000", call("getStatmBalance", 100L, 11L, 1L, day("2024-06-05")));
        // A date before period 101 begins gives 0, not the opening balance.
        assertAmount("0", call("getJournalBalanceByAccount", 11L, 1L, day("2024-05-31")));
        assertAmount("0", call("getStatmBalance", 100L, 11L, 1L, day("2024-05-31")));
    }

    @Test
    public void anOrgWithoutCashInitIsLeftOutOfTheJournalBatch() throws ParseException {
        // org 300 has no cash init; account 11 gets its CNY row so the batch reads it
        DataFiles.load("{'bd_accountbanks': [{'id': 11, 'createorg': {'_entity': 'bos_org', 'id': 100},"
                + " 'currency': [{'id': 111, 'fbasedataid': {'_entity': 'bd_currency', 'id': 1}}]}]}");
        Map<String, BigDecimal> batch = call("getJournalBalanceBatch", new HashSet<>(Arrays.asList(100L, 300L)),
                null, null, day("2024-06-20"));
        // Keys here have the form org-account-currency, and org 300 gets no entry in the map.
        assertAmount("1500", batch.get("100-11-1"));
    }

    @Test
    public void beforeCashInitIsFinishedTheJournalBalanceIsTheInitialOne() throws ParseException {
        // The flag is changed only on this loaded object, which is passed straight to
        // getJournalBalance, so nothing is saved.
        kd.bos.dataentity.entity.DynamicObject init = BusinessDataServiceHelper.loadSingle(30L, "cas_cashmgtinit");
        init.set("isfinishinit", false);

        // With the flag false, the result is the initial 1000 and leaves out the later 500
        // movement.
        assertAmount("1000", call("getJournalBalance", init, 100L, 11L, 1L, day("2024-06-20")));
        Map<String, BigDecimal> initial = call("getInitBalance", 100L, 11L, 1L);
        // The map returned by getInitBalance is keyed journal and statm, and both hold 1000 for
        // account 11.
        assertAmount("1000", initial.get("journal"));
        assertAmount("1000", initial.get("statm"));
    }
}
