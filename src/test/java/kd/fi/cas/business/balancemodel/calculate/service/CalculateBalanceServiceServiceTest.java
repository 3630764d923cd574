/*
 * Tests CalculateBalanceServiceService through its interface against an in-memory store cleared
 * before each test and reseeded with the balance model switched on. Each test saves month balances
 * of cas_balancemodel_journal plus change logs, init logs or bank journals, calls one service
 * method, then reads balances and the isdo flags of the logs back from the store. The bank account
 * goes with balance type "2" and the cash account with type "1", and balances come back keyed by
 * org, account and currency joined with underscores.
 */
package kd.fi.cas.business.balancemodel.calculate.service;

import static kd.fi.cas.business.balancemodel.BalanceModelData.BANK;
import static kd.fi.cas.business.balancemodel.BalanceModelData.CASH;
import static kd.fi.cas.business.balancemodel.BalanceModelData.CNY;
import static kd.fi.cas.business.balancemodel.BalanceModelData.FEB;
import static kd.fi.cas.business.balancemodel.BalanceModelData.JAN;
import static kd.fi.cas.business.balancemodel.BalanceModelData.ORG;
import static kd.fi.cas.business.balancemodel.BalanceModelData.balance;
import static kd.fi.cas.business.balancemodel.BalanceModelData.balanceOf;
import static kd.fi.cas.business.balancemodel.BalanceModelData.base;
import static kd.fi.cas.business.balancemodel.BalanceModelData.date;
import static kd.fi.cas.business.balancemodel.BalanceModelData.journal;
import static kd.fi.cas.business.balancemodel.BalanceModelData.obj;
import static kd.fi.cas.business.balancemodel.BalanceModelData.ref;
import static kd.fi.cas.business.balancemodel.BalanceModelData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalance;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;

/**
 * The balance calculation service: booking undone change logs, init logs, recalculating from the journals, and
 * reading the month balances back.
 */
public class CalculateBalanceServiceServiceTest {

    private static final String JOURNAL = "cas_balancemodel_journal";
    /**
     * Obtained from getInstance instead of being constructed.
     */
    private final ICalculateBalanceService service = CalculateBalanceServiceService.getInstance();

    @Before
    public void setUp() {
        // Clearing first keeps ids such as 900L and 8002L from colliding across tests.
        MemoryStore.clear();
        base(true);
    }

    private static void occurLog(long id, String type, String day, String amount) {
        // Type "1" books against the cash account and any other type against the bank account.
        // isdebit comes from the sign, so "-30" is stored as a non-debit amount of -30; isdo false
        // marks the log as not yet booked.
        boolean cash = "1".equals(type);
        DynamicObject log = obj("cas_balancelog_occur", id);
        log.set("org", ref("bos_org", ORG));
        log.set(cash ? "cashacct" : "bankacct", cash ? ref("cas_accountcash", CASH) : ref("bd_accountbanks", BANK));
        log.set("currency", ref("bd_currency", CNY));
        log.set("amount", new BigDecimal(amount));
        log.set("isdebit", new BigDecimal(amount).signum() > 0);
        log.set("bizdate", date(day));
        log.set("count", 1);
        log.set("operatetype", "1");
        log.set("balancetype", type);
        log.set("isdo", false);
        save(log);
    }

    private static boolean done(String entity, long id) {
        // Reloads the log from the store so the flag shows what the service saved.
        return BusinessDataServiceHelper.loadSingle(id, entity).getBoolean("isdo");
    }

    private static void assertBalance(String month, String start, String end) {
        DynamicObject balance = balanceOf(JOURNAL, month);
        // compareTo keeps the check independent of scale, so 570 matches 570.00.
        assertEquals(month + " start", 0, new BigDecimal(start).compareTo(balance.getBigDecimal("monthstart")));
        assertEquals(month + " balance", 0, new BigDecimal(end).compareTo(balance.getBigDecimal("monthbalance")));
    }

    private static RequestBalanceParameter request(String start, String end) {
        RequestBalanceParameter param = new RequestBalanceParameter();
        param.setOrgId(ORG);
        // Type "2" with the BANK account asks for bank balances in CNY over the given dates.
        param.setType("2");
        param.setAccountIds(new HashSet<>(Collections.singleton(BANK)));
        param.setCurrencyId(CNY);
        param.setStartDate(date(start));
        param.setEndDate(date(end));
        return param;
    }

    @Test
    public void calculateLogBooksTheUndoneLogsOfItsTypeOnly() throws Exception {
        // January closes at 600 and February opens at 600 with no movement; the bank log of -30 in
        // February should bring February to 570 with 30 paid, while the cash log of type "1" stays
        // undone and creates no cash balance.
        balance(JOURNAL, 900L, JAN, "500", "600", "0", "100", 1, true);
        balance(JOURNAL, 901L, FEB, "600", "600", "0", "0", 0, false);
        occurLog(8002L, "2", "2024-02-03", "-30");
        occurLog(8003L, "1", "2024-01-05", "50");

        service.calculateLog("2");

        assertBalance("2024-02-01", "600", "570");
        assertEquals(0, new BigDecimal("30").compareTo(balanceOf(JOURNAL, "2024-02-01").getBigDecimal("payamount")));
        assertTrue(done("cas_balancelog_occur", 8002L));
        assertFalse(done("cas_balancelog_occur", 8003L));
        assertNull(balanceOf("cas_balancemodel_cash", "2024-01-01"));
    }

