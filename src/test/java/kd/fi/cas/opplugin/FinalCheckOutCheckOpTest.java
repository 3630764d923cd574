/*
 * Runs the host's "checkout" operation on cas_finalcheckout rows against a shared base of orgs,
 * periods, a bank account and its balances, and checks what a period close leaves behind. A
 * successful checkout marks the row closed, moves the org's cash-init current period on, opens the
 * next checkout row, carries balances into the next period and saves a balance adjustment for the
 * account. Refused rows leave the init period and adjustments unchanged. Each test clears
 * MemoryStore and loads BASE plus its own rows through load, so the data is rebuilt for every test
 * and, in one test, several times.
 */
package kd.fi.cas.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.opplugin.checkAcct.ReconTestData;

/**
 * Final check-out (FinalCheckOutCheckOp with CheckOutValidator, CheckOutAdjustValidator, FinalCheckOutCheckValidator
 * and the balance calculation behind them) as the host runs it on cas_finalcheckout.
 */
public class FinalCheckOutCheckOpTest {

    /** Org 100: cash init finished in 2024-06, bank reconciliation from 2024-06, account 11 opening at 1000 on both
     *  sides, with one journal and one statement not yet matched; org 300: cash init not finished. */
    private static final String BASE = "'bd_currency': [{'id': 1, 'name': '人民币'}],"
            + "'bos_org': [{'id': 100, 'number': 'ORG-100', 'name': '总部'}, {'id': 300, 'number': 'ORG-300', 'name': '新设子公司'}],"
            + "'bd_period': [{'id': 101, 'name': '2024年6期', 'periodtype': 1, 'periodnumber': 6, 'begindate': '2024-06-01',"
            + " 'enddate': '2024-06-30'}, {'id': 102, 'name': '2024年7期', 'periodtype': 1, 'periodnumber': 7,"
            + " 'begindate': '2024-07-01', 'enddate': '2024-07-31'}],"
            + ReconTestData.inits(", {'id': 32, 'org': {'_entity': 'bos_org', 'id': 300}, 'isfinishinit': false}")
            + "'bd_accountbanks': [{'id': 11, 'number': '6222-0011', 'isvirtual': '0', 'createorg': {'_entity': 'bos_org', 'id': 100},"
            + " 'openorg': {'_entity': 'bos_org', 'id': 100}, 'currency': [{'id': 111, 'fbasedataid': {'_entity': 'bd_currency', 'id': 1}}]}],"
            + ReconTestData.account11(", 'monthbalance': 1000.00, 'yearstart': 1000.00, 'yearbalance': 1000.00",
                    ", 'monthbalance': 1000.00");

    /**
     * Only the store is cleared here; BASE is loaded by each test through load, so each can add
     * rows in the same JSON document.
     */
    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * The extra rows are appended directly after BASE inside one pair of braces, so each caller
     * passes them without a leading comma.
     */
    private static void load(String more) {
        DataFiles.load("{" + BASE + more + "}");
    }

    /**
     * Builds one checkout row as JSON text; status 1 is the open state the tests close, and 3 is
     * what a closed row shows afterwards.
     */
    private static String checkout(long id, long org, long period, int status) {
        return "{'id': " + id + ", 'org': {'_entity': 'bos_org', 'id': " + org + "}, 'period': {'_entity': 'bd_period', 'id': "
                + period + "}, 'checkoutstatus': " + status + "}";
    }

    /**
     * Executes with a null option; the batch test that needs the returned adjustList builds its
     * own OperateOption instead.
     */
    private static OperationResult run(Object... ids) {
        return OperationServiceHelper.executeOperation("checkout", "cas_finalcheckout", ids, null);
    }

