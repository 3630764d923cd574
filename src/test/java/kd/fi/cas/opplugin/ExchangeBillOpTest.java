/*
 * Runs exchange bill save and submit through the host on bills built from one template, with
 * optional JSON fields appended. The base data supplies a USD-to-CNY rate of 7.1 in rate table 5
 * for org 100, and an unfinished cash init for org 300. Each test loads its bills into a cleared
 * memory store and checks success, the error text, and the stored amounts or status.
 */
package kd.fi.cas.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Exchange bill save / submit (ExchangeBillSaveOp, ExchangeBillSubmitOp) as the host runs them.
 */
public class ExchangeBillOpTest {

    /**
     * BASE is a list of entries without outer braces that ends in a comma, so load can place the
     * bill list after it. Accounts 11 and 12 have finorgtype "0" and account 13 has "1", which is
     * what the mixed-account submit case relies on.
     */
    private static final String BASE = "'bd_currency': [{'id': 1, 'number': 'CNY', 'name': '人民币', 'amtprecision': 2},"
            + " {'id': 2, 'number': 'USD', 'name': '美元', 'amtprecision': 2}],"
            + "'bos_org': [{'id': 100, 'name': '总部'}, {'id': 300, 'name': '新设子公司'}],"
            + "'bd_period': [{'id': 101, 'begindate': '2024-06-01', 'enddate': '2024-06-30'}],"
            + "'bd_exratetable': [{'id': 5, 'name': '基准汇率表'}],"
            + "'bd_exrate_tree': [{'id': 51, 'exctable': {'_entity': 'bd_exratetable', 'id': 5},"
            + " 'orgcur': {'_entity': 'bd_currency', 'id': 1}, 'cur': {'_entity': 'bd_currency', 'id': 2},"
            + " 'excval': 7.1, 'quotetype': '0', 'effdate': '2024-01-01'}],"
            + "'cas_cashmgtinit': [{'id': 30, 'org': {'_entity': 'bos_org', 'id': 100},"
            + " 'exratetable': {'_entity': 'bd_exratetable', 'id': 5}, 'startperiod': {'_entity': 'bd_period', 'id': 101},"
            + " 'currentperiod': {'_entity': 'bd_period', 'id': 101}, 'isfinishinit': true},"
            + " {'id': 31, 'org': {'_entity': 'bos_org', 'id': 300}, 'isfinishinit': false}],"
            + "'bd_accountbanks': [{'id': 11, 'name': '美元户', 'finorgtype': '0'}, {'id': 12, 'name': '人民币户', 'finorgtype': '0'},"
            + " {'id': 13, 'name': '结算中心美元户', 'finorgtype': '1'}],";

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** A bill of org 100 selling 100 USD from account 11 for CNY on account 12; extra fields override. */
    private static String bill(long id, String extra) {
        // The default amounts already agree with the rate: 100 USD × 7.1 = 710 CNY bought.
        return "{'id': " + id + ", 'billno': 'EX-" + id + "', 'billstatus': 'A', 'org': {'_entity': 'bos_org', 'id': 100},"
                + " 'bizdate': '2024-06-10', 'basecurrency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'exratetable': {'_entity': 'bd_exratetable', 'id': 5},"
                + " 'sellingcurrency': {'_entity': 'bd_currency', 'id': 2}, 'sellingaccount': {'_entity': 'bd_accountbanks', 'id': 11},"
                + " 'sellamount': 100, 'buyingcurrency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'buyingaccount': {'_entity': 'bd_accountbanks', 'id': 12}, 'buyamount': 710" + extra + "}";
    }

    private static void load(String bills) {
        DataFiles.load(("{" + BASE + "'cas_exchangebill': [" + bills + "]}"));
    }

    private static OperationResult run(String op, Object... ids) {
        // The options argument is passed as null, so the operation runs with whatever the host
        // uses when no option is given.
        return OperationServiceHelper.executeOperation(op, "cas_exchangebill", ids, null);
    }

    private static DynamicObject stored(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cas_exchangebill");
    }

