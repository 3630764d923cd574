/*
 * Tests journal booking in cash management: paying bills books bank or cash journals, and vouchers
 * are booked and unbooked. It also covers bank transaction details downloaded into bank journals,
 * single-journal validation, red reversal of posted vouchers, and cashier check flags on vouchers.
 * setUp clears the store and loads the shared journal data. Each test then adds its own rows
 * through DataFiles or store(), calls the service under test, and checks the rows left in
 * MemoryStore.
 */
package kd.fi.cas.business.journal;

import static kd.fi.cas.business.journal.JournalTestData.payBill;
import static kd.fi.cas.business.journal.JournalTestData.q;
import static kd.fi.cas.business.journal.JournalTestData.store;
import static kd.fi.cas.business.journal.JournalTestData.transDetail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 日记账：付款时按单据登账，凭证登账与反登账，银行交易明细下载为银行日记账，登账校验；凭证冲销与出纳复核
 */
public class JournalBookTest {

    /** org 190 books journals by voucher (cas.190.cs105 = 1); account 721 is its own, 722 belongs to org 191 */
    private static final String VOUCHER_BASE = q("{'bos_org': [{'id': 190, 'name': '华南公司', 'fisbankroll': true},"
            + " {'id': 191, 'name': '华北公司', 'fisbankroll': true}],"
            + "'cas_cashmgtinit': [{'id': 920, 'org': {'_entity': 'bos_org', 'id': 190}, 'isfinishinit': true,"
            + " 'standardcurrency': {'_entity': 'bd_currency', 'id': 1}, 'periodtype': {'_entity': 'bd_periodtype', 'id': 31},"
            + " 'startperiod': {'_entity': 'bd_period', 'id': 3106}, 'currentperiod': {'_entity': 'bd_period', 'id': 3106}}],"
            + "'bd_accountbanks': [{'id': 2000000000721, 'acctstatus': 'normal', 'createorg': {'_entity': 'bos_org', 'id': 190},"
            + " 'bank': {'_entity': 'bd_finorginfo', 'id': 811}}, {'id': 2000000000722, 'acctstatus': 'normal',"
            + " 'createorg': {'_entity': 'bos_org', 'id': 191}, 'bank': {'_entity': 'bd_finorginfo', 'id': 811}}],"
            + "'bd_accountbanks_u': [{'id': 97211, 'dataid': 2000000000721, 'useorgid': 190},"
            + " {'id': 97221, 'dataid': 2000000000722, 'useorgid': 191}],"
            + "'bd_asstacttype': [{'id': 9001, 'flexfield': 'f0008', 'valuetype': '1',"
            + " 'valuesource': {'_entity': 'bos_entityobject', 'id': 'bd_accountbanks'}}],"
            + "'bd_accountview': [{'id': 9101, 'isbank': true, 'isjournal': true}, {'id': 9102, 'isbank': false}],"
            + "'gl_assist_bd': [{'id': 9301, 'value': '{\\'f0008\\':2000000000721}'},"
            + " {'id': 9302, 'value': '{\\'f0008\\':2000000000722}'}],"
            + "'bd_accountbookstype': [{'id': 9401, 'accounttype': '1'}],"
            + "'gl_vouchertype': [{'id': 9501, 'name': '记'}]}");

    @Before
    public void setUp() {
        MemoryStore.clear();
        JournalTestData.loadBase();
    }

    /**
     * A status "C" counter payment from bank account 711. Its bill type and payment type rows
     * exist only after payBillTypes() has run.
     */
    private static JSONObject counterBill(long id, int amount, String bizDate) {
        JSONObject bill = payBill(id, "C", amount, 711, bizDate);
        bill.putAll(JSON.parseObject(q("{'paymentchannel': 'counter',"
                + " 'billtype': {'_entity': 'bos_billtype', 'id': 326564972232466432},"
                + " 'paymenttype': {'_entity': 'cas_paymentbilltype', 'id': 601}}")));
        return bill;
    }

