/*
 * Tests the receiving bill's submit and unaudit checks through the RecBillTestData helpers. setUp
 * empties the store and loads the shared base data. Each test then stores bills, runs one
 * operation and compares the successful ids, the error text and the stored bill status. Bills that
 * pass move from one status to the next, and refused ones keep their status.
 */
package kd.fi.cas.validator;

import static kd.fi.cas.opplugin.RecBillTestData.dec;
import static kd.fi.cas.opplugin.RecBillTestData.errors;
import static kd.fi.cas.opplugin.RecBillTestData.recBill;
import static kd.fi.cas.opplugin.RecBillTestData.ref;
import static kd.fi.cas.opplugin.RecBillTestData.row;
import static kd.fi.cas.opplugin.RecBillTestData.run;
import static kd.fi.cas.opplugin.RecBillTestData.store;
import static kd.fi.cas.opplugin.RecBillTestData.stored;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.MemoryStore;
import kd.fi.cas.opplugin.RecBillTestData;

/**
 * The receiving bill's checks bound to its operations: submit (ReceivingBillSubmitValidator) and unaudit
 * (ReceivingIsSettleValidator).
 */
public class ReceivingBillChecksTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        RecBillTestData.base();
    }

    @Test
    public void submitPassesBankAndCashReceiptsAndRefusesOneWithoutAccount() {
        // Turns a bank receipt into a cash one by swapping settlement type 12 and cash account 651
        // in for the bank account. It is expected to pass even though accountbank is missing.
        JSONObject cash = recBill(7202, "A", "80");
        cash.put("settletype", ref("bd_settlementtype", 12));
        cash.remove("accountbank");
        cash.put("accountcash", ref("cas_accountcash", 651));
        // Removing both accountbank and payeebank yields two messages, which appear together under
        // id 7203.
        JSONObject noAccount = recBill(7203, "A", "300");
        noAccount.remove("accountbank");
        noAccount.remove("payeebank");
        store("cas_recbill", recBill(7201, "A", "1000"), cash, noAccount);

        OperationResult result = run("submit", "cas_recbill", null, 7201L, 7202L, 7203L);

        assertEquals(Arrays.asList(7201L, 7202L), result.getSuccessPkIds());
        assertEquals("7203: 收款账号不能为空！\n收款银行不能为空！\n\n", errors(result));
        // Submit moves a passing bill from A to B, and the refused bill 7203 stays at A.
        assertEquals("B", stored("cas_recbill", 7201).getString("billstatus"));
        assertEquals("A", stored("cas_recbill", 7203).getString("billstatus"));
    }

    @Test
    public void submitChecksTheEntriesAmountsAndReceivingTypes() {
        // Four bills, each breaking one rule. 7211 gains a second row with amount 0. In 7212 the
        // first row is set to 100 and a 200 row of type 502 is added, so it mixes two receiving
        // types. 7213's row has core bill type ar_finarbill. 7214 uses currency 2.
        JSONObject zeroRow = recBill(7211, "A", "100");
        zeroRow.getJSONArray("entry").add(row(72112, 2, "0"));
        JSONObject twoTypes = recBill(7212, "A", "300");
        JSONObject other = row(72122, 2, "200");
        other.put("e_receivingtype", ref("cas_receivingbilltype", 502));
        twoTypes.getJSONArray("entry").getJSONObject(0).put("e_actamt", dec("100"));
        twoTypes.getJSONArray("entry").add(other);
        JSONObject wrongCore = recBill(7213, "A", "100");
        wrongCore.getJSONArray("entry").getJSONObject(0).put("e_corebilltype", "ar_finarbill");
        JSONObject usd = recBill(7214, "A", "100");
        usd.put("currency", ref("bd_currency", 2));
        store("cas_recbill", zeroRow, twoTypes, wrongCore, usd);

        // The messages of different bills are sorted before comparing, so the test does not depend
        // on the order in which bills are checked.
        String errors = errors(run("submit", "cas_recbill", null, 7211L, 7212L, 7213L, 7214L));

        assertEquals("7211: 第2行分录中的实收金额不能等于0！\n"
                + "7212: 分录中存在多种收款类型，请打开多收款类型。\n"
                + "7213: 分录第1行收款类型不参与结算核心单据类型只能选择【总账收款单、还款单、付款单】。\n"
                + "7214: 收款账户不支持业务币别，请重新选择。\n", sorted(errors));
    }

    @Test
    public void unauditRefusesBillsThatTakePartInASettlement() {
        // Settle record 7691 refers to bill 7603 and is marked written off on both the header and
        // its first row. That is what makes unaudit refuse 7603, while 7601 goes from C back to B.
        JSONObject record = RecBillTestData.settleRecord(7691, 7603);
        record.put("iswrittenoff", true);
        record.getJSONArray("entry").getJSONObject(0).put("e_hadwrittenoff", true);
        store("ar_settlerecord", record);
        store("cas_recbill", recBill(7601, "C", "700"), recBill(7603, "C", "500"));

        OperationResult result = run("unaudit", "cas_recbill", null, 7601L, 7603L);

        assertEquals(Arrays.asList(7601L), result.getSuccessPkIds());
        assertEquals("7603: 已存在结算记录，导致操作失败，如需继续执行操作，请先反结算。\n", errors(result));
        assertEquals("B", stored("cas_recbill", 7601).getString("billstatus"));
        assertEquals("C", stored("cas_recbill", 7603).getString("billstatus"));
    }

    /**
     * Splits on newlines, sorts the lines and rejoins them with a final newline. For "b\na\n" it
     * returns "a\nb\n". Trailing empty lines are dropped by split.
     */
    private static String sorted(String lines) {
        String[] parts = lines.split("\n");
        Arrays.sort(parts);
        return String.join("\n", parts) + "\n";
    }
}
