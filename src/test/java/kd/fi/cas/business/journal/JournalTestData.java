/*
 * Builds the base data of the cash-management journal tests and the bills and transaction details
 * that point at it, then loads them into the test store through DataFiles. The base holds the
 * currency, org, periods, cashier init, settlement types, bank and cash accounts. The other
 * helpers reuse the base ids (org 110, currency 1, account 711, settlement type 12). payBill
 * returns a fastjson object that the caller can change and then pass to store. Transaction details
 * are written straight into the store by loadTransDetails. Most JSON here is written with single
 * quotes and turned into double-quoted JSON by q.
 */
package kd.fi.cas.business.journal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.DataFiles;

/**
 * Base data of the bank-interface, journal and statement tests: org 110 books journals by bill (cas.110.cs105 = 0
 * in the settings file), its cashier periods are May (start) and June 2024 (current); bank account 711 is
 * normal, 712 frozen; cash account 611.
 */
public final class JournalTestData {

    /**
     * One JSON object keyed by entity name, each holding an array of rows. A reference to another
     * row is an object with '_entity' and 'id', for example openorg {'_entity': 'bos_org', 'id':
     * 110}. The cashier init row 910 points at period 3105 as start and 3106 as current. Both bank
     * accounts carry currency 1 in their currency entry and are given to use org 110 through the
     * bd_accountbanks_u rows 7111 and 7121.
     */
    public static final String BASE = q("{'bd_currency': [{'id': 1, 'number': 'CNY', 'name': '人民币', 'amtprecision': 2}],"
            + "'bos_org': [{'id': 110, 'number': 'ORG-110', 'name': '资金中心'}],"
            + "'bos_user': [{'id': 9001, 'name': '出纳甲'}],"
            + "'bd_periodtype': [{'id': 31, 'name': '自然月'}],"
            + "'bd_period': [{'id': 3105, 'periodtype': {'_entity': 'bd_periodtype', 'id': 31}, 'begindate': '2024-05-01',"
            + " 'enddate': '2024-05-31', 'isadjustperiod': false},"
            + " {'id': 3106, 'periodtype': {'_entity': 'bd_periodtype', 'id': 31}, 'begindate': '2024-06-01',"
            + " 'enddate': '2024-06-30', 'isadjustperiod': false}],"
            + "'cas_cashmgtinit': [{'id': 910, 'org': {'_entity': 'bos_org', 'id': 110}, 'isfinishinit': true,"
            + " 'standardcurrency': {'_entity': 'bd_currency', 'id': 1}, 'periodtype': {'_entity': 'bd_periodtype', 'id': 31},"
            + " 'startperiod': {'_entity': 'bd_period', 'id': 3105}, 'currentperiod': {'_entity': 'bd_period', 'id': 3106}}],"
            + "'bd_supplier': [{'id': 411, 'name': '供应商乙'}],"
            + "'bd_settlementtype': [{'id': 12, 'number': 'JSFS04', 'settlementtype': '8'},"
            + " {'id': 13, 'number': 'JSFS01', 'settlementtype': '0'}],"
            + "'bd_finorginfo': [{'id': 811, 'name': '工商银行深圳分行'}],"
            + "'bd_accountbanks': [{'id': 711, 'bankaccountnumber': '6222-0711', 'acctstatus': 'normal',"
            + " 'openorg': {'_entity': 'bos_org', 'id': 110}, 'bank': {'_entity': 'bd_finorginfo', 'id': 811},"
            + " 'currency': [{'fbasedataid': {'_entity': 'bd_currency', 'id': 1}}]},"
            + " {'id': 712, 'bankaccountnumber': '6222-0712', 'acctstatus': 'freeze',"
            + " 'openorg': {'_entity': 'bos_org', 'id': 110}, 'bank': {'_entity': 'bd_finorginfo', 'id': 811},"
            + " 'currency': [{'fbasedataid': {'_entity': 'bd_currency', 'id': 1}}]}],"
            + "'bd_accountbanks_u': [{'id': 7111, 'dataid': 711, 'useorgid': 110}, {'id': 7121, 'dataid': 712, 'useorgid': 110}],"
            + "'cas_accountcash': [{'id': 611, 'number': 'XJ-611', 'closestatus': '0', 'org': {'_entity': 'bos_org', 'id': 110}}]}");

    private JournalTestData() {
    }

    public static void loadBase() {
        // Loads every base entity in one call. The bills and details built below refer to ids
        // defined here.
        DataFiles.load(BASE);
    }