    /**
     * Finds the journals whose sourcebillid is the given bill or voucher id, loading only the
     * fields the assertions read.
     */
    private static DynamicObject[] journals(String entity, long sourceBillId) {
        return BusinessDataServiceHelper.load(entity, "id,creditamount,debitamount,period,sourcebilltype",
                new QFilter[] {new QFilter("sourcebillid", "=", sourceBillId)});
    }

    private static void payBillTypes() {
        DataFiles.load(q("{'bos_billtype': [{'id': 326564972232466432, 'number': 'cas_paybill_other_BT_S'}],"
                + "'cas_paymentbilltype': [{'id': 601, 'biztype': '201', 'ispartpayment': false}]}"));
    }

    @Test
    public void payBooksABankJournalAndACashJournal() {
        // The pay operation needs the bill type and payment type rows that counterBill references.
        payBillTypes();
        JSONObject cashBill = counterBill(5502, 600, "2024-06-03");
        // Swapping the payer bank account for cash account 611 and settlement type 13 makes bill
        // 5502 book a cash journal instead of a bank journal.
        cashBill.remove("payeracctbank");
        cashBill.put("payeracctcash", JSON.parseObject(q("{'_entity': 'cas_accountcash', 'id': 611}")));
        cashBill.put("settletype", JSON.parseObject(q("{'_entity': 'bd_settlementtype', 'id': 13}")));
        store("cas_paybill", counterBill(5501, 1000, "2024-06-03"), cashBill);

        OperationResult result = OperationServiceHelper.executeOperation("pay", "cas_paybill", new Object[] {5501L, 5502L},
                null);

        assertTrue(result.toString(), result.isSuccess());
        DynamicObject[] bank = journals("cas_bankjournal", 5501);
        assertEquals(1, bank.length);
        assertEquals(0, new BigDecimal(1000).compareTo(bank[0].getBigDecimal("creditamount")));
        // A 2024-06-03 bill is booked into period 3106.
        assertEquals(3106L, bank[0].getLong("period"));
        assertEquals(1, journals("cas_cashjournal", 5502).length);
    }