    @Test
    public void saveFillsRatesLocalAmountsAndMatchAmounts() {
        // A commission of 5 in CNY is added so that save also has a fee amount to carry into
        // feeunmatchamount.
        load(bill(1, ", 'commissioncurrency': {'_entity': 'bd_currency', 'id': 1}, 'commissionamount': 5"));

        OperationResult result = run("save", 1L);

        assertTrue(result.getAllErrorOrValidateInfo().toString(), result.isSuccess());
        DynamicObject bill = stored(1);
        // The selling rate 7.1 comes from rate table 5. The buying rate is 1 because the buying
        // currency equals the base currency. The local amounts are 100 × 7.1 = 710 and 710 × 1 =
        // 710, so the gain or loss is 710 − 710 = 0. The unmatched amounts start at the sell
        // amount, 100, and the commission, 5.
        assertEquals(0, new BigDecimal("7.1").compareTo(bill.getBigDecimal("sellingexchangerate")));
        assertEquals(0, BigDecimal.ONE.compareTo(bill.getBigDecimal("buyingexchangerate")));
        assertEquals(0, new BigDecimal("710").compareTo(bill.getBigDecimal("sellinglocalamount")));
        assertEquals(0, new BigDecimal("710").compareTo(bill.getBigDecimal("buyinglocalamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(bill.getBigDecimal("exchangegainorloss")));
        assertEquals(0, new BigDecimal("100").compareTo(bill.getBigDecimal("sellunmatchamount")));
        assertEquals(0, new BigDecimal("5").compareTo(bill.getBigDecimal("feeunmatchamount")));
    }

    @Test
    public void saveRefusesAnOrgWithoutFinishedCashInit() {
        // The init record of org 300 has isfinishinit false, so save refuses the bill and stores
        // no success id.
        load(bill(1, ", 'org': {'_entity': 'bos_org', 'id': 300}"));

        OperationResult result = run("save", 1L);

        assertFalse(result.isSuccess());
        assertTrue(result.getSuccessPkIds().isEmpty());
        String errors = result.getAllErrorOrValidateInfo().toString();
        assertTrue(errors, errors.contains("组织：新设子公司，还未结束出纳/资金结算初始化"));
    }

    @Test
    public void submitSetsStatusWhenAmountsBalance() {
        // The amounts balance: 720 selling local minus 710 buying local equals the gain of 10. The
        // third broken case below differs only in leaving the gain out.
        load(bill(1, ", 'sellinglocalamount': 720, 'buyinglocalamount': 710, 'exchangegainorloss': 10"));

        OperationResult result = run("submit", 1L);

        assertTrue(result.getAllErrorOrValidateInfo().toString(), result.isSuccess());
        assertEquals("B", stored(1).getString("billstatus"));
    }

    @Test
    public void submitStopsOnEachBrokenRule() {
        // Each case holds one override and the message expected for it. Every message starts with
        // the bill number "EX-1" and a full-width colon.
        String[][] cases = {
            {", 'buyingcurrency': {'_entity': 'bd_currency', 'id': 2}", "EX-1：买入和卖出币别不可以为同一币别"},
            {", 'bizdate': '2024-05-31'", "EX-1：不允许录入当前期间之前的外币兑换单！"},
            {", 'sellinglocalamount': 720, 'buyinglocalamount': 710", "EX-1：请检查输入的金额。"},
            {", 'commissionlocalamount': 5", "EX-1：请选择手续费付款账户！"},
            {", 'sellingaccount': {'_entity': 'bd_accountbanks', 'id': 13}", "EX-1：外币兑换不支持银行账户和内部账户之间的兑换！"}};
        for (String[] c : cases) {
            // The store is cleared and reloaded for each case, so each case starts from an
            // unsubmitted bill. The assertion below checks that a refused submit leaves the status
            // at A.
            MemoryStore.clear();
            load(bill(1, c[0]));

            OperationResult result = run("submit", 1L);

            assertFalse(c[1], result.isSuccess());
            assertTrue(result.getAllErrorOrValidateInfo().toString(), result.getAllErrorOrValidateInfo().toString().contains(c[1]));
            assertEquals("A", stored(1).getString("billstatus"));
        }
    }
}
