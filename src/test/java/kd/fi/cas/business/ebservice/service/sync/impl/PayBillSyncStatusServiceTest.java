/*
 * Tests syncing bank payment status back into pay bills and agent-pay bills through the bank
 * service from EBServiceFacadeFactory. It also tests turning a pay bill into PayInfo and bank pay
 * bills with PayInfoFactory. Each test clears the MemoryStore, loads the JournalTestData base,
 * stores a bill and sends a SyncStatusInfo. It then checks the returned status code and message,
 * the stored bill status, the bank check flag and the cas_bankjournal rows whose source is the
 * bill.
 */
package kd.fi.cas.business.ebservice.service.sync.impl;

import static kd.fi.cas.business.journal.JournalTestData.payBill;
import static kd.fi.cas.business.journal.JournalTestData.q;
import static kd.fi.cas.business.journal.JournalTestData.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.ebservice.PayInfoFactory;
import kd.fi.cas.business.ebservice.api.EBServiceFacadeFactory;
import kd.fi.cas.business.ebservice.bean.EBResultStatusCode;
import kd.fi.cas.business.ebservice.bean.PayInfo;
import kd.fi.cas.business.ebservice.bean.SyncStatusInfo;
import kd.fi.cas.business.ebservice.bean.SyncStatusResult;
import kd.fi.cas.business.journal.JournalTestData;

/**
 * 银企联付款状态同步（付款单、代发单）及付款信息的转换
 */
public class PayBillSyncStatusServiceTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        // Loads the shared base data, including the payer bank account 711 the bills use.
        JournalTestData.loadBase();
    }

    /**
     * Builds one detail row with the same status as the bill. A null entryId leaves payBillEntryId
     * out, and a null seqId becomes a JSON null. The text is written with single quotes and goes
     * through q before fastjson parses it.
     */
    private static SyncStatusInfo info(long payBillId, String status, Long entryId, String seqId, String msg) {
        return JSON.parseObject(q("{'payBillId': " + payBillId + ", 'bankPayStatus': '" + status + "', 'detailList': [{"
                + (entryId == null ? "" : "'payBillEntryId': " + entryId + ", ")
                + "'bankEntryPayStatus': '" + status + "', 'bankDetailSeqId': " + (seqId == null ? "null" : "'" + seqId + "'")
                + ", 'ebStatusMsg': '" + msg + "'}]}"), SyncStatusInfo.class);
    }

    /**
     * Marks the bill as committed to the bank with the given bank status; 711 is the payer
     * account, as the PayInfo test confirms.
     */
    private static JSONObject committed(long id, String status, String bankStatus, int amount, String bizDate) {
        JSONObject bill = payBill(id, status, amount, 711, bizDate);
        bill.put("iscommitbe", true);
        bill.put("bankpaystatus", bankStatus);
        return bill;
    }

    /**
     * Loads the bank journals that name the bill as their source.
     */
    private static DynamicObject[] journalsOf(long billId) {
        return BusinessDataServiceHelper.load("cas_bankjournal", "id,creditamount,sourcebillid,batchno",
                new QFilter[] {new QFilter("sourcebillid", "=", billId)});
    }

    /**
     * A "TS" sync on a committed bill in "E" moves it to "D" and copies the status. It stores the
     * detail's sequence id as bankcheckflag and books one journal crediting 1000, with that id as
     * batch number.
     */
    @Test
    public void tradeSuccessPaysTheBillAndBooksItsJournal() {
        store("cas_paybill", committed(5201, "E", "OP", 1000, "2024-06-03"));

        SyncStatusResult result = EBServiceFacadeFactory.getBankService().syncPayBillStatus("cas_paybill",
                info(5201, "TS", 52011L, "BCF-5201", "交易成功"));

        assertEquals(EBResultStatusCode.SUCCESS, result.getStatusCode());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(5201L, "cas_paybill");
        assertEquals("D", bill.getString("billstatus"));
        assertEquals("TS", bill.getString("bankpaystatus"));
        assertEquals("BCF-5201", bill.getString("bankcheckflag"));
        DynamicObject[] journals = journalsOf(5201);
        assertEquals(1, journals.length);
        assertEquals(0, new BigDecimal(1000).compareTo(journals[0].getBigDecimal("creditamount")));
        assertEquals("BCF-5201", journals[0].getString("batchno"));
    }

    @Test
    public void refundAfterSuccessCancelsTheJournalAndSendsTheCashierAMessage() {
        // The bill is already paid, with journal 7202 and bank pay bill 6202 in state "TF" on
        // record.
        JSONObject bill = committed(5202, "D", "TS", 600, "2024-06-03");
        bill.put("bankcheckflag", "BCF-5202");
        bill.put("cashier", JSON.parseObject(q("{'_entity': 'bos_user', 'id': 9001}")));
        store("cas_paybill", bill);
        DataFiles.load(q("{'cas_bankjournal': [{'id': 7202, 'billno': 'FKD-5202', 'org': {'_entity': 'bos_org', 'id': 110},"
                + " 'accountbank': {'_entity': 'bd_accountbanks', 'id': 711}, 'currency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'period': {'_entity': 'bd_period', 'id': 3106}, 'bookdate': '2024-06-03', 'creditamount': 600,"
                + " 'sourcebilltype': 'cas_paybill', 'sourcebillid': 5202}],"
                + " 'bei_bankpaybill': [{'id': 6202, 'billno': 'BEI-5202', 'bankpaystate': 'TF', 'sourcebillid': 5202}]}"));
        SyncStatusInfo refund = info(5202, "TF", 52021L, null, "户名不符，退票");
        refund.setBankBillId(6202L);

        // A "TF" sync with no sequence id and the bank bill id set reverts the bill to "E" and
        // clears bankcheckflag. It also deletes the journal and leaves one message row for the
        // cashier set on the bill.
        SyncStatusResult result = EBServiceFacadeFactory.getBankService().syncPayBillStatus("cas_paybill", refund);

        assertEquals(EBResultStatusCode.SUCCESS, result.getStatusCode());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(5202L, "cas_paybill");
        assertEquals("E", stored.getString("billstatus"));
        assertEquals("TF", stored.getString("bankpaystatus"));
        assertNull(stored.get("bankcheckflag"));
        assertEquals(0, journalsOf(5202).length);
        assertEquals(1, MemoryStore.rows("msg_message").size());
    }

    @Test
    public void agentPaySuccessOfAllEntriesPaysTheBillAndBooksOneJournalAnEntry() {
        // Entry amounts are stored Base64-encoded; 3000 + 2500 = 5500, matching the bill's
        // payamount.
        String a = Base64.getEncoder().encodeToString("3000.000000".getBytes());
        String b = Base64.getEncoder().encodeToString("2500.000000".getBytes());
        DataFiles.load(q("{'cas_agentpaybill': [{'id': 5301, 'billno': 'DFD-5301', 'billstatus': 'E', 'iscommitbe': true,"
                + " 'org': {'_entity': 'bos_org', 'id': 110}, 'currency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'basecurrency': {'_entity': 'bd_currency', 'id': 1}, 'exchangerate': 1, 'bizdate': '2024-06-10',"
                + " 'payeracctbank': {'_entity': 'bd_accountbanks', 'id': 711}, 'payamount': 5500,"
                + " 'entry': [{'id': 53011, 'payeename': '张三', 'e_encryptamount': '" + a + "', 'e_issuccess': false},"
                + " {'id': 53012, 'payeename': '李四', 'e_encryptamount': '" + b + "', 'e_issuccess': false}]}]}"));
        SyncStatusInfo info = info(5301, "TS", 53011L, "BCF-1", "成功");
        // The second info is built only to borrow its detail row, so one sync carries both
        // entries.
        info.getDetailList().add(info(5301, "TS", 53012L, "BCF-2", "成功").getDetailList().get(0));

        SyncStatusResult result = EBServiceFacadeFactory.getBankService().syncPayBillStatus("cas_agentpaybill", info);

        assertEquals(EBResultStatusCode.SUCCESS, result.getStatusCode());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(5301L, "cas_agentpaybill");
        assertEquals("D", bill.getString("billstatus"));
        // Both entries succeeded, so actcount is 2 and actpayamount is 5500. The sequence ids are
        // joined with a comma, and one journal is booked per entry.
        assertEquals(2, bill.getInt("actcount"));
        assertEquals(0, new BigDecimal(5500).compareTo(bill.getBigDecimal("actpayamount")));
        assertEquals("BCF-1,BCF-2", bill.getString("bankcheckflag_tag"));
        assertEquals(2, journalsOf(5301).length);
    }

    @Test
    public void billNotCommittedToTheBankIsRefusedAndLeftAsItWas() {
        // Stored through payBill alone, without the committed flag, so the sync is refused with
        // ERROR and a fixed message, and the bill stays "C".
        store("cas_paybill", payBill(5203, "C", 450, 711, "2024-06-03"));

        SyncStatusResult result = EBServiceFacadeFactory.getBankService().syncPayBillStatus("cas_paybill",
                info(5203, "TS", 52031L, "BCF-5203", "交易成功"));

        assertEquals(EBResultStatusCode.ERROR, result.getStatusCode());
        assertEquals("付款单是否提交银企为否，同步更新付款单状态失败。", result.getErrMsg());
        assertEquals("C", BusinessDataServiceHelper.loadSingle(5203L, "cas_paybill").getString("billstatus"));
    }

    @Test
    public void failedBranchIsReportedWithoutUndoingThePaidStatus() {
        JSONObject bill = committed(5204, "E", "OP", 300, "2024-05-20");
        // With paymentchannel "counter", the status still becomes "D". The journal booking step
        // reports an error under its message prefix, and no journal is written.
        bill.put("paymentchannel", "counter");
        store("cas_paybill", bill);

        SyncStatusResult result = EBServiceFacadeFactory.getBankService().syncPayBillStatus("cas_paybill",
                info(5204, "TS", 52041L, "BCF-5204", "交易成功"));

        assertEquals(EBResultStatusCode.ERROR, result.getStatusCode());
        assertTrue(result.getErrMsg(), result.getErrMsg().startsWith("付款单登账: "));
        assertEquals("D", BusinessDataServiceHelper.loadSingle(5204L, "cas_paybill").getString("billstatus"));
        assertEquals(0, journalsOf(5204).length);
    }

    @Test
    public void unsupportedBillTypeIsAnError() {
        // An unsupported bill type gets ERROR and a message naming the entity, even though no bill
        // with id 1 exists.
        SyncStatusResult result = EBServiceFacadeFactory.getBankService().syncPayBillStatus("cas_recbill",
                info(1, "TS", null, null, ""));

        assertEquals(EBResultStatusCode.ERROR, result.getStatusCode());
        assertEquals("暂不支持单据:cas_recbill", result.getErrMsg());
    }

    @Test
    public void payBillBecomesOnePayInfoAndOneBankPayBill() {
        // An uncommitted bill in "C" for 800 yields one PayInfo for account 711, totalling 800,
        // with the payee account from the fixture. It also yields one bank pay bill that has an
        // id, links back through sourcebillid, and starts in state "OP" and status "B".
        store("cas_paybill", payBill(5205, "C", 800, 711, "2024-06-04"));
        List<DynamicObject> bills = Arrays.asList(BusinessDataServiceHelper.loadSingle(5205L, "cas_paybill"));

        List<PayInfo> infos = PayInfoFactory.createPayInfo(bills);
        List<DynamicObject> bankBills = PayInfoFactory.transPayBillToBankPayBill(bills);

        assertEquals(1, infos.size());
        assertEquals(Long.valueOf(711), infos.get(0).getPayAcctId());
        assertEquals(0, new BigDecimal(800).compareTo(infos.get(0).getTotalPayAmt()));
        assertEquals("6217-0411", infos.get(0).getPayDetails().get(0).getRecBankAcct());
        DynamicObject bankBill = bankBills.get(0);
        assertNotNull(bankBill.getPkValue());
        assertEquals(5205L, bankBill.getLong("sourcebillid"));
        assertEquals("OP", bankBill.getString("bankpaystate"));
        assertEquals("B", bankBill.getString("billstatus"));
        assertEquals("6217-0411", bankBill.getString("payeeacct"));
    }
}
