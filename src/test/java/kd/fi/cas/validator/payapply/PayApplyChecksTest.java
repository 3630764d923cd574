/*
 * Tests the pay apply's confirm-schedule (comfirmsche), save and submit checks. setUp loads
 * PayBillTestData's base data plus account 702 and settlement types 12 and 13. Each test then
 * writes bills through apply and runs operations through run. Account 701 and settlement type 11
 * are used here but are not loaded in this file. messages gathers the result text per id.
 */
package kd.fi.cas.validator.payapply;

import static kd.fi.cas.opplugin.PayBillTestData.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.opplugin.PayBillTestData;

/** The pay apply's checks: confirm schedule (comfirmsche), pay-info channels (save, submit), voided applies. */
public class PayApplyChecksTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        PayBillTestData.base();
        // Account 702 has isopenbank false, which the save test expects to refuse an onlinebank
        // channel. Settlement type 13 limits its channels to onlinebank and counter, and type 12
        // has settlementtype '0'.
        PayBillTestData.load("{'bd_accountbanks': [{'id': 702, 'number': '6222-0002', 'acctstatus': 'normal',"
                + " 'createorg': {'_entity': 'bos_org', 'id': 130}, 'isopenbank': false, 'issetbankinterface': true,"
                + " 'currency': [{'fbasedataid': {'_entity': 'bd_currency', 'id': 1}}]}],"
                + "'bd_settlementtype': [{'id': 12, 'name': '现金', 'settlementtype': '0'},"
                + " {'id': 13, 'name': '网银汇款', 'settlementtype': '8', 'paymentchannel': 'onlinebank,counter'}]}");
    }

    /**
     * Builds one bill with a single apply row of 600 and a single pay row of payAmount. Its row
     * ids are id * 10 + 2 and id * 10 + 1, so bill 8106 gets pay row 81061 holding 500 against
     * 600. extra is pasted in before payorg, so it must be empty or end with a comma.
     */
    private static void apply(long id, String status, String extra, long account, String channel, long settleType,
            int payAmount) {
        PayBillTestData.load("{'cas_payapplybill': [{'id': " + id + ", 'billno': 'FKSQ-" + id + "', 'billstatus': '" + status
                + "', 'paidstatus': '0', " + extra + " 'payorg': {'_entity': 'bos_org', 'id': 130},"
                + " 'payeecurrency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'cas_payapplyentry': [{'id': " + (id * 10 + 2) + ", 'e_payeeamount': 600, 'e_chgstatus': '0'}],"
                + " 'cas_payinfo': [{'id': " + (id * 10 + 1) + ", 'entry_payeeamount': " + payAmount + ", 'entry_paystatus': 'A',"
                + "  'entry_settlementtype': {'_entity': 'bd_settlementtype', 'id': " + settleType + "},"
                + "  'entry_payeraccbank': {'_entity': 'bd_accountbanks', 'id': " + account + "},"
                + "  'entry_paymentchannel': '" + channel + "'}]}]}");
    }

    private static OperationResult run(String op, Object... ids) {
        return OperationServiceHelper.executeOperation(op, "cas_payapplybill", ids, OperateOption.create());
    }

    @Test
    public void confirmsScheduleOfAppliesReadyToPay() {
        // 8101 is audited (C) and 8103 is submitted (B), which is refused. 8102 is saved (A) on
        // the bei channel, so it passes but also returns a confirmation message.
        apply(8101L, "C", "", 701L, "counter", 11L, 600);
        apply(8102L, "A", "", 702L, "bei", 11L, 600);
        apply(8103L, "B", "", 701L, "counter", 11L, 600);

        OperationResult result = run("comfirmsche", 8101L, 8102L, 8103L);

        // 8102 counts as successful even though it has a message, so a confirmation prompt does
        // not block the bill.
        assertEquals(Arrays.asList((Object) 8101L, 8102L), result.getSuccessPkIds());
        assertEquals("8102: 操作确认: 支付渠道为银企互联，但转账附言未填写，是否继续？\n"
                + "8103: 只有暂存或者审核通过的付款申请单允许操作确认排款\n", messages(result));
    }

    @Test
    public void refusesScheduleOfUnfitPayRows() {
        // Each bill differs from the passing 8101 in one field: settlement type 12, channel bei,
        // pay amount 500 against 600, or invalidflag.
        apply(8104L, "C", "", 701L, "counter", 12L, 600);
        apply(8105L, "C", "", 701L, "bei", 11L, 600);
        apply(8106L, "C", "", 701L, "counter", 11L, 500);
        apply(8107L, "C", "'invalidflag': true,", 701L, "counter", 11L, 600);

        String messages = messages(run("comfirmsche", 8104L, 8105L, 8106L, 8107L));

        assertTrue(messages, messages.contains("8104: 当前单的付款明细分录第 1 行：结算方式暂不支持现金类型，不允许进行排款操作"));
        assertTrue(messages, messages.contains("8105: 当前单的付款明细分录第 1 行：支付渠道的不满足要求，不允许进行排款操作"));
        assertTrue(messages, messages.contains("8106: 付款明细总金额和申请明细总金额不一致，不支持排款"));
        assertTrue(messages, messages.contains("8107: 付款申请单已经作废，不支持进行业务处理。"));
    }

    @Test
    public void checksPayChannelsOnSaveAndVoidedAppliesOnSubmit() {
        // Save: 8201 passes. 8202 uses account 702, which has no online bank, and 8203 uses bei,
        // which type 13 does not allow. Submit: 8204 is marked invalid.
        apply(8201L, "A", "", 701L, "onlinebank", 13L, 600);
        apply(8202L, "A", "", 702L, "onlinebank", 13L, 600);
        apply(8203L, "A", "", 701L, "bei", 13L, 600);
        apply(8204L, "A", "'invalidflag': true,", 701L, "counter", 11L, 600);

        OperationResult saved = run("save", 8201L, 8202L, 8203L);
        OperationResult submitted = run("submit", 8201L, 8204L);

        assertEquals(Arrays.asList((Object) 8201L), saved.getSuccessPkIds());
        assertTrue(messages(saved), messages(saved).contains("8202: 付款账户未开通网上银行。"));
        assertTrue(messages(saved), messages(saved).contains("8203: 结算方式【网银汇款】的限定支付渠道为【网上银行,柜台】，请修改。"));
        assertEquals("8204: 已经作废，不支持进行业务处理。\n", messages(submitted));
    }
}
