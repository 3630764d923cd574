/*
 * Tests RecInitHepler.reloadData on the bank reconciliation init 46 of org 100. Each test loads
 * the shared balances and pre-start items plus the cash init rows it needs. It then reloads the
 * init and reads the filled amounts and the agreement flag from the same object. The second test
 * adds an org that has used account 11 since May. Its balance and journal from before org 100's
 * start are added to the journal sum.
 */
package kd.fi.cas.business.helper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Bank reconciliation init reload (RecInitHepler.reloadData, as the cas_rec_init form calls it).
 */
public class RecInitHeplerTest {

    /** Org 100 starts cash in 2024-06: account 11 opens at 1000 in its journal with a statement of 800; before the
     *  start the bank took in 300 that the books had not, and the books took in 500 that the bank had not. Account 12
     *  opens at 600 against a statement of 650. Cash account 21 opens at 300. */
    private static final String BASE = "'bos_org': [{'id': 100}, {'id': 200}],"
            + "'bd_period': [{'id': 100, 'periodtype': 1, 'begindate': '2024-05-01', 'enddate': '2024-05-31'},"
            + " {'id': 101, 'periodtype': 1, 'begindate': '2024-06-01', 'enddate': '2024-06-30'}],"
            + "'cas_journalbalance': ["
            + "{'id': 501, 'type': '2', 'org': {'_entity': 'bos_org', 'id': 100}, 'accountbank': {'_entity': 'bd_accountbanks', 'id': 11},"
            + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'period': {'_entity': 'bd_period', 'id': 101}, 'monthstart': 1000.00},"
            + "{'id': 502, 'type': '2', 'org': {'_entity': 'bos_org', 'id': 100}, 'accountbank': {'_entity': 'bd_accountbanks', 'id': 12},"
            + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'period': {'_entity': 'bd_period', 'id': 101}, 'monthstart': 600.00},"
            + "{'id': 503, 'type': '1', 'org': {'_entity': 'bos_org', 'id': 100}, 'accountcash': {'_entity': 'cas_accountcash', 'id': 21},"
            + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'period': {'_entity': 'bd_period', 'id': 101}, 'monthstart': 300.00}],"
            + "'cas_bankstatement': [{'id': 701, 'org': {'_entity': 'bos_org', 'id': 100}, 'accountbank': {'_entity': 'bd_accountbanks', 'id': 11},"
            + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'period': 0, 'recinitperiod': {'_entity': 'bd_period', 'id': 101},"
            + " 'debitamount': 0.00, 'creditamount': 300.00}],"
            + "'cas_bankjournal': [{'id': 601, 'org': {'_entity': 'bos_org', 'id': 100}, 'accountbank': {'_entity': 'bd_accountbanks', 'id': 11},"
            + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'period': 0, 'recinitperiod': {'_entity': 'bd_period', 'id': 101},"
            + " 'debitamount': 500.00, 'creditamount': 0.00}],"
            + "'cas_rec_init': [{'id': 46, 'org': {'_entity': 'bos_org', 'id': 100}, 'initperiod': {'_entity': 'bd_period', 'id': 101},"
            + " 'entrycash': [{'id': 461, 'cash_accountcash': {'_entity': 'cas_accountcash', 'id': 21}, 'cash_currency': {'_entity': 'bd_currency', 'id': 1}}],"
            + " 'entrybank': [{'id': 462, 'bank_accountbank': {'_entity': 'bd_accountbanks', 'id': 11},"
            + " 'bank_currency': {'_entity': 'bd_currency', 'id': 1}, 'bank_statementbalance': 800.00},"
            + " {'id': 463, 'bank_accountbank': {'_entity': 'bd_accountbanks', 'id': 12},"
            + " 'bank_currency': {'_entity': 'bd_currency', 'id': 1}, 'bank_statementbalance': 650.00}]}],";

    /** Org 100's own cash init, which holds account 11. */
    private static final String OWN_INIT = "{'id': 30, 'org': {'_entity': 'bos_org', 'id': 100}, 'isfinishinit': true,"
            + " 'startperiod': {'_entity': 'bd_period', 'id': 101}, 'entrybank': [{'id': 301,"
            + " 'bank_accountbank': {'_entity': 'bd_accountbanks', 'id': 11}, 'bank_currency': {'_entity': 'bd_currency', 'id': 1}}]}";

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    private static DynamicObject reload(String inits) {
        // The inits string is placed inside the cas_cashmgtinit list, so it may hold one init or
        // several joined by commas.
        DataFiles.load("{" + BASE + "'cas_cashmgtinit': [" + inits + "]}");
        DynamicObject recInit = BusinessDataServiceHelper.loadSingle(46L, "cas_rec_init");
        // reloadData fills the rows of the object passed in. The test reads them from recInit
        // without loading it again.
        RecInitHepler.reloadData(recInit);
        return recInit;
    }

    private static void assertAmount(String expected, DynamicObject row, String field) {
        // compareTo ignores scale, so 1300 equals 1300.00. The field name is the failure message.
        assertEquals(field, 0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)));
    }

    @Test
    public void reloadFillsBalancesAdjustedAmountsAndWhetherTheyAgree() {
        DynamicObject recInit = reload(OWN_INIT);

        // Cash account 21 takes the monthstart of 300 from journal balance 503.
        assertAmount("300", recInit.getDynamicObjectCollection("entrycash").get(0), "cash_balance");
        DynamicObjectCollection banks = recInit.getDynamicObjectCollection("entrybank");
        DynamicObject agreed = banks.get(0);
        assertAmount("1000", agreed, "bank_journalbalance");
        // Journal side: the opening 1000 plus the 300 the bank took in before the start gives
        // 1300.
        assertAmount("1300", agreed, "bank_journalbalanceadj");
        assertAmount("1300", agreed, "bank_journalsumbalanceadj");
        // Statement side: the statement's 800 plus the 500 only the books took in gives 1300,
        // equal to the journal side.
        assertAmount("1300", agreed, "bank_statementbalanceadj");
        // "1" marks the adjusted journal sum and the adjusted statement balance as equal.
        assertEquals("1", agreed.getString("bank_equal"));
        DynamicObject differs = banks.get(1);
        // Account 12 has no pre-start items, so 600 and 650 are kept and bank_equal is "0".
        assertAmount("600", differs, "bank_journalsumbalanceadj");
        assertAmount("650", differs, "bank_statementbalanceadj");
        assertEquals("0", differs.getString("bank_equal"));
    }

    @Test
    public void anOrgSharingTheAccountSinceEarlierAddsItsJournalBalanceBeforeTheStart() {
        // Org 200 started in period 100 (May) and is now in period 101, so it held account 11
        // before org 100's June start.
        String sharing = "{'id': 31, 'org': {'_entity': 'bos_org', 'id': 200}, 'periodtype': 1, 'isfinishinit': true,"
                + " 'startperiod': {'_entity': 'bd_period', 'id': 100}, 'currentperiod': {'_entity': 'bd_period', 'id': 101},"
                + " 'entrybank': [{'id': 311, 'bank_accountbank': {'_entity': 'bd_accountbanks', 'id': 11},"
                + " 'bank_currency': {'_entity': 'bd_currency', 'id': 1}}]}";
        // Org 200's May opening of 400 and a May debit of 100 give 500 on account 11 before June.
        DataFiles.load("{'cas_journalbalance': [{'id': 511, 'type': '2', 'org': {'_entity': 'bos_org', 'id': 200},"
                + " 'accountbank': {'_entity': 'bd_accountbanks', 'id': 11}, 'currency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'period': {'_entity': 'bd_period', 'id': 100}, 'monthstart': 400.00}],"
                + "'cas_bankjournal': [{'id': 611, 'org': {'_entity': 'bos_org', 'id': 200}, 'accountbank': {'_entity': 'bd_accountbanks', 'id': 11},"
                + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'period': {'_entity': 'bd_period', 'id': 100},"
                + " 'bookdate': '2024-05-20', 'debitamount': 100.00, 'creditamount': 0.00}]}");

        // Both inits are reloaded together, joined by a comma into one JSON list.
        DynamicObject agreed = reload(OWN_INIT + "," + sharing).getDynamicObjectCollection("entrybank").get(0);

        // 1300 from org 100 plus 500 from org 200 gives 1800. The statement side stays at 1300, so
        // bank_equal is "0".
        assertAmount("1800", agreed, "bank_journalsumbalanceadj");
        assertEquals("0", agreed.getString("bank_equal"));
    }
}