    /**
     * Loads only the id field, so results serve for counts and primary keys; full rows are fetched
     * again with loadSingle where fields are checked.
     */
    private static DynamicObject[] load(String entity, QFilter... filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters);
    }

    private static DynamicObject[] adjusts() {
        return load("cas_balanceadjust", new QFilter("org", "=", 100L));
    }

    @Test
    public void checkoutClosesThePeriodCarriesBalancesForwardAndMakesTheAdjustment() {
        load("'cas_finalcheckout': [" + checkout(9401, 100, 101, 1) + "]");

        OperationResult result = run(9401L);

        assertTrue(result.toString(), result.isSuccess());
        DynamicObject closed = BusinessDataServiceHelper.loadSingle(9401L, "cas_finalcheckout");
        // Status moves from 1 to 3 with the success message stored on the row.
        assertEquals(3, closed.getInt("checkoutstatus"));
        assertEquals("结账成功。", closed.getString("checkoutmsg"));
        // The org's cash-management init (row 30) now points at period 102, and a new open
        // checkout row exists for 102.
        assertEquals(102L, BusinessDataServiceHelper.loadSingle(30L, "cas_cashmgtinit").getLong("currentperiod.id"));
        assertEquals(1, load("cas_finalcheckout", new QFilter("period", "=", 102L), new QFilter("checkoutstatus", "=", 1)).length);

        DynamicObject current = BusinessDataServiceHelper.loadSingle(501L, "cas_journalbalance");
        // The June balance row 501 starts from the opening 1000 and takes a 500 debit, giving 1500
        // as its month balance.
        assertEquals(0, new BigDecimal("500").compareTo(current.getBigDecimal("monthdebit")));
        assertEquals(0, new BigDecimal("1500").compareTo(current.getBigDecimal("monthbalance")));
        DynamicObject[] next = load("cas_journalbalance", new QFilter("period", "=", 102L), new QFilter("type", "=", "2"));
        assertEquals(1, next.length);
        // The July bank balance (type 2) starts at 1500, the June closing balance carried forward.
        assertEquals(0, new BigDecimal("1500").compareTo(
                BusinessDataServiceHelper.loadSingle(next[0].getPkValue(), "cas_journalbalance").getBigDecimal("monthstart")));

        DynamicObject[] made = adjusts();
        assertEquals(1, made.length);
        DynamicObject adjust = BusinessDataServiceHelper.loadSingle(made[0].getPkValue(), "cas_balanceadjust");
        // The adjustment is created in status B, for period 101 and account 11.
        assertEquals("B", adjust.getString("billstatus"));
        assertEquals(101L, adjust.getLong("period.id"));
        assertEquals(11L, adjust.getLong("bankaccount.id"));
        assertEquals(0, new BigDecimal("1800").compareTo(adjust.getBigDecimal("adjustjournalamt")));
        assertEquals(0, new BigDecimal("1800").compareTo(adjust.getBigDecimal("adjuststatementamt")));
        // Journal and statement adjusted amounts are both 1800, so the difference is zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(adjust.getBigDecimal("diffamt")));
        // The unmatched journal 701 and unmatched statement 601 from the base data each appear in
        // their own entry list.
        assertEquals(701L, adjust.getDynamicObjectCollection("enter_entry").get(0).getLong("billid"));
        assertEquals(601L, adjust.getDynamicObjectCollection("bank_entry").get(0).getLong("bankbillid"));
    }

    @Test
    public void checkoutRefusesUnfinishedInitAClosedPeriodAndAPeriodThatIsNotCurrent() {
        // Three rows each fail a different check: 9401 is for org 300 whose init is unfinished,
        // 9402 is already closed (status 3), and 9403 is for 102, which is not the current period.
        load("'cas_finalcheckout': [" + checkout(9401, 300, 101, 1) + "," + checkout(9402, 100, 101, 3) + ","
                + checkout(9403, 100, 102, 1) + "]");

        OperationResult result = run(9401L, 9402L, 9403L);

        assertFalse(result.isSuccess());
        // No row in the batch is counted as a success.
        assertTrue(result.getSuccessPkIds().isEmpty());
        String errors = result.toString();
        assertTrue(errors, errors.contains("9401: 组织：新设子公司，还未结束出纳/资金结算初始化"));
        assertTrue(errors, errors.contains("9402: 期间2024年6期已结账，不能重复结账。"));
        assertTrue(errors, errors.contains("9403: 期间2024年7期不是出纳当前期间，只能对当前期间结账。"));
        // With every row refused, the current period stays at 101 and no adjustment is saved.
        assertEquals(101L, BusinessDataServiceHelper.loadSingle(30L, "cas_cashmgtinit").getLong("currentperiod.id"));
        assertEquals(0, adjusts().length);
    }

    @Test
    public void aSavedAdjustmentOfThePeriodIsReplacedAndASubmittedOneOnTheEndDateIsKept() {
        // Template for one adjustment row with id, status and business date filled by
        // String.format.
        String adjust = "{'id': %d, 'billstatus': '%s', 'org': {'_entity': 'bos_org', 'id': 100},"
                + " 'period': {'_entity': 'bd_period', 'id': 101}, 'bankaccount': {'_entity': 'bd_accountbanks', 'id': 11},"
                + " 'bankaccountnumber': '6222-0011', 'currency': {'_entity': 'bd_currency', 'id': 1}, 'bizdate': '%s'}";
        // An adjustment in status A dated mid-period, 2024-06-20.
        load("'cas_balanceadjust': [" + String.format(adjust, 801, "A", "2024-06-20") + "],"
                + "'cas_finalcheckout': [" + checkout(9401, 100, 101, 1) + "]");

        assertTrue(run(9401L).isSuccess());

        DynamicObject[] made = adjusts();
        assertEquals(1, made.length);
        // The saved adjustment 801 is deleted and a new one takes its place, so there is still
        // only one.
        assertNull(BusinessDataServiceHelper.loadSingle(801L, "cas_balanceadjust"));

        // Clears and reloads so the second case starts from BASE again rather than from the first
        // case's result.
        MemoryStore.clear();
        // A submitted adjustment (B) dated on the period's end date, 2024-06-30.
        load("'cas_balanceadjust': [" + String.format(adjust, 802, "B", "2024-06-30") + "],"
                + "'cas_finalcheckout': [" + checkout(9401, 100, 101, 1) + "]");

        assertTrue(run(9401L).isSuccess());

        made = adjusts();
        assertEquals(1, made.length);
        // The kept adjustment is the existing 802; checkout adds none beside it.
        assertEquals(802L, made[0].getPkValue());

        // org 200, checked out in the same batch, keeps its end-date adjustment beside org 100's
        MemoryStore.clear();
        // The replace turns only the org reference into org 200: "'id': 100}" occurs once in the
        // template, and the period (101), account (11) and currency (1) references end
        // differently.
        load("'cas_balanceadjust': [" + String.format(adjust, 802, "B", "2024-06-30") + ","
                + String.format(adjust, 803, "B", "2024-06-30").replace("'id': 100}", "'id': 200}") + "],"
                + "'cas_finalcheckout': [" + checkout(9401, 100, 101, 1) + "," + checkout(9404, 200, 101, 1) + "]");
        // Org 200 needs its own finished cash-management init with current period 101, or its row
        // would be refused like org 300's.
        DataFiles.load("{'bos_org': [{'id': 200, 'number': 'ORG-200', 'name': '分公司'}], 'cas_cashmgtinit': [{'id': 33,"
                + " 'org': {'_entity': 'bos_org', 'id': 200}, 'periodtype': 1, 'startperiod': {'_entity': 'bd_period', 'id': 101},"
                + " 'currentperiod': {'_entity': 'bd_period', 'id': 101}, 'isfinishinit': true}]}");
        // An option is created so the operation's adjustList variable can be read back after the
        // run.
        OperateOption option = OperateOption.create();

        OperationResult both = OperationServiceHelper.executeOperation("checkout", "cas_finalcheckout",
                new Object[] {9401L, 9404L}, option);

        assertTrue(both.toString(), both.isSuccess());
        // Both orgs' kept adjustments appear, in batch order; each value lines up with the org,
        // account 11 and currency 1 of one adjustment.
        assertEquals("100-11-1,200-11-1", option.getVariableValue("adjustList"));
    }

    @Test
    public void anAuditedBalanceResetOfTheNextPeriodStartsItsBalance() {
        // An audited (C) balance reset for period 102 on account 11 with an initial balance of
        // 2000.
        load("'cas_resetinitbalance': [{'id': 91, 'billstatus': 'C', 'org': {'_entity': 'bos_org', 'id': 100},"
                + " 'resetinitbalperiod': {'_entity': 'bd_period', 'id': 102}, 'entryentity': [{'id': 911, 'type': 'bank',"
                + " 'bank_accountbank': {'_entity': 'bd_accountbanks', 'id': 11}, 'currency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'initbalance': 2000.00, 'discarded': false}]}],"
                + "'cas_finalcheckout': [" + checkout(9401, 100, 101, 1) + "]");

        assertTrue(run(9401L).isSuccess());

        DynamicObject[] next = load("cas_journalbalance", new QFilter("period", "=", 102L), new QFilter("type", "=", "2"));
        assertEquals(1, next.length);
        // The July balance starts at 2000 from the reset instead of the 1500 carried from June.
        assertEquals(0, new BigDecimal("2000").compareTo(
                BusinessDataServiceHelper.loadSingle(next[0].getPkValue(), "cas_journalbalance").getBigDecimal("monthstart")));
    }
}
