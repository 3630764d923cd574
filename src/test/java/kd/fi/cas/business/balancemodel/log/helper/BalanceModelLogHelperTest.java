/*
 * Runs BalanceModelLogHelper.doBalanceModelLog on journal, statement, init, reset and
 * statement-start bills, then reads back occurrence log rows and monthly balance records. Each
 * test clears the in-memory store and calls base itself, with false where the balance model must
 * stay off. Log rows are compared as strings in id order, so the order of reversal and new rows is
 * checked too.
 */
package kd.fi.cas.business.balancemodel.log.helper;

import static kd.fi.cas.business.balancemodel.BalanceModelData.BANK;
import static kd.fi.cas.business.balancemodel.BalanceModelData.CASH;
import static kd.fi.cas.business.balancemodel.BalanceModelData.CNY;
import static kd.fi.cas.business.balancemodel.BalanceModelData.FEB;
import static kd.fi.cas.business.balancemodel.BalanceModelData.JAN;
import static kd.fi.cas.business.balancemodel.BalanceModelData.MAR;
import static kd.fi.cas.business.balancemodel.BalanceModelData.ORG;
import static kd.fi.cas.business.balancemodel.BalanceModelData.balance;
import static kd.fi.cas.business.balancemodel.BalanceModelData.balanceOf;
import static kd.fi.cas.business.balancemodel.BalanceModelData.base;
import static kd.fi.cas.business.balancemodel.BalanceModelData.journal;
import static kd.fi.cas.business.balancemodel.BalanceModelData.obj;
import static kd.fi.cas.business.balancemodel.BalanceModelData.ref;
import static kd.fi.cas.business.balancemodel.BalanceModelData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.type.BalanceModelLogFactory;
import kd.fi.cas.business.balancemodel.log.type.IBalanceModelLog;

/**
 * The balance change log that a journal, statement, init, reset or statement-start bill writes, and the balance that
 * its calculation (run when the transaction commits) makes of it.
 */
public class BalanceModelLogHelperTest {

    private static final String JOURNAL = "cas_balancemodel_journal";

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    private static void log(OperateType operate, DynamicObject... bills) {
        BalanceModelLogHelper.doBalanceModelLog(bills, operate);
    }

