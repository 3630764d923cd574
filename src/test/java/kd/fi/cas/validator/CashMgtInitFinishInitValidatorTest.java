/*
 * Tests the cash-management init's finishinit operation. Each test builds one in-memory data set
 * from the shared BASE text plus one init record per org, runs the operation on the chosen ids,
 * and checks which ids pass and which messages come back. finish both loads and runs, so each test
 * calls it once with all of its inits. setUp empties MemoryStore before every test, so data from
 * one test cannot reach another.
 */
package kd.fi.cas.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Cash init finish (the finishinit operation of cas_cashmgtinit, bound to CashMgtInitFinishInitValidator).
 */
public class CashMgtInitFinishInitValidatorTest {

    /**
     * Shared reference data. Ledger book 70 belongs to org 200 and has finished init. Book 71
     * belongs to org 600 and has not. Bank accounts 11 and 12 are created by org 100, and account
     * 13 by org 400. The text has no outer braces and ends with a comma, so finish can wrap it and
     * append the cas_cashmgtinit list.
     */
    private static final String BASE = "'bd_currency': [{'id': 1, 'name': '人民币'}],"
            + "'bos_org': [{'id': 100, 'name': '总部'}, {'id': 200, 'name': '分部'}, {'id': 300, 'name': '新设子公司'},"
            + " {'id': 400, 'name': '华南公司'}, {'id': 500, 'name': '华北公司'}, {'id': 600, 'name': '西南公司'}],"
            + "'bd_periodtype': [{'id': 1}], 'bd_exratetable': [{'id': 5}],"
            + "'bd_period': [{'id': 101, 'begindate': '2024-06-01', 'enddate': '2024-06-30'},"
            + " {'id': 102, 'begindate': '2024-07-01', 'enddate': '2024-07-31'}],"
            + "'gl_accountbook': [{'id': 70, 'org': {'_entity': 'bos_org', 'id': 200}, 'isendinit': true,"
            + " 'startperiod': {'_entity': 'bd_period', 'id': 101}}, {'id': 71, 'org': {'_entity': 'bos_org', 'id': 600},"
            + " 'isendinit': false}],"
            + "'bd_accountbanks': [{'id': 11, 'name': '总部工行户', 'createorg': {'_entity': 'bos_org', 'id': 100}},"
            + " {'id': 12, 'name': '总部建行户', 'createorg': {'_entity': 'bos_org', 'id': 100}},"
            + " {'id': 13, 'name': '华南招行户', 'createorg': {'_entity': 'bos_org', 'id': 400}}],";

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** An init of the org with its settings complete (or without the rate table) and one bank row. */
    private static String init(long id, long org, boolean complete, boolean finished, long account, String journal) {
        // complete=false leaves out exratetable, which is the setting the first refusal test
        // relies on. The bank row id is id * 10, so init 3 gets row 30 and rows never collide.
        // journal is pasted in unquoted as both the journal and the statement balance, so it must
        // be a numeric literal such as "0.00".
        return "{'id': " + id + ", 'org': {'_entity': 'bos_org', 'id': " + org + "},"
                + " 'standardcurrency': {'_entity': 'bd_currency', 'id': 1}, 'periodtype': {'_entity': 'bd_periodtype', 'id': 1},"
                + " 'startperiod': {'_entity': 'bd_period', 'id': 101}, 'currentperiod': {'_entity': 'bd_period', 'id': 101},"
                + (complete ? " 'exratetable': {'_entity': 'bd_exratetable', 'id': 5}," : "")
                + " 'isfinishinit': " + finished + ", 'entrybank': [{'id': " + id * 10 + ","
                + " 'bank_accountbank': {'_entity': 'bd_accountbanks', 'id': " + account + "},"
                + " 'bank_currency': {'_entity': 'bd_currency', 'id': 1}, 'bank_journalbalance': " + journal
                + ", 'bank_statementbalance': " + journal + "}]}";
    }

    /**
     * ids are the primary keys the operation runs on, given as Long values to match the loaded
     * ids. The null option means no operate options are passed.
     */
    private static OperationResult finish(String inits, Object... ids) {
        DataFiles.load("{" + BASE + "'cas_cashmgtinit': [" + inits + "]}");
        return OperationServiceHelper.executeOperation("finishinit", "cas_cashmgtinit", ids, null);
    }

    @Test
    public void completeInitsPass() {
        // Org 100 has no ledger book in BASE, and org 200's book 70 has finished init. Both inits
        // use accounts created by org 100, so neither should trip the shared-account check even
        // with a non-zero balance.
        OperationResult result = finish(init(1, 100, true, false, 11, "1000.00") + ","
                + init(2, 200, true, false, 12, "0.00"), 1L, 2L);

        assertTrue(result.toString(), result.isSuccess());
        assertEquals(2, result.getSuccessPkIds().size());
    }

    @Test
    public void refusesIncompleteFinishedGlPendingAndNonZeroSharedAccountInits() {
        // Each init breaks a different rule. Init 3 lacks the rate table. Init 4 is already
        // finished. Init 5 uses account 13, whose creating org 400 has a finished init (init 4),
        // with a non-zero balance of 50.00. Init 6 belongs to org 600, whose ledger book 71 has
        // isendinit false.
        OperationResult result = finish(init(3, 300, false, false, 11, "0.00") + ","
                + init(4, 400, true, true, 13, "300.00") + ","
                + init(5, 500, true, false, 13, "50.00") + ","
                + init(6, 600, true, false, 11, "0.00"), 3L, 4L, 5L, 6L);

        assertFalse(result.isSuccess());
        // One failing bill does not make the others pass: with every id refused, the success list
        // is empty.
        assertTrue(result.getSuccessPkIds().isEmpty());
        String errors = result.toString();
        assertTrue(errors, errors.contains("3: 组织：【新设子公司】请先进行初始设置，之后再进行初始化操作！"));
        assertTrue(errors, errors.contains("4: 组织：【华南公司】已结束初始化！"));
        assertTrue(errors, errors.contains("5: 银行账户华南招行户人民币的创建组织已经结束初始化，日记账本年累计借方、日记账本年累计贷方、日记账初始余额都应设置为0！"));
        assertTrue(errors, errors.contains("6: 总账未结束初始化，出纳不能结束初始化。"));
    }
}