    @Test
    public void doInitOrAntiInitSetsTheResetOpeningOfItsMonth() throws Exception {
        balance(JOURNAL, 900L, JAN, "500", "600", "0", "100", 1, true);
        // The init log sets February's opening to 1000; the stored pay of 30 then gives 1000 - 30
        // = 970 as the closing, January keeps 500 to 600, and isreset turns true.
        balance(JOURNAL, 901L, FEB, "600", "570", "30", "0", 1, false);
        DynamicObject log = obj("cas_balancelog_init", 8101L);
        log.set("org", ref("bos_org", ORG));
        log.set("bankacct", ref("bd_accountbanks", BANK));
        log.set("currency", ref("bd_currency", CNY));
        log.set("amount", new BigDecimal("1000"));
        log.set("balancetype", "2");
        log.set("period", ref("bd_period", FEB));
        log.set("formtype", "5");
        log.set("isdo", false);
        save(log);

        service.doInitOrAntiInit();

        assertBalance("2024-01-01", "500", "600");
        assertBalance("2024-02-01", "1000", "970");
        assertTrue(balanceOf(JOURNAL, "2024-02-01").getBoolean("isreset"));
        assertTrue(done("cas_balancelog_init", 8101L));
    }

    @Test
    public void reCalculateRebuildsTheMonthsFromTheJournals() throws Exception {
        // The stored January closes at 999 with 5 strokes and February is all zero; rebuilt from
        // the journals, January keeps its opening 500 and adds the 100 debit to close at 600 with
        // 1 stroke, and February opens at 600 and pays 30 to close at 570.
        balance(JOURNAL, 900L, JAN, "500", "999", "0", "499", 5, true);
        balance(JOURNAL, 901L, FEB, "0", "0", "0", "0", 0, false);
        journal("cas_bankjournal", 7001L, "2024-01-15", "100", "0");
        journal("cas_bankjournal", 7002L, "2024-02-03", "0", "30");
        occurLog(8002L, "2", "2024-02-03", "-30");
        RequestBalanceParameter param = request("2024-01-01", "2024-01-31");
        // Null account ids leave the accounts unfiltered; although the range ends in January,
        // February is rebuilt too and the pending log is marked done.
        param.setAccountIds(null);

        service.reCalculate(param);

        assertBalance("2024-01-01", "500", "600");
        assertBalance("2024-02-01", "600", "570");
        assertEquals(1, balanceOf(JOURNAL, "2024-01-01").getInt("stroke"));
        assertTrue(done("cas_balancelog_occur", 8002L));
    }

    @Test
    public void monthsWithoutABalanceCarryTheLastClosingForward() throws Exception {
        // Only January is stored, so February and March carry its closing of 600 as both opening
        // and closing.
        balance(JOURNAL, 900L, JAN, "500", "600", "0", "100", 1, true);

        Map<String, ResponseBalance> balances = service.getBalances(request("2024-01-10", "2024-03-20"), "2");
        List<ResponseBalances> rows = service.fetchBalances(request("2024-01-10", "2024-03-20"), "2");

        // The key joins org, account and currency ids: "1_20_10".
        ResponseBalance account = balances.get(ORG + "_" + BANK + "_" + CNY);
        Balance march = account.getBalance(date("2024-03-01"));
        assertEquals(0, new BigDecimal("600").compareTo(march.getMonthStart()));
        assertEquals(0, new BigDecimal("600").compareTo(march.getMonthBalance()));
        assertEquals(0, new BigDecimal("500").compareTo(account.getBalance(date("2024-01-01")).getMonthStart()));
        // fetchBalances gives three rows for a range that spans three months.
        assertEquals(3, rows.size());
    }

    @Test
    public void balancesOfOneAccountLeaveTheOtherAccountsOut() throws Exception {
        balance(JOURNAL, 900L, JAN, "500", "600", "0", "100", 1, true);
        // The second balance is moved to bank account 22 after it is saved, and account 22 is
        // stored as well, so it exists but lies outside the request.
        balance(JOURNAL, 902L, JAN, "0", "80", "0", "80", 1, true);
        DynamicObject other = BusinessDataServiceHelper.loadSingle(902L, JOURNAL);
        other.set("account", ref("bd_accountbanks", 22L));
        save(obj("bd_accountbanks", 22L), other);

        Map<String, ResponseBalance> balances = service.getBalances(request("2024-01-10", "2024-01-20"), "2");

        // Only the requested bank account's key appears; account 22 is left out.
        assertEquals(Collections.singleton(ORG + "_" + BANK + "_" + CNY), balances.keySet());
    }
}
