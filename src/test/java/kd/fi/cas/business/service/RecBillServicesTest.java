/*
 * Invokes receipt-bill services by name through Services and then checks the stored bills. setUp
 * empties the store and loads RecBillTestData's base rows, and that class's helpers build, store
 * and reload receipt bills. The hold and release tests pass a JSON array of bill id, use flag and
 * using bill as the method's single argument. The refund tests pass a CommonParam carrying the pay
 * bill id and the receipt bill id.
 */
package kd.fi.cas.business.service;

import static kd.fi.cas.opplugin.RecBillTestData.dec;
import static kd.fi.cas.opplugin.RecBillTestData.recBill;
import static kd.fi.cas.opplugin.RecBillTestData.store;
import static kd.fi.cas.opplugin.RecBillTestData.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.MemoryStore;
import kd.bos.host.Services;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.opplugin.PayBillTestData;
import kd.fi.cas.opplugin.RecBillTestData;

/**
 * Services behind the receiving bill that other apps reach by name: the receipt-use sync (ReceiveBillSynUseService)
 * and the refund step of eventual consistency (RefundAndRenoteTxService), through the payables and receivables
 * settle and disposer stand-ins.
 */
public class RecBillServicesTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        // The base rows must be loaded after the clear, which would otherwise wipe them.
        RecBillTestData.base();
    }

    @Test
    public void receivedBillsAreHeldAndReleasedForTheirUsingBill() {
        // Two received (status D) bills of 100 and 200.
        store("cas_recbill", recBill(7801, "D", "100"), recBill(7802, "D", "200"));

        // Both bills are held, each for its own using bill.
        call("lockReceiveBill", "[{\"receiveBillId\": 7801, \"isUsed\": true, \"usesourcebill\": \"SO-1\"},"
                + " {\"receiveBillId\": 7802, \"isUsed\": true, \"usesourcebill\": \"SO-2\"}]");

        assertTrue(stored("cas_recbill", 7801).getBoolean("isused"));
        assertEquals("SO-2", stored("cas_recbill", 7802).getString("usesourcebill"));

        // A release only takes effect when the using bill matches. 7801 names SO-1 and is freed,
        // but 7802 names SO-9 instead of SO-2 and stays held.
        call("releaseReceiveBill", "[{\"receiveBillId\": 7801, \"isUsed\": false, \"usesourcebill\": \"SO-1\"},"
                + " {\"receiveBillId\": 7802, \"isUsed\": false, \"usesourcebill\": \"SO-9\"}]");

        assertFalse(stored("cas_recbill", 7801).getBoolean("isused"));
        assertTrue(stored("cas_recbill", 7802).getBoolean("isused"));
    }

    @Test
    public void holdingRefusesBillsUsedByAnotherBillOrNotReceived() {
        // 7811 is already held by SO-1, and 7812 is in status C, so it is not received.
        JSONObject used = recBill(7811, "D", "100");
        used.put("isused", true);
        used.put("usesourcebill", "SO-1");
        store("cas_recbill", used, recBill(7812, "C", "100"));

        // Each refusal is a KDBizException that names the bill number. Afterwards the held bill
        // still has SO-1 and the unreceived bill is still free.
        assertEquals("收款单:[REC-7811]已被使用", refusal("[{\"receiveBillId\": 7811, \"isUsed\": true, \"usesourcebill\": \"SO-2\"}]"));
        assertEquals("收款单:[REC-7812]状态不为已收款", refusal("[{\"receiveBillId\": 7812, \"isUsed\": true, \"usesourcebill\": \"SO-2\"}]"));
        assertEquals("SO-1", stored("cas_recbill", 7811).getString("usesourcebill"));
        assertFalse(stored("cas_recbill", 7812).getBoolean("isused"));
    }

    @Test
    public void refundStepOfAPaymentWithoutSettlementOrSourceChangesNothing() throws Exception {
        store("cas_recbill", recBill(7901, "D", "480"));
        // An issued (I) pay bill of 500 with an empty source type and no entries.
        JSONObject payBill = new JSONObject();
        payBill.put("id", 7951);
        payBill.put("billno", "PAY-7951");
        payBill.put("billstatus", "I");
        payBill.put("actpayamt", dec("500"));
        payBill.put("sourcebilltype", "");
        payBill.put("entry", new JSONArray());
        store("cas_paybill", payBill);
        CommonParam param = new CommonParam();
        param.put("paybillid", 7951L);
        param.put("recbillid", 7901L);

        // execute returns null, and the pay bill's status stays I.
        assertNull(((RefundAndRenoteTxService) Services.create("fi", "cas", "RefundAndRenoteTxService"))
                .execute(param, null));
        assertEquals("I", stored("cas_paybill", 7951).getString("billstatus"));
    }

    @Test
    public void refundStepOfASettledPaymentFromAPayableSettlesItAgainAndReleasesTheRefundedLock() throws Exception {
        store("cas_recbill", recBill(7902, "D", "400"));
        // Part-payment pay bill 7952 of 1000 is fully settled against payable 7971 by record 7981.
        // Its single entry carries a refund of 400 and points at the payable's plan row 79711.
        PayBillTestData.load("{'cas_paymentbilltype': [{'id': 552, 'ispartpayment': true}],"
                + " 'ap_finapbill': [{'id': 7971, 'settleamount': 1000.00, 'unsettleamount': 0.00,"
                + "  'planentity': [{'id': 79711, 'planlockedamt': 1000.00, 'unplanlockamt': 0.00}]}],"
                + " 'ap_settlerecord': [{'id': 7981, 'mainbillentity': 'ap_finapbill', 'mainbillid': 7971,"
                + "  'settleamt': 1000.00, 'entry': [{'billentity': 'cas_paybill', 'billid': 7952,"
                + "  'settleamt': 1000.00}]}],"
                + " 'cas_paybill': [{'id': 7952, 'billstatus': 'I', 'actpayamt': 1000.00, 'settleamount': 1000.00,"
                + "  'paymenttype': {'_entity': 'cas_paymentbilltype', 'id': 552}, 'sourcebilltype': 'ap_finapbill',"
                + "  'entry': [{'id': 79521, 'e_actamt': 1000.00, 'e_refundamt': 400.00, 'e_sourcebillid': 7971,"
                + "   'e_sourcebillentryid': 79711, 'e_corebilltype': 'ap_finapbill', 'e_corebillid': 7971}]}]}");
        CommonParam param = new CommonParam();
        param.put("paybillid", 7952L);
        param.put("recbillid", 7902L);

        ((RefundAndRenoteTxService) Services.create("fi", "cas", "RefundAndRenoteTxService")).execute(param, null);

        // The old settle record is deleted. A receivable-side record then settles receipt bill
        // 7902 against the pay bill for the refunded 400.
        assertNull(stored("ap_settlerecord", 7981));
        assertTrue(QueryServiceHelper.exists("ar_settlerecord", new QFilter[] {new QFilter("mainbillid", "=", 7902L),
                new QFilter("entry.billid", "=", 7952L), new QFilter("settleamt", "=", dec("400"))}));
        DynamicObject payable = stored("ap_finapbill", 7971);
        // The payable's settled amount drops from 1000 to 600 (1000 - 400), and its plan row's
        // unlocked amount rises from 0 to 400.
        assertEquals(dec("600"), payable.getBigDecimal("settleamount"));
        assertEquals(dec("400"),
                payable.getDynamicObjectCollection("planentity").get(0).getBigDecimal("unplanlockamt"));
        // The pay bill ends settled, and the receipt bill's settled amount is 400.
        assertEquals("settled", stored("cas_paybill", 7952).getString("settlestatus"));
        assertEquals(dec("400"), stored("cas_recbill", 7902).getBigDecimal("settleamount"));
    }

    private static void call(String method, String json) {
        Services.invoke("fi", "cas", "ReceiveBillSynUseService", method, new Object[] {json});
    }

    /**
     * Returns the message of a refused hold request. If no KDBizException is thrown, fail throws,
     * so the trailing null is never returned.
     */
    private static String refusal(String json) {
        try {
            call("lockReceiveBill", json);
        } catch (KDBizException e) {
            return e.getMessage();
        }
        fail("not refused: " + json);
        return null;
    }
}
