/*
 * Tests the claim notice's claim, reject and cancel-unclaimed operations, and the save check of
 * the claim control. Each test loads its own data, runs one operation through run on the given
 * entity, and compares the successful ids and per-id messages. One notice can yield more than one
 * message, as notice 3 does in the claim test.
 */
package kd.fi.cas.validator.recclaim;

import static kd.fi.cas.opplugin.recclaim.ClaimTestSupport.idMessages;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The claim notice's claim, reject and cancel-unclaimed checks, and the claim control's save check. */
public class ClaimNoticeChecksTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    private static OperationResult run(String entity, String op, Object... ids) {
        return OperationServiceHelper.executeOperation(op, entity, ids, OperateOption.create());
    }

    /**
     * Builds a notice whose billno is "CCB-" plus its id, so claim bills refer to notice 4 as
     * 'CCB-4'.
     */
    private static String notice(long id, String businessType, String status, long unclaimed) {
        return "{'id': " + id + ", 'billno': 'CCB-" + id + "', 'org': {'_entity': 'bos_org', 'id': 100}, 'businesstype': '"
                + businessType + "', 'claimstatus': '" + status + "', 'unclaimamount': " + unclaimed + "}";
    }

    @Test
    public void claimNeedsAClaimableNoticeWithAnUnclaimedAmountAndNoSubmittedClaimOfTheUser() {
        // Notice 3 has status '4' and 0 unclaimed, so it gets two messages. Claim bill 31 is
        // submitted (B), created by user 1 and against CCB-4. The test expects that to refuse
        // notice 4.
        DataFiles.load("{'bos_org': [{'id': 100}], 'bos_user': [{'id': 1}],"
                + "'cas_claimbill': [{'id': 31, 'claimno': 'CCB-4', 'billstatus': 'B', 'claimtype': '1',"
                + " 'creator': {'_entity': 'bos_user', 'id': 1}}],"
                + "'cas_claimcenterbill': [" + notice(1, "rec", "1", 1000) + "," + notice(2, "rec", "2", 300) + ","
                + notice(3, "rec", "4", 0) + "," + notice(4, "rec", "1", 500) + "]}");

        OperationResult result = run("cas_claimcenterbill", "claim", 1L, 2L, 3L, 4L);

        assertEquals(Arrays.asList((Object) 1L, 2L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("3: 只有可认领的记录，才能进行认领操作",
                "3: 未认领金额大于0的认领通知单，才能够认领/批量认领，请重新选择",
                "4: 当前用户已有已提交的认领单，不能认领/批量认领，请重新选择"), idMessages(result));
    }

    @Test
    public void paymentAndReceiptNoticesAreNotClaimedTogether() {
        // Mixing a rec and a pay notice in one batch refuses both, even though each is claimable
        // alone.
        DataFiles.load("{'bos_org': [{'id': 100}], 'cas_claimcenterbill': [" + notice(1, "rec", "1", 100) + ","
                + notice(2, "pay", "1", 100) + "]}");

        assertEquals(Arrays.asList("1: 批量认领不同时支持付款和收款，请重新选择", "2: 批量认领不同时支持付款和收款，请重新选择"),
                idMessages(run("cas_claimcenterbill", "claim", 1L, 2L)));
    }

    @Test
    public void rejectOnlyForUnclaimedElectronicTicketNotices() {
        // Only notice 1 combines recticket, elerecticket and status '1'. Notice 2 fails on status
        // and notice 3 on type.
        DataFiles.load("{'cas_claimcenterbill': [{'id': 1, 'businesstype': 'recticket', 'datasource': 'elerecticket', 'claimstatus': '1'},"
                + "{'id': 2, 'businesstype': 'recticket', 'datasource': 'elerecticket', 'claimstatus': '2'},"
                + "{'id': 3, 'businesstype': 'rec', 'datasource': 'bei', 'claimstatus': '1'}]}");

        OperationResult result = run("cas_claimcenterbill", "reject", 1L, 2L, 3L);

        assertEquals(Arrays.asList((Object) 1L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("2: 只有未认领状态的待签收票据的通知单可以操作拒收", "3: 只有未认领状态的待签收票据的通知单可以操作拒收"),
                idMessages(result));
    }

    @Test
    public void cancelUnclaimedNeedsAnUnclaimedNoticeUnlockedAndItsReceiptStillSaved() {
        // Notice 1 is unclaimed and its receipt 51 is saved (A), so it passes. Notice 2 has
        // isunclaim false. Notice 3's sourceid is locked below. Notice 4's receipt 54 is audited
        // (C).
        DataFiles.load("{'cas_recbill': [{'id': 51, 'billstatus': 'A', 'sourcebilltype': 'cas_claimcenterbill', 'sourcebillid': 1},"
                + "{'id': 54, 'billstatus': 'C', 'sourcebilltype': 'cas_claimcenterbill', 'sourcebillid': 4}],"
                + "'cas_claimcenterbill': [{'id': 1, 'billno': 'CCB-1', 'isunclaim': true, 'sourceid': '61'},"
                + "{'id': 2, 'billno': 'CCB-2', 'isunclaim': false, 'sourceid': '62'},"
                + "{'id': 3, 'billno': 'CCB-3', 'isunclaim': '1', 'sourceid': '63'},"
                + "{'id': 4, 'billno': 'CCB-4', 'isunclaim': true, 'sourceid': '64'}]}");
        // Locking sourceid "63" makes notice 3 look as if it is in a claim flow. The unlock in
        // finally releases it even when an assertion fails, so the lock cannot leak into other
        // tests.
        TxCheckUtil.lock("63");
        try {
            OperationResult result = run("cas_claimcenterbill", "cancelunclaimtoaccount", 1L, 2L, 3L, 4L);

            assertEquals(Arrays.asList((Object) 1L), result.getSuccessPkIds());
            assertEquals(Arrays.asList("2: 只有未认领入账的的通知单,才能进行取消未认领入账。", "3: 通知单在认领流程中，请稍后重试",
                    "4: 操作失败！通知单（编号：CCB-4）生成的收款单不是暂存状态，不能取消未入账，请先对收款单进行处理。"),
                    idMessages(result));
        } finally {
            TxCheckUtil.unlock("63");
        }
    }

    @Test
    public void claimControlNeedsUniqueCoreBillTypesEachWithADimension() {
        // Control 1 has distinct core bill types, each with a dimension. Control 2 repeats
        // ar_finarbill, which gives one message per repeated row, so two in all. Control 3 has one
        // row without a dimension and one without a type.
        DataFiles.load("{'cas_claimcontrol': ["
                + "{'id': 1, 'entry': [{'id': 11, 'corebilltype': 'ar_finarbill', 'claimdimension': 'bill'},"
                + " {'id': 12, 'corebilltype': 'sm_salorder', 'claimdimension': 'entry'}]},"
                + "{'id': 2, 'entry': [{'id': 21, 'corebilltype': 'ar_finarbill', 'claimdimension': 'bill'},"
                + " {'id': 22, 'corebilltype': 'ar_finarbill', 'claimdimension': 'bill'}]},"
                + "{'id': 3, 'entry': [{'id': 31, 'corebilltype': 'sm_salorder'}, {'id': 32, 'claimdimension': 'bill'}]}]}");

        OperationResult result = run("cas_claimcontrol", "save", 1L, 2L, 3L);

        assertEquals(Arrays.asList((Object) 1L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("2: 认领控制面板中核心单据类型不唯一", "2: 认领控制面板中核心单据类型不唯一",
                "3: 认领控制面板中认领维度不能为空", "3: 核心单据类型不能为空"), idMessages(result));
    }
}
