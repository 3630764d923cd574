/*
 * Builds the data for the receiving-bill tests with fastjson objects rather than quoted strings.
 * `base` stores the `BASE` JSON without clearing the store. `recBill`, `row` and `settleRecord`
 * return objects that a test may change before passing them to `store`, which wraps them under one
 * entity name and loads them. `run`, `stored` and `errors` execute an operation with option
 * variables and read the results back.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataFiles;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Base data and receiving bills for the receiving bill jobs' tests: one organisation (100) that has finished its cash
 * init and books journals by bill (cas.100.cs105 = 0), CNY, a customer, a wire-transfer and a cash settlement type,
 * a sales receiving type, a bank account the organisation may use and a cash account.
 */
public final class RecBillTestData {

    /**
     * The org that `recBill` assigns to every bill; the cash init and account 601's use row in
     * `BASE` are for this org.
     */
    public static final long ORG = 100L;

    /**
     * Holds two currencies and two settlement types, of which only 12 carries a `settlementtype`
     * value. It also holds two receiving types and bank account 601 with a use row for org 100.
     * The `botp_crlist` row enables a default conversion from `cas_recbill` to `cas_paybill`.
     */
    private static final String BASE = "{"
            + "\"bd_currency\": [{\"id\": 1, \"number\": \"CNY\", \"name\": \"人民币\", \"sign\": \"￥\", \"amtprecision\": 2, \"enable\": \"1\"},"
            + "  {\"id\": 2, \"number\": \"USD\", \"name\": \"美元\", \"sign\": \"$\", \"amtprecision\": 2, \"enable\": \"1\"}],"
            + "\"bos_org\": [{\"id\": 100, \"number\": \"ORG-100\", \"name\": \"总部\"}],"
            + "\"bd_periodtype\": [{\"id\": 5, \"number\": \"PT-01\", \"name\": \"自然月\"}],"
            + "\"bd_period\": [{\"id\": 202406, \"number\": \"2024-06\", \"begindate\": \"2024-06-01\", \"enddate\": \"2024-06-30\","
            + "  \"periodtype\": {\"_entity\": \"bd_periodtype\", \"id\": 5}}],"
            + "\"bd_exratetable\": [{\"id\": 21, \"number\": \"ERT-01\", \"name\": \"基准汇率表\"}],"
            + "\"cas_cashmgtinit\": [{\"id\": 901, \"org\": {\"_entity\": \"bos_org\", \"id\": 100}, \"isfinishinit\": true,"
            + "  \"standardcurrency\": {\"_entity\": \"bd_currency\", \"id\": 1}, \"exratetable\": {\"_entity\": \"bd_exratetable\", \"id\": 21},"
            + "  \"startperiod\": {\"_entity\": \"bd_period\", \"id\": 202406}, \"currentperiod\": {\"_entity\": \"bd_period\", \"id\": 202406},"
            + "  \"periodtype\": {\"_entity\": \"bd_periodtype\", \"id\": 5}}],"
            + "\"bd_customer\": [{\"id\": 301, \"number\": \"C-301\", \"name\": \"客户甲\"}],"
            + "\"bd_settlementtype\": [{\"id\": 11, \"number\": \"JSFS04\", \"name\": \"电汇\"},"
            + "  {\"id\": 12, \"number\": \"JSFS01\", \"name\": \"现金\", \"settlementtype\": \"0\"}],"
            + "\"cas_receivingbilltype\": [{\"id\": 501, \"number\": \"201\", \"name\": \"销售收款\", \"biztype\": \"101\", \"ispartreceivable\": false},"
            + "  {\"id\": 502, \"number\": \"202\", \"name\": \"其他收款\", \"biztype\": \"102\", \"ispartreceivable\": false}],"
            + "\"bd_bebank\": [{\"id\": 801, \"number\": \"BANK-01\", \"name\": \"工商银行总部支行\"}],"
            + "\"bd_accountbanks\": [{\"id\": 601, \"number\": \"6222001\", \"bankaccountnumber\": \"6222001\", \"acctname\": \"总部基本户\","
            + "  \"acctstatus\": \"normal\", \"company\": {\"_entity\": \"bos_org\", \"id\": 100}, \"openorg\": {\"_entity\": \"bos_org\", \"id\": 100},"
            + "  \"currency\": [{\"id\": 6011, \"fbasedataid\": {\"_entity\": \"bd_currency\", \"id\": 1}}]}],"
            + "\"bd_accountbanks_u\": [{\"id\": 6011, \"dataid\": 601, \"useorgid\": 100}],"
            + "\"cas_accountcash\": [{\"id\": 651, \"number\": \"XJ-01\", \"name\": \"总部现金\","
            + "  \"currency\": [{\"id\": 6511, \"fbasedataid\": {\"_entity\": \"bd_currency\", \"id\": 1}}]}],"
            + "\"botp_crlist\": [{\"id\": 41, \"sourceentitynumber\": \"cas_recbill\", \"targetentitynumber\": \"cas_paybill\","
            + "  \"enabled\": \"1\", \"defrule\": true}]"
            + "}";