    @Test
    public void payInAClosedPeriodIsRefusedBeforeBooking() {
        payBillTypes();
        // A business date of 2024-05-20 falls in a closed period.
        store("cas_paybill", counterBill(5503, 300, "2024-05-20"));

        OperationResult result = OperationServiceHelper.executeOperation("pay", "cas_paybill", new Object[] {5503L}, null);

        assertFalse(result.isSuccess());
        // The validator refuses before booking, so the bill stays "C" and has no journal.
        assertEquals("业务日期所在期间已结账，不允许登账。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("C", BusinessDataServiceHelper.loadSingle(5503L, "cas_paybill").getString("billstatus"));
        assertEquals(0, journals("cas_bankjournal", 5503).length);
    }

    /**
     * A voucher of org 190 in period 3106. Its first entry is on bank account 9101, with the bank
     * account given by the assist group. Its second entry is on 9102 with debit and credit
     * swapped, so the voucher balances. Entry ids are id*10+1 and id*10+2, for example 92011 and
     * 92012.
     */
    private static String voucher(long id, String ischeck, long assist, int debit, int credit) {
        return "{'id': " + id + ", 'billno': 'V" + id + "', 'billstatus': 'C', 'org': {'_entity': 'bos_org', 'id': 190},"
                + " 'booktype': {'_entity': 'bd_accountbookstype', 'id': 9401}, 'period': {'_entity': 'bd_period', 'id': 3106},"
                + " 'vouchertype': {'_entity': 'gl_vouchertype', 'id': 9501}, 'bizdate': '2024-06-10', 'bookeddate': '2024-06-10',"
                + " 'ischeck': '" + ischeck + "', 'sourcetype': '1', 'entries': [{'id': " + (id * 10 + 1) + ","
                + " 'account': {'_entity': 'bd_accountview', 'id': 9101}, 'assgrp': {'_entity': 'gl_assist_bd', 'id': " + assist
                + "}, 'debitori': " + debit + ", 'creditori': " + credit + ", 'currency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'localrate': 1}, {'id': " + (id * 10 + 2) + ", 'account': {'_entity': 'bd_accountview', 'id': 9102},"
                + " 'debitori': " + credit + ", 'creditori': " + debit + ", 'currency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'localrate': 1}]}";
    }

    @Test
    public void voucherBookBooksCheckedVouchersAndRecordsTheRefusedOne() {
        DataFiles.load(VOUCHER_BASE);
        // Vouchers 9201 (debit 500) and 9202 (credit 200) are checked and use account 721 of org
        // 190. Voucher 9203 is checked but uses account 722 of org 191. Voucher 9204 is not
        // checked ("b").
        DataFiles.load(q("{'gl_voucher': [" + voucher(9201, "c", 9301, 500, 0) + ", " + voucher(9202, "c", 9301, 0, 200) + ", "
                + voucher(9203, "c", 9302, 80, 0) + ", " + voucher(9204, "b", 9301, 60, 0) + "]}"));

        // book() returns one record for each refused voucher, not for the ones it books.
        Set<DynamicObject> errors = new VoucherBookService().book(new Long[] {9201L, 9202L, 9203L, 9204L});

        DynamicObject[] debit = journals("cas_bankjournal", 9201);
        assertEquals(1, debit.length);
        assertEquals(0, new BigDecimal(500).compareTo(debit[0].getBigDecimal("debitamount")));
        assertEquals("gl_voucher", debit[0].getString("sourcebilltype"));
        assertEquals(0, new BigDecimal(200).compareTo(journals("cas_bankjournal", 9202)[0].getBigDecimal("creditamount")));
        // 9203 is refused for the account permission, while 9204 is skipped without an error
        // record, so errors holds only one entry.
        assertEquals(0, journals("cas_bankjournal", 9203).length);
        assertEquals(0, journals("cas_bankjournal", 9204).length);
        assertEquals(1, errors.size());
        DynamicObject error = errors.iterator().next();
        assertEquals(9203L, error.getLong("sourcebillid"));
        assertEquals("当前组织没有该账户的使用权限！", error.getString("errormsg"));
        // One cas_voucherbook row is stored, matching the one refused voucher.
        assertEquals(1, MemoryStore.rows("cas_voucherbook").size());
    }

    @Test
    public void voucherAntiBookDeletesTheJournalsOfUncheckedVouchersButNotReconciledOnes() throws Exception {
        DataFiles.load(VOUCHER_BASE);
        // Journal 9604 of voucher 9204 is not reconciled (ischeck false). Journal 9605 of voucher
        // 9205 is reconciled (ischeck true).
        DataFiles.load(q("{'gl_voucher': [" + voucher(9204, "b", 9301, 60, 0) + ", " + voucher(9205, "b", 9301, 70, 0) + "],"
                + "'cas_bankjournal': [{'id': 9604, 'billno': 'V9204', 'org': {'_entity': 'bos_org', 'id': 190},"
                + " 'accountbank': {'_entity': 'bd_accountbanks', 'id': 2000000000721}, 'currency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'period': {'_entity': 'bd_period', 'id': 3106}, 'bookdate': '2024-06-10', 'debitamount': 60, 'ischeck': false,"
                + " 'sourcebilltype': 'gl_voucher', 'sourcebillid': 9204},"
                + " {'id': 9605, 'billno': 'V9205', 'org': {'_entity': 'bos_org', 'id': 190},"
                + " 'accountbank': {'_entity': 'bd_accountbanks', 'id': 2000000000721}, 'currency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'period': {'_entity': 'bd_period', 'id': 3106}, 'bookdate': '2024-06-10', 'debitamount': 70, 'ischeck': true,"
                + " 'sourcebilltype': 'gl_voucher', 'sourcebillid': 9205}]}"));

        // delete() removes the journals of the given vouchers and returns a record for each one it
        // refuses.
        Set<DynamicObject> errors = new VoucherBookService().delete(new Long[] {9204L, 9205L});

        assertNull(BusinessDataServiceHelper.loadSingle(9604L, "cas_bankjournal"));
        // The reconciled journal of 9205 stays, and the error quotes its bill number V9205.
        assertEquals(1, journals("cas_bankjournal", 9205).length);
        assertEquals(1, errors.size());
        assertEquals("日记账V9205已对账，不能取消登账。", errors.iterator().next().getString("errormsg"));
    }

    @Test
    public void bankJournalDownloadBooksTheDetailsOfTheOpenPeriodsOnce() {
        // The argument names the flag field that marks a detail as already downloaded.
        JournalTestData.loadTransDetails("isdownbankjournal");
        BankJournalDownloadImpl download = new BankJournalDownloadImpl();
        List<Long> orgs = Collections.singletonList(110L);
        List<Long> accounts = Collections.singletonList(711L);

        List<Object> ids = download.download(orgs, accounts, DateUtils.stringToDate("2024-04-01", "yyyy-MM-dd"),
                DateUtils.stringToDate("2024-06-30", "yyyy-MM-dd"));
        // With a null start date, the second download finds nothing, because the first one flagged
        // the details it booked.
        List<Object> again = download.download(orgs, accounts, null, DateUtils.stringToDate("2024-06-30", "yyyy-MM-dd"));

        assertEquals(2, ids.size());
        assertTrue(again.isEmpty());
        // Detail 8101 becomes a 1000 debit and 8102 a 2500 credit. 8103 gets no journal.
        DynamicObject income = journals("cas_bankjournal", 8101)[0];
        assertEquals(0, new BigDecimal(1000).compareTo(income.getBigDecimal("debitamount")));
        assertEquals(BankJournalDownloadBuilder.SOURCE_BILL_TYPE, income.getString("sourcebilltype"));
        assertEquals(0, new BigDecimal(2500).compareTo(journals("cas_bankjournal", 8102)[0].getBigDecimal("creditamount")));
        assertTrue(BusinessDataServiceHelper.loadSingle(8101L, "bei_transdetail_cas").getBoolean("isdownbankjournal"));
        assertEquals(0, journals("cas_bankjournal", 8103).length);
    }

    @Test
    public void bankJournalDownloadNeedsAPeriodForEachDetail() {
        // A detail dated 2024-07-02, for which no accounting period is loaded.
        DataFiles.load(q("{'bei_transdetail_cas': [" + transDetail(8104, "2024-07-02", 0, 100, "isdownbankjournal") + "]}"));

        try {
            // The call uses an empty account list and null dates.
            new BankJournalDownloadImpl().download(Collections.singletonList(110L), Collections.<Long>emptyList(), null, null);
            fail("a July detail has no period");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("没有对应的会计期间，请先维护会计期间"));
        }
        // The exception is thrown before any bank journal is stored.
        assertEquals(0, MemoryStore.rows("cas_bankjournal").size());
    }

