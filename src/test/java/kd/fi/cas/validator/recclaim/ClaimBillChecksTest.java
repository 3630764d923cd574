/*
 * Tests the claim bill's save, submit and unaudit checks. Each test loads one data set of BASE,
 * claim notices (cas_claimcenterbill) and claim bills built by claim, then runs operations through
 * run and compares the successful ids and the per-id messages. Bills are matched to notices by
 * claimno against the notice billno. setUp empties MemoryStore, while the cs120 parameter is reset
 * by its own test.
 */
package kd.fi.cas.validator.recclaim;

import static kd.fi.cas.opplugin.recclaim.ClaimTestSupport.idMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataFiles;
import kd.bos.host.HostSettings;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The claim bill's save, submit and unaudit checks, bound to those operations in the settings file. */
public class ClaimBillChecksTest {

    /**
     * Receiving type 501 has biztype 101 and type 502 has biztype 109. The text ends with a comma
     * so tests can append their own lists inside the braces.
     */
    private static final String BASE = "'bd_currency': [{'id': 1, 'amtprecision': 2}], 'bos_org': [{'id': 100}],"
            + "'cas_receivingbilltype': [{'id': 501, 'biztype': '101'}, {'id': 502, 'biztype': '109'}],";

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** A receipt claim bill of one row per amount, each row of the given receiving type. */
    private static String claim(long id, String claimno, String extra, long... amounts) {
        // One row per amount, with the receivable and the actual amount equal. The first row has
        // type 501 and later rows type 502, so passing two amounts gives a bill with mixed types.
        // Row ids are id * 10 + i. reamount is fixed at 1000, and tests change it or other fields
        // with String.replace on the returned text. extra sits before entryentity and must end
        // with a comma if not empty.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            rows.append(i == 0 ? "" : ",").append("{'id': ").append(id * 10 + i).append(", 'e_receivableamt': ")
                    .append(amounts[i]).append(", 'e_actamt': ").append(amounts[i])
                    .append(", 'e_receivingtype': {'_entity': 'cas_receivingbilltype', 'id': ").append(i == 0 ? 501 : 502)
                    .append("}}");
        }
        return "{'id': " + id + ", 'billno': 'CLB-" + id + "', 'claimno': '" + claimno + "', 'billstatus': 'A',"
                + " 'claimtype': '1', 'businesstype': 'rec', 'reamount': 1000, 'org': {'_entity': 'bos_org', 'id': 100},"
                + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'recpaytype': {'_entity': 'cas_receivingbilltype', 'id': 501},"
                + " 'paymenttype': 'bd_customer', 'recpayer': '301'," + extra + " 'entryentity': [" + rows + "]}";
    }

    private static OperationResult run(String op, Object... ids) {
        return OperationServiceHelper.executeOperation(op, "cas_claimbill", ids, OperateOption.create());
    }

    @Test
    public void saveChecksTheNoticeAndTheClaimableAmount() {
        // Bill 31 passes. 32 names notice CCB-9, which does not exist. 33's reamount is replaced
        // with 0. 34 claims notice CCB-2, which has isaddfee and a fee of 5, while its row also
        // carries a fee of 5.
        DataFiles.load("{" + BASE + "'cas_claimcenterbill': [{'id': 1, 'billno': 'CCB-1', 'claimstatus': '1'},"
                + "{'id': 2, 'billno': 'CCB-2', 'claimstatus': '1', 'isaddfee': true, 'fee': 5}],"
                + "'cas_claimbill': [" + claim(31, "CCB-1", "", 600) + "," + claim(32, "CCB-9", "", 100) + ","
                + claim(33, "CCB-1", "", 1200).replace("'reamount': 1000", "'reamount': 0") + ","
                + claim(34, "CCB-2", "", 100).replace("'e_actamt'", "'e_fee': 5, 'e_actamt'") + "]}");

        OperationResult result = run("save", 31L, 32L, 33L, 34L);

        assertEquals(Arrays.asList((Object) 31L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("32: 认领单已取消通知认领",
                "33: 认领金额必须大于0，且必须小于等于可认领金额0.00（收款金额+补充手续费金额+现金折扣合计）",
                "34: 通知单已补充手续费，第1行手续费金额必须为0，请删除此认领单重新认领"), idMessages(result));
    }

    @Test
    public void claimingMoreThanTheUnclaimedAmountNeedsParameterCs120() {
        // Notice CCB-2 has 300 unclaimed and the bill claims 400. Save refuses it until the cs120
        // parameter is set.
        DataFiles.load("{" + BASE + "'cas_claimcenterbill': [{'id': 2, 'billno': 'CCB-2', 'claimstatus': '2', 'unclaimamount': 300}],"
                + "'cas_claimbill': [" + claim(31, "CCB-2", "", 400) + "]}");

        assertEquals(Arrays.asList("31: 不允许超额认领，即认领单明细的“实收金额”合计，必须小于等于未认领金额"),
                idMessages(run("save", 31L)));
        // The finally block removes cs120 so the parameter does not stay set for later tests.
        HostSettings.section("parameters").put("cs120", true);
        try {
            assertTrue(run("save", 31L).isSuccess());
        } finally {
            HostSettings.section("parameters").remove("cs120");
        }
    }

    @Test
    public void submitChecksReceivingTypesPayerAndTheReceivableWriteBack() {
        // The writeback config ties cas_claimbill to ar_finarbill. AR-41 has 1000 receivable and
        // 700 settled, leaving 300 unsettled for the last check. Bill 32 has rows of 300 and 200
        // with types 501 and 502. Bill 33 has recpayer removed.
        DataFiles.load("{" + BASE + "'cas_claimcenterbill': [{'id': 1, 'billno': 'CCB-1', 'claimstatus': '1'}],"
                + "'cas_writebackconfig': [{'id': 91, 'targetentity': 'cas_claimbill', 'sourceentity': 'ar_finarbill',"
                + " 'enable': '1', 'entry': [{'id': 911, 'service': 'fi.ar.ClaimBillWriteBackService.execute'}]}],"
                + "'ar_finarbill': [{'id': 41, 'billno': 'AR-41', 'recamount': 1000, 'settleamount': 700}],"
                + "'cas_claimbill': [" + claim(31, "CCB-1", "", 600) + "," + claim(32, "CCB-1", "", 300, 200) + ","
                + claim(33, "CCB-1", "", 100).replace("'recpayer': '301',", "") + "]}");

        OperationResult result = run("submit", 31L, 32L, 33L);

        assertEquals(Arrays.asList((Object) 31L), result.getSuccessPkIds());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(31L, "cas_claimbill").getString("billstatus"));
        assertEquals(Arrays.asList("32: 分录中有多种收款类型，请开启多收款类型。", "33: 付款人不能为空"), idMessages(result));

        // This is loaded into the same store after the first submit, adding bill 34 whose row
        // points at AR-41. A claim of 400 exceeds the 300 left unsettled.
        DataFiles.load("{'cas_claimbill': [" + claim(34, "CCB-1", "", 400).replace("'e_actamt'",
                "'e_corebilltype': 'ar_finarbill', 'e_corebillid': 41, 'e_actamt'") + "]}");
        assertEquals(Arrays.asList("34: 认领金额400超过财务应收单AR-41的未结算金额300"), idMessages(run("submit", 34L)));
    }

    @Test
    public void unauditNeedsAnAuditedUnconfirmedBillAndANoticeInItsState() {
        // 31 is audited and confirmed-free, with notice status '2'. 32 is a type '2' bill whose
        // notice has status '5'. 33 is only submitted, and 34 has handlestatus '1'. 35 is type '2'
        // but its notice has status '2'. 36 names a missing notice. Only 31 and 32 pass.
        DataFiles.load("{'cas_claimcenterbill': [{'id': 1, 'billno': 'CCB-1', 'claimstatus': '2'},"
                + "{'id': 2, 'billno': 'CCB-2', 'claimstatus': '5'}],"
                + "'cas_claimbill': [{'id': 31, 'claimno': 'CCB-1', 'billstatus': 'C', 'claimtype': '1', 'handlestatus': '0'},"
                + "{'id': 32, 'claimno': 'CCB-2', 'billstatus': 'C', 'claimtype': '2', 'handlestatus': '0'},"
                + "{'id': 33, 'claimno': 'CCB-1', 'billstatus': 'B', 'claimtype': '1', 'handlestatus': '0'},"
                + "{'id': 34, 'claimno': 'CCB-1', 'billstatus': 'C', 'claimtype': '1', 'handlestatus': '1'},"
                + "{'id': 35, 'claimno': 'CCB-1', 'billstatus': 'C', 'claimtype': '2', 'handlestatus': '0'},"
                + "{'id': 36, 'claimno': 'CCB-9', 'billstatus': 'C', 'claimtype': '1'}]}");

        OperationResult result = run("unaudit", 31L, 32L, 33L, 34L, 35L, 36L);

        assertEquals(Arrays.asList((Object) 31L, 32L), result.getSuccessPkIds());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(31L, "cas_claimbill").getString("billstatus"));
        assertEquals(Arrays.asList("33: 只有已审核的单据才能执行反审核操作", "34: 已经确认过的认领单不能反审核",
                "35: 通知单不为变更中，无法反审核变更单", "36: 未找到对应通知单"), idMessages(result));
    }
}