    /** Single quotes to double quotes, so the JSON reads short in Java. */
    public static String q(String json) {
        // Every single quote is replaced, including any inside a value, so the texts passed here
        // must not contain an apostrophe of their own.
        return json.replace('\'', '"');
    }

    /** A payment bill of org 110 to supplier 411, paid from bank account acct, one entry line. */
    public static JSONObject payBill(long id, String status, int amount, long acct, String bizDate) {
        // The fixed part of the bill is parsed first and the per-bill fields are put in
        // afterwards. All three currencies are 1 and both rates are 1, so the local and dp amounts
        // equal the paid amount.
        JSONObject bill = JSON.parseObject(q("{'org': {'_entity': 'bos_org', 'id': 110},"
                + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'dpcurrency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'basecurrency': {'_entity': 'bd_currency', 'id': 1}, 'exchangerate': 1, 'dpexchangerate': 1,"
                + " 'paymentchannel': 'bei', 'payeetype': 'bd_supplier', 'payee': 411, 'payeename': '供应商乙',"
                + " 'recaccbankname': '供应商乙', 'payeebanknum': '6217-0411', 'payeebankname': '建设银行', 'usage': '货款',"
                + " 'payerbank': {'_entity': 'bd_finorginfo', 'id': 811},"
                + " 'settletype': {'_entity': 'bd_settlementtype', 'id': 12}}"));
        bill.put("id", id);
        bill.put("billno", "FKD-" + id);
        bill.put("billstatus", status);
        bill.put("bizdate", bizDate);
        // The expected date is set to the business date.
        bill.put("expectdate", bizDate);
        // The payer account is built as a reference object of the same shape as in the JSON, so
        // any account id can be passed, for example 712 for the frozen account.
        JSONObject acctRef = new JSONObject();
        acctRef.put("_entity", "bd_accountbanks");
        acctRef.put("id", acct);
        bill.put("payeracctbank", acctRef);
        // The same amount goes into all four header amount fields, so amount 500 gives actpayamt,
        // localamt, dpamt and totalpayamt of 500 each.
        for (String key : new String[] {"actpayamt", "localamt", "dpamt", "totalpayamt"}) {
            bill.put(key, amount);
        }
        JSONObject row = new JSONObject();
        // The entry row id is derived from the bill id, for example bill 7001 gets row 70011. This
        // keeps the row ids of bills with different ids apart.
        row.put("id", id * 10 + 1);
        row.put("seq", 1);
        row.put("e_payableamt", amount);
        row.put("e_actamt", amount);
        row.put("e_localamt", amount);
        JSONArray entry = new JSONArray();
        entry.add(row);
        bill.put("entry", entry);
        return bill;
    }

    /** A bank transaction detail of org 110's account 711, not yet taken down (downFlag false). */
    public static String transDetail(long id, String date, int debit, int credit, String downFlag) {
        // Returns single-quoted text that has not passed through q, so the caller must convert it,
        // as loadTransDetails does. downFlag is used as a field name, and that field is set to
        // false.
        return "{'id': " + id + ", 'billno': 'TD-" + id + "', 'company': {'_entity': 'bos_org', 'id': 110},"
                + " 'accountbank': {'_entity': 'bd_accountbanks', 'id': 711}, 'currency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'bizdate': '" + date + "', 'debitamount': " + debit + ", 'creditamount': " + credit + ","
                + " 'oppunit': '客户甲', 'bankcheckflag': 'BCF-" + id + "', '" + downFlag + "': false}";
    }

    /** Stores details 8101 (06-03, credit 1000), 8102 (06-05, debit 2500) and 8103 (04-28, before the cashier start). */
    public static void loadTransDetails(String downFlag) {
        // The three details are joined into one bei_transdetail_cas array, and q is applied once
        // to the whole text.
        DataFiles.load(q("{'bei_transdetail_cas': [" + transDetail(8101, "2024-06-03", 0, 1000, downFlag) + ", "
                + transDetail(8102, "2024-06-05", 2500, 0, downFlag) + ", "
                + transDetail(8103, "2024-04-28", 300, 0, downFlag) + "]}"));
    }

    /** Stores the given objects of one entity. */
    public static void store(String entity, JSONObject... objs) {
        // The objects are put under the entity name as an array. With no objects, an empty array
        // is stored. toJSONString already writes double quotes, so q is not needed here.
        JSONObject data = new JSONObject();
        data.put(entity, objs);
        DataFiles.load(data.toJSONString());
    }
}