    /**
     * An unsaved journal of org 110 in period 3106 for pay bill 5601. The extra fields are spliced
     * in last, so they can add an account or null out the period.
     */
    private static DynamicObject journal(String entity, String fields) {
        DynamicObject journal = DataFiles.toObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(entity),
                JSON.parseObject(q("{'org': {'_entity': 'bos_org', 'id': 110}, 'currency': {'_entity': 'bd_currency', 'id': 1},"
                        + " 'period': {'_entity': 'bd_period', 'id': 3106}, 'bookdate': '2024-06-03', 'bizdate': '2024-06-03',"
                        + " 'creditamount': 10, 'sourcebilltype': 'cas_paybill', 'sourcebillid': 5601, " + fields + "}")));
        return journal;
    }

    /**
     * Returns null when validate() accepts the journal, otherwise the exception's message.
     */
    private static String refusal(DynamicObject journal) {
        try {
            new JournalBookImpl().validate(journal);
            return null;
        } catch (KDBizException e) {
            return e.getMessage();
        }
    }

    @Test
    public void bookingChecksTheAccountsAndRefusesASecondJournalOfTheSameBill() {
        // Account 722 was created by org 191. Cash account 612 has closestatus '1'.
        DataFiles.load(q("{'bos_org': [{'id': 191, 'name': '华北公司'}],"
                + "'bd_accountbanks': [{'id': 722, 'acctstatus': 'normal', 'createorg': {'_entity': 'bos_org', 'id': 191}}],"
                + "'cas_accountcash': [{'id': 612, 'closestatus': '1', 'org': {'_entity': 'bos_org', 'id': 110}}]}"));

        assertNull(refusal(journal("cas_bankjournal", "'accountbank': {'_entity': 'bd_accountbanks', 'id': 711}")));
        assertEquals("当前组织没有该账户的使用权限！",
                refusal(journal("cas_bankjournal", "'accountbank': {'_entity': 'bd_accountbanks', 'id': 722}")));
        assertEquals("账户已冻结或已销户，不能进行此操作！",
                refusal(journal("cas_cashjournal", "'accountcash': {'_entity': 'cas_accountcash', 'id': 612}")));
        assertEquals("业务日期不在已设置的会计期间内，不能登账！",
                refusal(journal("cas_bankjournal", "'accountbank': {'_entity': 'bd_accountbanks', 'id': 711}, 'period': null")));

        // The first process() stores a journal for bill 5601. The second, for the same source
        // bill, is refused, so only one row remains.
        new JournalBookImpl().process(new DynamicObject[] {journal("cas_bankjournal",
                "'accountbank': {'_entity': 'bd_accountbanks', 'id': 711}")});
        try {
            new JournalBookImpl().process(new DynamicObject[] {journal("cas_bankjournal",
                    "'accountbank': {'_entity': 'bd_accountbanks', 'id': 711}")});
            fail("a bill is booked once");
        } catch (KDBizException e) {
            assertEquals("单据已登账，不能重复登账！", e.getMessage());
        }
        assertEquals(1, MemoryStore.rows("cas_bankjournal").size());
    }

    /**
     * Voucher 9801 is posted and balances 800 on accounts 9102 and 9101. Voucher 9802 is not
     * posted. The tracker rows link pay bills 5801 and 5802 to these vouchers.
     */
    private static void postedVouchers() {
        DataFiles.load(q("{'bd_accountview': [{'id': 9101, 'isbank': true}, {'id': 9102, 'isbank': false}],"
                + "'bos_entityobject': [{'id': 'cas_paybill', 'number': 'cas_paybill'}],"
                + "'gl_voucher': [{'id': 9801, 'billno': 'V9801', 'billstatus': 'C', 'org': {'_entity': 'bos_org', 'id': 110},"
                + " 'booktype': {'_entity': 'bd_accountbookstype', 'id': 9401}, 'period': {'_entity': 'bd_period', 'id': 3106},"
                + " 'ischeck': 'b', 'ispost': true, 'isreverse': false, 'hasreverse': false, 'sourcebill': 5801,"
                + " 'sourcebilltype': {'_entity': 'bos_entityobject', 'id': 'cas_paybill'},"
                + " 'entries': [{'id': 98011, 'account': {'_entity': 'bd_accountview', 'id': 9102}, 'debitori': 800},"
                + " {'id': 98012, 'account': {'_entity': 'bd_accountview', 'id': 9101}, 'creditori': 800}]},"
                + " {'id': 9802, 'billno': 'V9802', 'billstatus': 'C', 'org': {'_entity': 'bos_org', 'id': 110},"
                + " 'ischeck': 'b', 'ispost': false, 'isreverse': false, 'hasreverse': false, 'sourcebill': 5802,"
                + " 'sourcebilltype': {'_entity': 'bos_entityobject', 'id': 'cas_paybill'},"
                + " 'entries': [{'id': 98021, 'account': {'_entity': 'bd_accountview', 'id': 9101}, 'creditori': 300}]}],"
                + "'ai_daptracker': [{'id': 9811, 'billtype': {'_entity': 'bos_entityobject', 'id': 'cas_paybill'},"
                + " 'sourcebillid': 5801, 'voucherid': 9801, 'vchtemplateid': 77},"
                + " {'id': 9812, 'billtype': {'_entity': 'bos_entityobject', 'id': 'cas_paybill'},"
                + " 'sourcebillid': 5802, 'voucherid': 9802, 'vchtemplateid': 77}]}"));
    }

    @Test
    public void reversingVouchersMakesRedVouchersOfThePostedOnlyAndTracksThem() {
        postedVouchers();

        // Only posted 9801 yields a red voucher. Its first entry negates the 800 debit to -800,
        // and 9801 is then flagged hasreverse.
        List<Long> red = VoucherBookHelper.reverseVoucher(new HashSet<>(Arrays.asList(9801L, 9802L)), null);

        assertEquals(1, red.size());
        DynamicObject redVoucher = BusinessDataServiceHelper.loadSingle(red.get(0), "gl_voucher");
        assertTrue(redVoucher.getBoolean("isreverse"));
        assertEquals(9801L, redVoucher.getLong("sourcebill"));
        assertEquals(0, new BigDecimal(-800).compareTo(
                redVoucher.getDynamicObjectCollection("entries").get(0).getBigDecimal("debitori")));
        assertTrue(BusinessDataServiceHelper.loadSingle(9801L, "gl_voucher").getBoolean("hasreverse"));
        assertFalse(BusinessDataServiceHelper.loadSingle(9802L, "gl_voucher").getBoolean("hasreverse"));
        // The red voucher gets its own tracker row.
        assertEquals(1, BusinessDataServiceHelper.load("ai_daptracker", "id",
                new QFilter[] {new QFilter("voucherid", "=", red.get(0))}).length);
    }

    @Test
    public void paidBillsGetTheirCashVouchersCheckedAndCancelledBillsUnchecked() {
        postedVouchers();
        // Bill 5802 is paid ("D") and carries isvoucher. Bill 5801 is paid but has no such flag.
        JSONObject cancelled = payBill(5802, "D", 300, 711, "2024-06-03");
        cancelled.put("isvoucher", true);
        store("cas_paybill", payBill(5801, "D", 800, 711, "2024-06-03"), cancelled);
        List<DynamicObject> bills = Arrays.asList(BusinessDataServiceHelper.loadSingle(5801L, "cas_paybill"),
                BusinessDataServiceHelper.loadSingle(5802L, "cas_paybill"));

        VoucherCheckHepler.batchDoVoucherCheck(bills);
        // 5801 has no voucher flag (isvoucher): like the single-bill check, the batch leaves its voucher alone
        assertEquals("b", BusinessDataServiceHelper.loadSingle(9801L, "gl_voucher").getString("ischeck"));
        // Voucher 9802 of bill 5802 is set to checked ("c").
        assertEquals("c", BusinessDataServiceHelper.loadSingle(9802L, "gl_voucher").getString("ischeck"));

        // Cancelling the check on 5802 returns 9802 to "b" and leaves 9801 unchanged.
        VoucherCheckHepler.doCancelCoucherCheck(bills.get(1));
        assertEquals("b", BusinessDataServiceHelper.loadSingle(9802L, "gl_voucher").getString("ischeck"));
        assertEquals("b", BusinessDataServiceHelper.loadSingle(9801L, "gl_voucher").getString("ischeck"));
    }

    @Test
    public void batchCancelOfCheckUnchecksTheCheckedVouchersOfTheBills() {
        postedVouchers();
        // The voucher is first saved as checked so that the batch cancel has a check to undo.
        JSONObject bill = payBill(5802, "C", 300, 711, "2024-06-03");
        bill.put("isvoucher", true);
        store("cas_paybill", bill);
        DynamicObject voucher = BusinessDataServiceHelper.loadSingle(9802L, "gl_voucher");
        voucher.set("ischeck", "c");
        SaveServiceHelper.save(new DynamicObject[] {voucher});

        VoucherCheckHepler.batchoCancelCoucherCheck(
                Collections.singletonList(BusinessDataServiceHelper.loadSingle(5802L, "cas_paybill")));
        assertEquals("b", BusinessDataServiceHelper.loadSingle(9802L, "gl_voucher").getString("ischeck"));
    }
}
