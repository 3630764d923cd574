/*
 * Tests that FundTransPushService saves and pays pushed payment bills and saves transfer applies,
 * checking the results in an in-memory store. Each test starts from a cleared store with base
 * journal data plus the bill type and payment type rows that the pushed bills reference. The first
 * two tests pass unsaved bills to push(): when every bill can be paid, all of them are paid and
 * each gets a bank journal; when one cannot be paid, the push throws the pay error. The last test
 * builds transfer entries by hand and checks the fields filled in on the saved apply.
 */
package kd.fi.cas.business.fundtrans;

import static kd.fi.cas.business.journal.JournalTestData.payBill;
import static kd.fi.cas.business.journal.JournalTestData.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.journal.JournalTestData;

/**
 * 资金调拨下推：付款单保存并付款（失败时删除已保存的单据），调拨申请单保存
 */
public class FundTransPushServiceTest {

    @Before
    public void setUp() {
        // Clearing first stops rows from earlier tests from changing counts such as the two bank
        // journals asserted below.
        MemoryStore.clear();
        JournalTestData.loadBase();
        // These two rows must exist because pushed() refers to bill type 326564972232466432 and
        // payment type 601 by entity reference.
        DataFiles.load(q("{'bos_billtype': [{'id': 326564972232466432, 'number': 'cas_paybill_other_BT_S'}],"
                + "'cas_paymentbilltype': [{'id': 601, 'biztype': '201', 'ispartpayment': false}]}"));
    }

    /** An audited payment bill as the fund allocation hands it over: not stored yet. */
    private static DynamicObject pushed(long id, int amount, String bizDate) {
        // Starts from a bill in status "C" with payer account 711 and the given business date,
        // then marks it as a counter payment sourced from fca_transdownbill.
        JSONObject bill = payBill(id, "C", amount, 711, bizDate);
        bill.putAll(JSON.parseObject(q("{'paymentchannel': 'counter', 'sourcebilltype': 'fca_transdownbill',"
                + " 'billtype': {'_entity': 'bos_billtype', 'id': 326564972232466432},"
                + " 'paymenttype': {'_entity': 'cas_paymentbilltype', 'id': 601}}")));
        // Only converts the JSON to a cas_paybill object and stores nothing, so push() has to save
        // the bill itself.
        return DataFiles.toObject(EntityMetadataCache.getDataEntityType("cas_paybill"), bill);
    }

    @Test
    public void pushSavesAndPaysThePaymentBills() {
        // Both business dates are in June 2024, so both bills can be paid. The second test pairs a
        // June bill with a May one to get a failure.
        List<Long> ids = new FundTransPushService().push(new DynamicObject[] {pushed(5601, 1000, "2024-06-03"),
                pushed(5603, 800, "2024-06-05")});

        // The returned ids follow the order of the input array.
        assertEquals(Arrays.asList(5601L, 5603L), ids);
        // "D" is the status after payment; both bills were built with "C".
        assertEquals("D", BusinessDataServiceHelper.loadSingle(5601L, "cas_paybill").getString("billstatus"));
        assertEquals("D", BusinessDataServiceHelper.loadSingle(5603L, "cas_paybill").getString("billstatus"));
        // Each paid bill books one bank journal, so the total is 2.
        assertEquals(2, MemoryStore.rows("cas_bankjournal").size());
    }

    @Test
    public void pushThatCannotPayEveryBillIsRefusedWithThePayMessage() {
        try {
            // Bill 5601 on its own could be paid. Bill 5602, dated 2024-05-20, falls in a closed
            // period, so the whole push fails.
            new FundTransPushService().push(new DynamicObject[] {pushed(5601, 1000, "2024-06-03"),
                    pushed(5602, 600, "2024-05-20")});
            fail("a bill of a closed period cannot be paid");
        } catch (KDBizException e) {
            // The message is the push's own prefix followed by the pay validation text, the same
            // text JournalBookTest expects from a direct pay.
            assertEquals("下推付款单失败。业务日期所在期间已结账，不允许登账。", e.getMessage());
        }
        // Bill 5602 can still be loaded in status "C" and has no bank journal, so it was not paid.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(5602L, "cas_paybill").getString("billstatus"));
        assertEquals(0, BusinessDataServiceHelper.load("cas_bankjournal", "id",
                new QFilter[] {new QFilter("sourcebillid", "=", 5602L)}).length);
    }

    @Test
    public void transferApplyIsSavedWithTheAccountsOfTheEntry() {
        // Settlement type 15 is the default one. Payer account 713 has a bank interface set.
        DataFiles.load(q("{'bd_settlementtype': [{'id': 15, 'number': 'JSFS09', 'settlementtype': '8', 'isdefault': true}],"
                + "'bd_accountbanks': [{'id': 713, 'name': '资金中心一般户', 'bankaccountnumber': '6222-0713', 'acctstatus': 'normal',"
                + " 'issetbankinterface': true, 'bank': {'_entity': 'bd_finorginfo', 'id': 811}}]}"));
        // The entry is built only in memory. It has no payment channel, payee account number,
        // settlement type or balance.
        DynamicObjectCollection entries = new DynamicObjectCollection();
        DynamicObject entry = entries.addNew();
        entry.set("e_applyorg", BusinessDataServiceHelper.loadSingle(110L, "bos_org"));
        entry.set("e_payorg", BusinessDataServiceHelper.loadSingle(110L, "bos_org"));
        entry.set("e_paycurrency", BusinessDataServiceHelper.loadSingle(1L, "bd_currency"));
        entry.set("e_transferamt", 5000);
        entry.set("e_usage", "下拨");
        entry.set("e_payeraccbank", BusinessDataServiceHelper.loadSingle(713L, "bd_accountbanks"));
        entry.set("e_payeeaccbank", BusinessDataServiceHelper.loadSingle(711L, "bd_accountbanks"));

        // The second argument is the operation key passed to the service.
        List<Map<String, Object>> result = new FundTransPushService().pushTransferApply(entries, "save");

        assertEquals(1, result.size());
        List<DynamicObject> applies = MemoryStore.rows("cas_transferapply");
        assertEquals(1, applies.size());
        // The result map carries the bill number generated for the stored apply.
        assertEquals(applies.get(0).getString("billno"), result.get(0).get("billno"));
        DynamicObject row = applies.get(0).getDynamicObjectCollection("cas_transferapply_entry").get(0);
        // The saved row has the fields the entry lacked: channel "bei", the number of payee
        // account 711, and the default settlement type 15.
        assertEquals("bei", row.getString("e_paymentchannel"));
        assertEquals("6222-0711", row.getString("e_payeeaccbanknum"));
        assertEquals(15L, row.getLong("e_settlementtype"));
        // Only checks that some balance was filled in, not its value.
        assertTrue(row.get("e_balance") != null);
    }
}