    private RecBillTestData() {
    }

    /** Stores the base data. */
    public static void base() {
        DataFiles.load(BASE);
    }

    /**
     * Builds the reference shape the loaded data uses for base-data fields: an object with
     * `_entity` and `id`.
     */
    public static JSONObject ref(String entity, long id) {
        JSONObject ref = new JSONObject();
        ref.put("_entity", entity);
        ref.put("id", id);
        return ref;
    }

    /**
     * A CNY receiving bill of the customer into the bank account, with one entry row of the whole amount.
     */
    public static JSONObject recBill(long id, String status, String amount) {
        // `new JSONObject(true)` keeps keys in insertion order, so the fields are written in the
        // order they are put.
        JSONObject bill = new JSONObject(true);
        bill.put("id", id);
        bill.put("billno", "REC-" + id);
        bill.put("billstatus", status);
        bill.put("org", ref("bos_org", ORG));
        bill.put("bizdate", "2024-06-03");
        bill.put("currency", ref("bd_currency", 1));
        bill.put("basecurrency", ref("bd_currency", 1));
        // Amounts go through `dec`, so the exchange rate is stored as 1.00.
        bill.put("exchangerate", dec("1"));
        bill.put("quotation", "0");
        bill.put("receivingtype", ref("cas_receivingbilltype", 501));
        bill.put("payertype", "bd_customer");
        bill.put("payer", 301);
        bill.put("payername", "客户甲");
        bill.put("settletype", ref("bd_settlementtype", 11));
        bill.put("accountbank", ref("bd_accountbanks", 601));
        bill.put("payeebank", ref("bd_bebank", 801));
        bill.put("actrecamt", dec(amount));
        bill.put("fee", dec("0"));
        bill.put("isagent", false);
        bill.put("isused", false);
        bill.put("isrefund", false);
        bill.put("sourcebilltype", "");
        bill.put("sourcebillnumber", "");
        bill.put("txt_description", "");
        JSONArray entry = new JSONArray();
        // One row carries the whole amount, with id id * 10 + 1, so bill 7001 gets row 70011.
        entry.add(row(id * 10 + 1, 1, amount));
        bill.put("entry", entry);
        return bill;
    }

    /**
     * Receivable and actual amounts are both `amount` and the discount is 0, so the row's amounts
     * agree with each other.
     */
    public static JSONObject row(long id, int seq, String amount) {
        JSONObject row = new JSONObject(true);
        row.put("id", id);
        row.put("seq", seq);
        row.put("e_receivableamt", dec(amount));
        row.put("e_discountamt", dec("0"));
        row.put("e_actamt", dec(amount));
        row.put("e_receivingtype", ref("cas_receivingbilltype", 501));
        return row;
    }

    /** An amount with two decimals (stored as a decimal, as the platform's amount fields are). */
    public static BigDecimal dec(String amount) {
        // Rounds to two places half-up, so "12.345" gives 12.35 and "5" gives 5.00. A string that
        // is not a number throws `NumberFormatException`.
        return new BigDecimal(amount).setScale(2, java.math.RoundingMode.HALF_UP);
    }

    /** Stores objects of one entity. */
    public static void store(String entity, JSONObject... objects) {
        // Wraps the objects as {entity: [...]} before loading; with no objects the entity gets an
        // empty array.
        JSONObject data = new JSONObject();
        JSONArray arr = new JSONArray();
        for (JSONObject o : objects) {
            arr.add(o);
        }
        data.put(entity, arr);
        DataFiles.load(data.toJSONString());
    }

    /** A settlement record of the receivable bill 7681 with one row (id recordId * 10 + 1) for the receiving bill. */
    public static JSONObject settleRecord(long recordId, long recBillId) {
        // The main bill is fixed as receivable bill 7681, and the single row's id is recordId * 10
        // + 1, so record 90 gets row 901.
        JSONObject record = new JSONObject();
        record.put("id", recordId);
        record.put("mainbillentity", "ar_finarbill");
        record.put("mainbillid", 7681);
        JSONObject row = new JSONObject();
        row.put("id", recordId * 10 + 1);
        row.put("billentity", "cas_recbill");
        row.put("billid", recBillId);
        JSONArray entry = new JSONArray();
        entry.add(row);
        record.put("entry", entry);
        return record;
    }

    /** Runs an operation as the host does, with the given option variables. */
    public static OperationResult run(String opKey, String entity, Map<String, String> variables, Object... ids) {
        // A null map leaves the option without variables; otherwise each entry becomes a variable
        // on it.
        OperateOption option = OperateOption.create();
        if (variables != null) {
            variables.forEach(option::setVariableValue);
        }
        return OperationServiceHelper.executeOperation(opKey, entity, ids, option);
    }

    public static DynamicObject stored(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** The messages of the result's errors, "id: message" each. */
    public static String errors(OperationResult result) {
        // Writes one "pk: message" line per error or validation info, and returns an empty string
        // when there are none.
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            sb.append(info.getPkValue()).append(": ").append(info.getMessage()).append('\n');
        }
        return sb.toString();
    }
}
