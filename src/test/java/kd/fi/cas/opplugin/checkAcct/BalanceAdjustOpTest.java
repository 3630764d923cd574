/*
 * Tests the createadjust operation on the cas_balanceadjustgen form, which builds bank balance
 * adjustments for account 11. Each test passes its own JSON to run, which loads it together with
 * BASE into the store and runs the operation on the given form ids. The results are read back by
 * loading every cas_balanceadjust for account 11. setUp only empties the store, so each test's
 * data comes entirely from its run call.
 */
package kd.fi.cas.opplugin.checkAcct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Bank balance adjustment (BalanceAdjustOp with BalanceadjustValidator) as the host runs it on the generation form
 * cas_balanceadjustgen.
 */
public class BalanceAdjustOpTest {

    /** Org 100 (cash init and bank reconciliation from 2024-06): account 11 opens at 1000 on both sides, one journal
     *  (+500) and one statement (+300) not matched yet. Org 200 has no bank reconciliation. */
    private static final String BASE = "'bd_currency': [{'id': 1, 'name': '人民币'}],"
            + "'bos_org': [{'id': 100, 'name': '总部'}, {'id': 200, 'name': '分部'}],"
            + "'bd_period': [{'id': 101, 'periodtype': 1, 'begindate': '2024-06-01', 'enddate': '2024-06-30'}],"
            + ReconTestData.inits("")
            + "'cas_rec_init': [{'id': 45, 'org': {'_entity': 'bos_org', 'id': 100}, 'initperiod': {'_entity': 'bd_period', 'id': 101},"
            + " 'isfinishinit': true, 'entrybank': [{'id': 451, 'bank_accountbank': {'_entity': 'bd_accountbanks', 'id': 11},"
            + " 'bank_currency': {'_entity': 'bd_currency', 'id': 1}, 'bank_statementbalance': 1000.00}]}],"
            + "'bd_accountbanks': [{'id': 11, 'bankaccountnumber': '6222-0011', 'createorg': {'_entity': 'bos_org', 'id': 100}}],"
            + ReconTestData.account11("", "");

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Builds one generation-form record for an org in currency 1; fields is pasted in before the
     * closing brace and so must begin with a comma.
     */
    private static String gen(long id, long org, String fields) {
        return "{'id': " + id + ", 'org': {'_entity': 'bos_org', 'id': " + org + "}, 'currency': {'_entity': 'bd_currency', 'id': 1}"
                + fields + "}";
    }

    /**
     * Begins with a comma so it can be passed as gen's fields; it picks account 11 and an end
     * date.
     */
    private static final String ACCOUNT_AND_END = ", 'accountbank': {'_entity': 'bd_accountbanks', 'id': 11},"
            + " 'enddate': '2024-06-20', 'bizdateend': '2024-06-20'";

    private static OperationResult run(String data, Object... ids) {
        // The test's data is pasted right after BASE inside one JSON object, so every run loads
        // the whole fixture again.
        DataFiles.load("{" + BASE + data + "}");
        return OperationServiceHelper.executeOperation("createadjust", "cas_balanceadjustgen", ids, null);
    }

    /**
     * The first load fetches only ids, so each match is reloaded in full with loadSingle to make
     * its amounts and entry rows readable.
     */
    private static DynamicObject[] adjusts() {
        DynamicObject[] found = BusinessDataServiceHelper.load("cas_balanceadjust", "id",
                new QFilter[] {new QFilter("bankaccount", "=", 11L)});
        DynamicObject[] full = new DynamicObject[found.length];
        for (int i = 0; i < found.length; i++) {
            full[i] = BusinessDataServiceHelper.loadSingle(found[i].getPkValue(), "cas_balanceadjust");
        }
        return full;
    }

    /**
     * Builds an existing adjustment for org 100 and account 11 with the given status and business
     * date.
     */
    private static String adjust(long id, String status, String bizdate) {
        return "{'id': " + id + ", 'billstatus': '" + status + "', 'org': {'_entity': 'bos_org', 'id': 100},"
                + " 'bankaccount': {'_entity': 'bd_accountbanks', 'id': 11}, 'currency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'bizdate': '" + bizdate + "'}";
    }