    /**
     * Renders each log row of a bill as amount/count/operatetype/done or undone, in id order.
     * stripTrailingZeros makes a stored 100.00 read 100.
     */
    private static List<String> logs(long billId) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("cas_balancelog_occur",
                "id,amount,count,operatetype,isdo", new QFilter[] {new QFilter("sourcebillid", "=", billId)}, "id")) {
            rows.add(row.getBigDecimal("amount").stripTrailingZeros().toPlainString() + "/" + row.getInt("count") + "/"
                    + row.getString("operatetype") + (row.getBoolean("isdo") ? "/done" : "/undone"));
        }
        return rows;
    }

    /**
     * compareTo lets amounts of differing scale, such as 570 and 570.00, match. The month prefixes
     * each failure message.
     */
    private static void assertBalance(String entity, String month, String start, String end, int stroke) {
        DynamicObject balance = balanceOf(entity, month);
        assertEquals(month + " start", 0, new BigDecimal(start).compareTo(balance.getBigDecimal("monthstart")));
        assertEquals(month + " balance", 0, new BigDecimal(end).compareTo(balance.getBigDecimal("monthbalance")));
        assertEquals(month + " stroke", stroke, balance.getInt("stroke"));
    }

    /**
     * A bank journal debit of 100 is logged as 100, count 1, operate type 1, and marked done by
     * the calculation. January goes from 0 to 100 with one stroke and 100 of revenue.
     */
    @Test
    public void bankJournalLogsItsAmountAndBooksItIntoTheMonthBalance() {
        base(true);
        DynamicObject bill = journal("cas_bankjournal", 7001L, "2024-01-15", "100", "0");

        log(OperateType.ADD, bill);

        assertEquals(list("100/1/1/done"), logs(7001L));
        assertBalance(JOURNAL, "2024-01-01", "0", "100", 1);
        assertEquals(0, new BigDecimal("100").compareTo(balanceOf(JOURNAL, "2024-01-01").getBigDecimal("revenueamount")));
    }

    /**
     * January opens at 500, and the January debit 100 and February credit 30 give February 600 to
     * 570. Raising the debit to 150 writes -100/-1 with operate type 2, then 150/1. January ends
     * at 650, and February carries to 650 opening and 620 closing, its stroke still 1.
     */
    @Test
    public void aChangeReversesTheOldLogAndMovesTheFollowingMonths() {
        base(true);
        balance(JOURNAL, 900L, JAN, "500", "500", "0", "0", 0, true);
        DynamicObject jan = journal("cas_bankjournal", 7001L, "2024-01-15", "100", "0");
        DynamicObject feb = journal("cas_bankjournal", 7002L, "2024-02-03", "0", "30");
        log(OperateType.ADD, jan, feb);
        assertBalance(JOURNAL, "2024-02-01", "600", "570", 1);

        jan.set("debitamount", new BigDecimal("150"));
        save(jan);
        log(OperateType.ADD, jan);

        assertEquals(list("100/1/1/done", "-100/-1/2/done", "150/1/1/done"), logs(7001L));
        assertBalance(JOURNAL, "2024-01-01", "500", "650", 1);
        assertBalance(JOURNAL, "2024-02-01", "650", "620", 1);
    }

    /**
     * The add logged -30 for a credit of 30. The delete writes only 30 with count -1 and operate
     * type 2, returning February to zero with no strokes.
     */
    @Test
    public void aDeleteWritesOnlyTheReversal() {
        base(true);
        DynamicObject feb = journal("cas_bankjournal", 7002L, "2024-02-03", "0", "30");
        log(OperateType.ADD, feb);

        log(OperateType.DELETE, feb);

        assertEquals(list("-30/1/1/done", "30/-1/2/done"), logs(7002L));
        assertBalance(JOURNAL, "2024-02-01", "0", "0", 0);
    }

    /**
     * Statement debits are outflow and credits income, so debit 120 and credit 300 give a month
     * balance of 180, with 120 paid and 300 received. A cash credit of 45.5 leaves the cash model
     * at -45.5. No bank journal was logged, so the journal model has no January record.
     */
    @Test
    public void statementDebitIsPaidOutAndCashJournalCreditIsPaidOut() {
        base(true);
        log(OperateType.ADD, journal("cas_bankstatement", 7201L, "2024-01-12", "120", "0"),
                journal("cas_bankstatement", 7202L, "2024-01-20", "0", "300"));
        log(OperateType.ADD, journal("cas_cashjournal", 7101L, "2024-01-10", "0", "45.5"));

        DynamicObject state = balanceOf("cas_balancemodel_state", "2024-01-01");
        assertEquals(0, new BigDecimal("180").compareTo(state.getBigDecimal("monthbalance")));
        assertEquals(0, new BigDecimal("120").compareTo(state.getBigDecimal("payamount")));
        assertEquals(0, new BigDecimal("300").compareTo(state.getBigDecimal("revenueamount")));
        assertBalance("cas_balancemodel_cash", "2024-01-01", "0", "-45.5", 1);
        assertNull(balanceOf(JOURNAL, "2024-01-01"));
    }

    /**
     * With base(false), neither a log row nor a balance record is written.
     */
    @Test
    public void nothingIsLoggedWhileTheBalanceModelIsOff() {
        base(false);

        log(OperateType.ADD, journal("cas_bankjournal", 7001L, "2024-01-15", "100", "0"));

        assertTrue(logs(7001L).isEmpty());
        assertNull(balanceOf(JOURNAL, "2024-01-01"));
    }

    /**
     * A journal dated before every period is logged but stays undone. January keeps 500 opening
     * and closing with no strokes.
     */
    @Test
    public void aJournalOutsideEveryPeriodStaysUndoneAndLeavesTheBalancesAlone() {
        base(true);
        balance(JOURNAL, 900L, JAN, "500", "500", "0", "0", 0, true);

        log(OperateType.ADD, journal("cas_bankjournal", 7003L, "2023-12-20", "100", "0"));

        assertEquals(list("100/1/1/undone"), logs(7003L));
        assertBalance(JOURNAL, "2024-01-01", "500", "500", 0);
    }

    /**
     * January already holds 100 of revenue and February 30 of payments. An init with a bank
     * journal balance of 1000 lifts January to 1000 opening and 1100 closing, and carries February
     * to 1100 and 1070. The cash entry of 300 opens the cash model. Deleting the init restores
     * openings of 0 and 100.
     */
    @Test
    public void cashInitSetsTheOpeningAndAntiInitTakesItBack() {
        base(true);
        balance(JOURNAL, 900L, JAN, "0", "100", "0", "100", 1, false);
        balance(JOURNAL, 901L, FEB, "100", "70", "30", "0", 1, false);
        DynamicObject init = BusinessDataServiceHelper.loadSingle(30L, "cas_cashmgtinit");
        DynamicObject bank = init.getDynamicObjectCollection("entrybank").addNew();
        bank.set("bank_accountbank", ref("bd_accountbanks", BANK));
        bank.set("bank_currency", ref("bd_currency", CNY));
        bank.set("bank_journalbalance", new BigDecimal("1000"));
        DynamicObject cash = init.getDynamicObjectCollection("entrycash").addNew();
        cash.set("cash_accountcash", ref("cas_accountcash", CASH));
        cash.set("cash_currency", ref("bd_currency", CNY));
        cash.set("cash_balance", new BigDecimal("300"));
        save(init);

        log(OperateType.ADD, init);
        assertBalance(JOURNAL, "2024-01-01", "1000", "1100", 1);
        assertBalance(JOURNAL, "2024-02-01", "1100", "1070", 1);
        assertBalance("cas_balancemodel_cash", "2024-01-01", "300", "300", 0);

        log(OperateType.DELETE, init);
        assertBalance(JOURNAL, "2024-01-01", "0", "100", 1);
        assertBalance(JOURNAL, "2024-02-01", "100", "70", 1);
    }

    /**
     * An audited February reset of 2000 makes February open and close at 2000 and marks it reset,
     * and March moves from 2000 to 2020. A later January debit of 100 changes only January.
     * February stays at 2000, because the reset stops earlier changes carrying into it.
     */
    @Test
    public void aResetOpeningStopsTheCarryForwardOfEarlierChanges() {
        base(true);
        balance(JOURNAL, 900L, JAN, "0", "0", "0", "0", 0, false);
        balance(JOURNAL, 901L, FEB, "0", "0", "0", "0", 0, false);
        balance(JOURNAL, 902L, MAR, "0", "20", "0", "20", 1, false);
        DynamicObject reset = obj("cas_resetinitbalance", 62L);
        reset.set("billno", "RB-62");
        reset.set("org", ref("bos_org", ORG));
        reset.set("billstatus", "C");
        reset.set("resetinitbalperiod", ref("bd_period", FEB));
        DynamicObject entry = reset.getDynamicObjectCollection("entryentity").addNew();
        entry.set("type", "bank");
        entry.set("bank_accountbank", ref("bd_accountbanks", BANK));
        entry.set("currency", ref("bd_currency", CNY));
        entry.set("initbalance", new BigDecimal("2000"));
        save(reset);

        log(OperateType.ADD, BusinessDataServiceHelper.loadSingle(62L, "cas_resetinitbalance"));
        assertBalance(JOURNAL, "2024-02-01", "2000", "2000", 0);
        assertBalance(JOURNAL, "2024-03-01", "2000", "2020", 1);
        assertTrue(balanceOf(JOURNAL, "2024-02-01").getBoolean("isreset"));

        log(OperateType.ADD, journal("cas_bankjournal", 7001L, "2024-01-15", "100", "0"));
        assertBalance(JOURNAL, "2024-01-01", "0", "100", 1);
        assertBalance(JOURNAL, "2024-02-01", "2000", "2000", 0);
    }

    /**
     * A finished statement init of 800 writes no init log while no statement-start bill exists,
     * even through a balancer created before a cash init's one. Once a January start bill is saved
     * and logged, the state model opens at 800 and closes at 980 (800 plus the 180 already booked)
     * and is marked reset. Exactly one done init log then exists.
     */
    @Test
    public void statementInitLogsOnlyWhereStatementCheckingIsStarted() {
        base(true);
        balance("cas_balancemodel_state", 920L, JAN, "0", "180", "120", "300", 2, false);
        DynamicObject recInit = obj("cas_rec_init", 61L);
        recInit.set("billno", "RI-61");
        recInit.set("org", ref("bos_org", ORG));
        recInit.set("initperiod", ref("bd_period", JAN));
        recInit.set("currentperiod", ref("bd_period", JAN));
        recInit.set("isfinishinit", true);
        DynamicObject entry = recInit.getDynamicObjectCollection("entrybank").addNew();
        entry.set("bank_accountbank", ref("bd_accountbanks", BANK));
        entry.set("bank_currency", ref("bd_currency", CNY));
        entry.set("bank_statementbalance", new BigDecimal("800"));
        save(recInit);

        log(OperateType.ADD, BusinessDataServiceHelper.loadSingle(61L, "cas_rec_init"));
        assertEquals(0, BusinessDataServiceHelper.load("cas_balancelog_init", "id", new QFilter[0]).length);
        // a cash init's balancer taken meanwhile leaves the statement init's balancer its own form
        IBalanceModelLog recInitLog = BalanceModelLogFactory.createBalancer("cas_rec_init");
        BalanceModelLogFactory.createBalancer("cas_cashmgtinit");
        recInitLog.doBalanceModelLog(new DynamicObject[] {BusinessDataServiceHelper.loadSingle(61L, "cas_rec_init")},
                OperateType.ADD);
        assertEquals(0, BusinessDataServiceHelper.load("cas_balancelog_init", "id", new QFilter[0]).length);

        DynamicObject start = obj("cas_rec_edc", 60L);
        start.set("org", ref("bos_org", ORG));
        start.set("recperiod", ref("bd_period", JAN));
        save(start);
        log(OperateType.ADD, BusinessDataServiceHelper.loadSingle(60L, "cas_rec_edc"));

        DynamicObject state = balanceOf("cas_balancemodel_state", "2024-01-01");
        assertEquals(0, new BigDecimal("800").compareTo(state.getBigDecimal("monthstart")));
        assertEquals(0, new BigDecimal("980").compareTo(state.getBigDecimal("monthbalance")));
        assertTrue(state.getBoolean("isreset"));
        DynamicObject[] initLogs = BusinessDataServiceHelper.load("cas_balancelog_init", "id,formtype,isdo", new QFilter[0]);
        assertEquals(1, initLogs.length);
        assertEquals("6", initLogs[0].getString("formtype"));
        assertTrue(initLogs[0].getBoolean("isdo"));
    }

    /**
     * Collects the expected rows in order, so assertEquals compares them with logs element by
     * element.
     */
    private static List<String> list(String... values) {
        List<String> list = new ArrayList<>();
        for (String v : values) {
            list.add(v);
        }
        return list;
    }
}
