/*
 * Tests the "pay" operation on payment bills. A paid bill moves from "C" to "D", gets a pay date,
 * books a bank journal and writes the paid amount back to its pay-info row. The tests check that a
 * pay date and fee from option variables change the stored amounts. They check refusals for bills
 * committed to the bank, zero amounts and accounts the org may not use. They also check that a
 * bill locked by another holder makes the whole batch throw, yet leaves the other bills payable
 * afterwards.
 */
package kd.fi.cas.opplugin;

import static kd.fi.cas.opplugin.PayBillTestData.applyBill;
import static kd.fi.cas.opplugin.PayBillTestData.bill;
import static kd.fi.cas.opplugin.PayBillTestData.messages;
import static kd.fi.cas.opplugin.PayBillTestData.payInfo;
import static kd.fi.cas.opplugin.PayBillTestData.run;
import static kd.fi.cas.opplugin.PayBillTestData.save;
import static kd.fi.cas.opplugin.PayBillTestData.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.util.DateUtils;

public class PaymentPayOpTest {

    @Before
    public void setUp() {
        // The pay-info row starts in "B" with bill number FKD-5202, matching the `applyBill` bill
        // in the first test.
        PayBillTestData.reset("B", "FKD-5202", 0);
    }

    @Test
    public void paysAuditedBillsBooksJournalsAndPaysThePayApply() {
        // 5201 is plain, 5202 is linked to the pay apply for 600, and 5203 is committed to the
        // bank. 5203 is refused and stays in "C".
        bill(5201L, "C", 1000);
        applyBill(5202L, "C");
        DynamicObject committed = bill(5203L, "C", 300);
        committed.set("iscommitbe", true);
        save(committed);

        OperationResult result = run("pay", null, 5201L, 5202L, 5203L);

        assertEquals(Arrays.asList((Object) 5201L, 5202L), result.getSuccessPkIds());
        assertEquals("5203: 已提交银企的付款单，不能确认付款！\n", messages(result));
        DynamicObject paid = stored(5201L);
        assertEquals("D", paid.getString("billstatus"));
        // With no pay date option, the stored pay date equals the bill's `expectdate`.
        assertEquals("2024-06-05", DateUtils.formatString(paid.getDate("paydate"), "yyyy-MM-dd"));
        // One journal is booked per paid bill, so there are two. The first carries 5201's 1000 as
        // `creditamount`. The pay-info row becomes "C" with 600 paid.
        List<DynamicObject> journals = MemoryStore.rows("cas_bankjournal");
        assertEquals(2, journals.size());
        assertEquals(0, new BigDecimal("1000").compareTo(journals.get(0).getBigDecimal("creditamount")));
        assertEquals(5201L, journals.get(0).getLong("sourcebillid"));
        assertEquals("C", payInfo().getString("entry_paystatus"));
        assertEquals(0, new BigDecimal("600").compareTo(payInfo().getBigDecimal("entry_paidamount")));
        assertEquals("C", stored(5203L).getString("billstatus"));
    }

    @Test
    public void takesPayDateAndFeeFromTheConfirmDialog() {
        bill(5204L, "C", 1000);
        OperateOption option = OperateOption.create();
        // These variables stand for the confirm dialog. The pay date overrides `expectdate`, and a
        // fee of 5 is taken from account 701 in currency 1.
        option.setVariableValue("cs1046", "4,2");
        option.setVariableValue("paydate", "2024-06-10 00:00:00");
        option.setVariableValue("fee", "5");
        option.setVariableValue("singlestream", "false");
        option.setVariableValue("feeactbank", "701");
        option.setVariableValue("feecurrency", "1");

        assertTrue(run("pay", option, 5204L).isSuccess());

        DynamicObject paid = stored(5204L);
        assertEquals("2024-06-10", DateUtils.formatString(paid.getDate("paydate"), "yyyy-MM-dd"));
        // The fee is added to the paid amount, so 1000 + 5 = 1005 lands in both `totalpayamt` and
        // `unmatchamountpay`.
        assertEquals(0, new BigDecimal("1005").compareTo(paid.getBigDecimal("totalpayamt")));
        assertEquals(0, new BigDecimal("1005").compareTo(paid.getBigDecimal("unmatchamountpay")));
    }

    @Test
    public void refusesZeroAmountsAndBillsOutOfTheOrgsAccounts() {
        DynamicObject zero = bill(5205L, "C", 0);
        save(zero);
        // Account 702 has no `bd_accountbanks_u` row for org 130, so a bill paying from it is
        // refused for lack of use rights.
        PayBillTestData.load("{'bd_accountbanks': [{'id': 702, 'number': '6222-0002', 'acctstatus': 'normal',"
                + " 'bank': {'_entity': 'bd_finorginfo', 'id': 801}}]}");
        DynamicObject foreignAccount = bill(5206L, "C", 100);
        foreignAccount.set("payeracctbank", BusinessDataServiceHelper.loadSingle(702L, "bd_accountbanks"));
        save(foreignAccount);

        OperationResult result = run("pay", null, 5205L, 5206L);

        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(messages(result), messages(result).contains("5205: 付款金额必须大于零！"));
        assertTrue(messages(result), messages(result).contains("5206: 当前组织没有该账户的使用权限！"));
    }

    @Test
    public void aBatchRefusedForABillLockedByAnotherUserLeavesTheOtherBillsPayable() {
        bill(5211L, "C", 1000);
        bill(5212L, "C", 100);
        // Holds the lock key "pay5212" in the same group and name the pay operation uses, as
        // another user would. The batch then throws `KDBizException` instead of reporting a
        // per-bill error.
        List<String> held = Collections.singletonList("pay5212");
        MutexServiceHelper.batchRequest(held, "fi-cas-business", "paylockcas_paybill");
        try {
            run("pay", null, 5211L, 5212L);
            fail("FKD-5212 is locked by another user");
        } catch (KDBizException e) {
            assertEquals("单据 FKD-5212 已被锁定，请稍后再试", e.getMessage());
        } finally {
            // Releases the held key even when the assertion fails, so no later test finds the lock
            // still held.
            MutexServiceHelper.batchRelease(held, "fi-cas-business", "paylockcas_paybill");
        }

        // Paying 5211 alone succeeds, which shows the refused batch left no lock on it.
        OperationResult result = run("pay", null, 5211L);

        assertTrue(messages(result), result.isSuccess());
        assertEquals("D", stored(5211L).getString("billstatus"));
    }
}