    @Test
    public void createsTheAdjustmentUpToTheDayBeforeTheEndDate() {
        OperationResult result = run("'cas_balanceadjustgen': [" + gen(9501, 100, ACCOUNT_AND_END) + "]", 9501L);

        assertTrue(result.toString(), result.isSuccess());
        DynamicObject[] made = adjusts();
        assertEquals(1, made.length);
        DynamicObject adjust = made[0];
        assertEquals("A", adjust.getString("billstatus"));
        // The adjustment is dated the day before the form's end date and falls in period 101.
        assertEquals("2024-06-19", new SimpleDateFormat("yyyy-MM-dd").format(adjust.getDate("bizdate")));
        assertEquals(101L, adjust.getLong("period.id"));
        assertEquals("6222-0011", adjust.getString("bankaccountnumber"));
        // Journal balance is 1000 + 500 = 1500 and statement balance is 1000 + 300 = 1300; the
        // unmatched 300 and 500 appear as items on the other side, so both adjusted balances come
        // to 1500 + 300 = 1300 + 500 = 1800.
        assertEquals(0, new BigDecimal("1500").compareTo(adjust.getBigDecimal("journalbalamt")));
        assertEquals(0, new BigDecimal("300").compareTo(adjust.getBigDecimal("bankgotamt")));
        assertEquals(0, new BigDecimal("1300").compareTo(adjust.getBigDecimal("statmntbalamt")));
        assertEquals(0, new BigDecimal("500").compareTo(adjust.getBigDecimal("entprgotamt")));
        assertEquals(0, new BigDecimal("1800").compareTo(adjust.getBigDecimal("adjustjournalamt")));
        assertEquals(0, new BigDecimal("1800").compareTo(adjust.getBigDecimal("adjuststatementamt")));
        // Each side gets one entry row, one for the unmatched journal and one for the unmatched
        // statement.
        assertEquals(1, adjust.getDynamicObjectCollection("enter_entry").size());
        assertEquals(1, adjust.getDynamicObjectCollection("bank_entry").size());
    }

    @Test
    public void refusesAFormWithoutAccountOrEndDate() {
        // The form has neither an account nor an end date, so both messages are reported and no
        // adjustment is made.
        OperationResult result = run("'cas_balanceadjustgen': [" + gen(9503, 100, ", 'bizdateend': '2024-06-20'") + "]", 9503L);

        assertFalse(result.isSuccess());
        assertTrue(result.toString(), result.toString().contains("请选择银行账户！"));
        assertTrue(result.toString(), result.toString().contains("请选择结束日期！"));
        assertEquals(0, adjusts().length);
    }

    @Test
    public void aRerunReplacesTheSavedAdjustmentButASubmittedOneOfTheEndDateBlocksIt() {
        run("'cas_balanceadjust': [" + adjust(801, "A", "2024-06-19") + "],"
                + "'cas_balanceadjustgen': [" + gen(9501, 100, ACCOUNT_AND_END) + "]", 9501L);

        // A saved ("A") adjustment dated the day before the end date is deleted and replaced, so
        // exactly one adjustment remains.
        assertNull(BusinessDataServiceHelper.loadSingle(801L, "cas_balanceadjust"));
        assertEquals(1, adjusts().length);

        // The store is emptied because run loads its data again, and the first run's adjustment
        // would otherwise be counted too.
        MemoryStore.clear();
        run("'cas_balanceadjust': [" + adjust(802, "B", "2024-06-20") + "],"
                + "'cas_balanceadjustgen': [" + gen(9501, 100, ACCOUNT_AND_END) + "]", 9501L);

        // A submitted ("B") adjustment on the end date blocks the run, so it is the only record
        // left.
        DynamicObject[] kept = adjusts();
        assertEquals(1, kept.length);
        assertEquals(802L, kept[0].getPkValue());
    }

    @Test
    public void anOrgWithoutBankReconciliationGetsNoAdjustment() {
        // Org 200 has no bank reconciliation setup, so the run succeeds but creates nothing.
        OperationResult result = run("'cas_balanceadjustgen': [" + gen(9504, 200, ACCOUNT_AND_END) + "]", 9504L);

        assertTrue(result.isSuccess());
        assertEquals(0, adjusts().length);
    }
}
