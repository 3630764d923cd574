/*
 * Tests for saving receiving bills through RecBillTestData.run with the "save" key: the settlement
 * and match fields save fills in, the exchange rate and quotation taken from a rate record, and
 * the refusals for amount mismatches and source-bill rules. Each test stores bills in "A", runs
 * save over their keys, and checks the success keys, the refusal lines and the stored fields.
 */
package kd.fi.cas.opplugin;

import static kd.fi.cas.opplugin.RecBillTestData.dec;
import static kd.fi.cas.opplugin.RecBillTestData.errors;
import static kd.fi.cas.opplugin.RecBillTestData.recBill;
import static kd.fi.cas.opplugin.RecBillTestData.ref;
import static kd.fi.cas.opplugin.RecBillTestData.row;
import static kd.fi.cas.opplugin.RecBillTestData.run;
import static kd.fi.cas.opplugin.RecBillTestData.store;
import static kd.fi.cas.opplugin.RecBillTestData.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.MemoryStore;

/**
 * Receiving bill save (ReceivingBillSaveOp with RecBillSaveImpl): the amounts and defaults that saving fills in, the
 * exchange rate taken from the org's rate table, and the checks that refuse a bill.
 */
public class ReceivingBillSaveOpTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        RecBillTestData.base();
    }

    @Test
    public void saveFillsSettlementAndMatchAmountsAndRefusesAHeaderThatDiffersFromItsEntries() {
        JSONObject first = recBill(7101, "A", "1000");
        // The payer account number holds spaces, and save stores it with them removed.
        first.put("payeracctbanknum", "6222 0200 01");
        JSONObject second = recBill(7102, "A", "500");
        // Bill 7102's 500 header is split into entries of 300 and 200, which match; bill 7103 has
        // a 900 header over a single 800 entry, which does not.
        second.getJSONArray("entry").set(0, row(71021, 1, "300"));
        second.getJSONArray("entry").add(row(71022, 2, "200"));
        JSONObject wrong = recBill(7103, "A", "900");
        wrong.getJSONArray("entry").set(0, row(71031, 1, "800"));
        store("cas_recbill", first, second, wrong);

        OperationResult result = run("save", "cas_recbill", null, 7101L, 7102L, 7103L);

        assertEquals(Arrays.asList(7101L, 7102L), result.getSuccessPkIds());
        assertEquals("7103: 分录中实收金额总和与单据头收款金额不相等！\n", errors(result));
        DynamicObject saved = stored("cas_recbill", 7102);
        // A saved bill starts out unsettled and unmatched: both open amounts equal the full 500
        // and matchflag is "0".
        assertEquals("unsettle", saved.getString("settlestatus"));
        assertEquals(0, dec("500").compareTo(saved.getBigDecimal("unsettleamount")));
        assertEquals(0, dec("500").compareTo(saved.getBigDecimal("unmatchamountrec")));
        assertEquals("0", saved.getString("matchflag"));
        DynamicObject entry = saved.getDynamicObjectCollection("entry").get(1);
        // Each entry's unsettled amount is its own amount, 200 for the second row, and its
        // settlement org is filled with org 100.
        assertEquals(0, dec("200").compareTo(entry.getBigDecimal("e_unsettledamt")));
        assertEquals(100L, entry.getDynamicObject("e_settleorg").getPkValue());
        assertEquals("6222020001", stored("cas_recbill", 7101).getString("payeracctbanknum"));
    }

    @Test
    public void foreignCurrencyBillTakesTheRateAndQuotationOfTheOrgsRateTable() {
        // Rate record for currency 2 against org currency 1 in rate table 21, with rate 7.10 and
        // quote type "0".
        store("bd_exrate_tree", rate(31, 2, "7.10", "0"));
        JSONObject usd = recBill(7111, "A", "100");
        usd.put("currency", ref("bd_currency", 2));
        // Rate and quotation start empty so that save has to fill them from the rate record.
        usd.put("exchangerate", dec("0"));
        usd.put("quotation", "");
        usd.put("exratedate", "2024-06-04");
        store("cas_recbill", usd);

        OperationResult result = run("save", "cas_recbill", null, 7111L);

        assertTrue(errors(result), result.isSuccess());

        DynamicObject saved = stored("cas_recbill", 7111);
        assertEquals(0, dec("7.10").compareTo(saved.getBigDecimal("exchangerate")));
        assertEquals("0", saved.getString("quotation"));
        // Quote type "0" multiplies: 100 x 7.10 = 710 in local currency.
        assertEquals(0, dec("710").compareTo(saved.getBigDecimal("localamt")));
    }

    @Test
    public void indirectQuotationDividesByTheRate() {
        // Quote type "1" with rate 0.20 divides instead: 100 / 0.20 = 500.
        store("bd_exrate_tree", rate(32, 2, "0.20", "1"));
        JSONObject usd = recBill(7112, "A", "100");
        usd.put("currency", ref("bd_currency", 2));
        usd.put("exchangerate", dec("0"));
        usd.put("quotation", "");
        store("cas_recbill", usd);

        OperationResult result = run("save", "cas_recbill", null, 7112L);

        assertTrue(errors(result), result.isSuccess());
        DynamicObject saved = stored("cas_recbill", 7112);
        assertEquals("1", saved.getString("quotation"));
        assertEquals(0, dec("500").compareTo(saved.getBigDecimal("localamt")));
    }

    @Test
    public void billOfABankDetailMustReceiveTheDetailsAmount() {
        // The bank detail received 800 while the bill claims 700, so save refuses the bill.
        JSONObject detail = new JSONObject();
        detail.put("id", 7191);
        detail.put("creditamount", dec("800"));
        store("bei_intelrec", detail);
        JSONObject bill = recBill(7121, "A", "700");
        bill.put("sourcebilltype", "bei_intelrec");
        bill.put("sourcebillid", 7191);
        bill.put("sourcebillnumber", "BD-7191");
        store("cas_recbill", bill);

        OperationResult result = run("save", "cas_recbill", null, 7121L);

        assertFalse(result.isSuccess());
        assertTrue(errors(result), errors(result).contains("实收金额必须等于交易明细的收款金额（￥ 800.00）"));
        // Nothing from the refused save is written, so the stored bill still has no settle status.
        assertNull(stored("cas_recbill", 7121).get("settlestatus"));
    }

    @Test
    public void billFromAReceivableMustUseASettlingReceivingType() {
        // A bill with an upstream receivable, saved without changing its receiving type, is
        // refused with this message.
        JSONObject bill = recBill(7131, "A", "300");
        bill.put("sourcebilltype", "ar_finarbill");
        bill.put("sourcebillid", 7681);
        store("cas_recbill", bill);

        OperationResult result = run("save", "cas_recbill", null, 7131L);

        assertEquals("7131: 上游有财务应付单、财务应收单，收款类型必须是参与应收结算\n", errors(result));
    }

    /**
     * Builds one rate record in table 21 from org currency 1 to the given currency, valid over a
     * range that covers the bills' rate dates.
     */
    private static JSONObject rate(long id, long currency, String rate, String quoteType) {
        JSONObject row = new JSONObject();
        row.put("id", id);
        row.put("exctable", ref("bd_exratetable", 21));
        row.put("orgcur", ref("bd_currency", 1));
        row.put("cur", ref("bd_currency", currency));
        row.put("excval", new java.math.BigDecimal(rate));
        row.put("quotetype", quoteType);
        row.put("effdate", "2024-01-01");
        row.put("expdate", "2024-12-31");
        return row;
    }
}
