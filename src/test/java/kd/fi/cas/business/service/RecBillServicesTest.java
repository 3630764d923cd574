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

import kd.bos.exception.KDBizException;
import kd.bos.host.MemoryStore;
import kd.bos.host.Services;
import kd.bos.kdtx.common.CommonParam;
import kd.fi.cas.opplugin.RecBillTestData;

/**
 * Services behind the receiving bill that other apps reach by name: the receipt-use sync (ReceiveBillSynUseService)
 * and the refund step of eventual consistency (RefundAndRenoteTxService).
 */
public class RecBillServicesTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        RecBillTestData.base();
    }

    @Test
    public void receivedBillsAreHeldAndReleasedForTheirUsingBill() {
        store("cas_recbill", recBill(7801, "D", "100"), recBill(7802, "D", "200"));

        call("lockReceiveBill", "[{\"receiveBillId\": 7801, \"isUsed\": true, \"usesourcebill\": \"SO-1\"},"
                + " {\"receiveBillId\": 7802, \"isUsed\": true, \"usesourcebill\": \"SO-2\"}]");

        assertTrue(stored("cas_recbill", 7801).getBoolean("isused"));
        assertEquals("SO-2", stored("cas_recbill", 7802).getString("usesourcebill"));

        call("releaseReceiveBill", "[{\"receiveBillId\": 7801, \"isUsed\": false, \"usesourcebill\": \"SO-1\"},"
                + " {\"receiveBillId\": 7802, \"isUsed\": false, \"usesourcebill\": \"SO-9\"}]");

        assertFalse(stored("cas_recbill", 7801).getBoolean("isused"));
        assertTrue(stored("cas_recbill", 7802).getBoolean("isused"));
    }

    @Test
    public void holdingRefusesBillsUsedByAnotherBillOrNotReceived() {
        JSONObject used = recBill(7811, "D", "100");
        used.put("isused", true);
        used.put("usesourcebill", "SO-1");
        store("cas_recbill", used, recBill(7812, "C", "100"));

        assertEquals("收款单:[REC-7811]已被使用", refusal("[{\"receiveBillId\": 7811, \"isUsed\": true, \"usesourcebill\": \"SO-2\"}]"));
        assertEquals("收款单:[REC-7812]状态不为已收款", refusal("[{\"receiveBillId\": 7812, \"isUsed\": true, \"usesourcebill\": \"SO-2\"}]"));
        assertEquals("SO-1", stored("cas_recbill", 7811).getString("usesourcebill"));
        assertFalse(stored("cas_recbill", 7812).getBoolean("isused"));
    }

    @Test
    public void refundStepOfAPaymentWithoutSettlementOrSourceChangesNothing() throws Exception {
        store("cas_recbill", recBill(7901, "D", "480"));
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

        assertNull(((RefundAndRenoteTxService) Services.create("fi", "cas", "RefundAndRenoteTxService"))
                .execute(param, null));
        assertEquals("I", stored("cas_paybill", 7951).getString("billstatus"));
    }

    private static void call(String method, String json) {
        Services.invoke("fi", "cas", "ReceiveBillSynUseService", method, new Object[] {json});
    }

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
