/*
 * Tests the submit and unsubmit operations on cas_resetinitbalance bills against the cash init
 * state in BASE. run() loads BASE with the given bills, executes the operation on the given ids,
 * and returns the OperationResult. The tests check success, the validators' messages (prefixed by
 * bill id) and the bill status left in the store.
 */
package kd.fi.cas.business.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Cash init balance reset (cas_resetinitbalance): submit with CasResetInitBalanceValidator, unsubmit (retract) with
 * CasResetInitRetractValidator.
 */
public class CasResetInitValidatorsTest {

    /** Orgs 100 and 300 started cash in 2024-06 and are now in 2024-07; org 300 finished its bank reconciliation init
     *  of 2024-07. */
    private static final String BASE = "'bos_org': [{'id': 100, 'name': '总部'}, {'id': 300, 'name': '新设子公司'}],"
            + "'bd_period': [{'id': 101, 'begindate': '2024-06-01', 'enddate': '2024-06-30'},"
            + " {'id': 102, 'begindate': '2024-07-01', 'enddate': '2024-07-31'}],"
            + "'cas_cashmgtinit': [{'id': 30, 'org': {'_entity': 'bos_org', 'id': 100}, 'isfinishinit': true,"
            + " 'startperiod': {'_entity': 'bd_period', 'id': 101}, 'currentperiod': {'_entity': 'bd_period', 'id': 102}},"
            + " {'id': 32, 'org': {'_entity': 'bos_org', 'id': 300}, 'isfinishinit': true,"
            + " 'startperiod': {'_entity': 'bd_period', 'id': 101}, 'currentperiod': {'_entity': 'bd_period', 'id': 102}}],"
            + "'cas_rec_edc': [{'id': 42, 'org': {'_entity': 'bos_org', 'id': 300}, 'recperiod': {'_entity': 'bd_period', 'id': 102}}],"
            + "'cas_rec_init': [{'id': 47, 'org': {'_entity': 'bos_org', 'id': 300}, 'initperiod': {'_entity': 'bd_period', 'id': 102},"
            + " 'isfinishinit': true}],";

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Builds a reset bill as JSON text. Its bill number is "RIB-" plus the id, which the retract
     * message quotes.
     */
    private static String reset(long id, String status, long org, long period, boolean discard) {
        return "{'id': " + id + ", 'billno': 'RIB-" + id + "', 'billstatus': '" + status + "',"
                + " 'org': {'_entity': 'bos_org', 'id': " + org + "}, 'resetinitbalperiod': {'_entity': 'bd_period', 'id': "
                + period + "}, 'discard': " + discard + "}";
    }

    /**
     * Each call loads BASE again together with its own bills. The null last argument passes no
     * extra operation options.
     */
    private static OperationResult run(String op, String bills, Object... ids) {
        DataFiles.load("{" + BASE + "'cas_resetinitbalance': [" + bills + "]}");
        return OperationServiceHelper.executeOperation(op, "cas_resetinitbalance", ids, null);
    }

    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cas_resetinitbalance").getString("billstatus");
    }

    @Test
    public void aResetOfTheCurrentPeriodIsSubmitted() {
        // Period 102 is org 100's current period and not its start period, so the bill passes
        // validation and moves from "A" to "B".
        OperationResult result = run("submit", reset(1, "A", 100, 102, false), 1L);

        assertTrue(result.toString(), result.isSuccess());
        assertEquals("B", status(1));
    }

    @Test
    public void submitRefusesTheStartPeriodAnOldPeriodAndAPeriodWithFinishedReconciliationInit() {
        // Bill 1 targets period 101, which is org 100's start period and also no longer its
        // current one, so it gets two messages. Bill 2 targets period 102 of org 300, whose
        // reconciliation init 47 is finished.
        OperationResult result = run("submit", reset(1, "A", 100, 101, false) + "," + reset(2, "A", 300, 102, false), 1L, 2L);

        assertFalse(result.isSuccess());
        String errors = result.toString();
        assertTrue(errors, errors.contains("1: 当前重置期间为出纳启用期间，如需修改初始余额，请到出纳初始化菜单反初始化修改。"));
        assertTrue(errors, errors.contains("1: 资金组织当前期间已变化，请确认重置期间是否正确"));
        assertTrue(errors, errors.contains("2: 重置期间已启用银企对账并结束对账初始化，不允许重置初始余额。"));
        // A refused submit leaves both bills in "A".
        assertEquals("A", status(1));
        assertEquals("A", status(2));
    }

    @Test
    public void unsubmitRetractsButNotADiscardedReset() {
        // Both bills are submitted ("B"). Only bill 2 is discarded.
        OperationResult result = run("unsubmit", reset(1, "B", 100, 102, false) + "," + reset(2, "B", 100, 102, true), 1L, 2L);

        assertFalse(result.isSuccess());
        // Bill 1 retracts to "A", while bill 2 is refused by number and stays "B".
        assertEquals(1, result.getSuccessPkIds().size());
        assertTrue(result.toString(), result.toString().contains("2: 【RIB-2】已经作废,不能撤销."));
        assertEquals("A", status(1));
        assertEquals("B", status(2));
    }
}
