/*
 * Builds the in-memory store contents for the payment-bill operation tests, writing every record
 * as JSON whose single quotes `load` turns into double quotes. Tests call `reset` before each case
 * to clear the store and load the org-130 base data plus pay apply 8001 with one pay-info row.
 * They then add bills with `bill` or `applyBill`, execute an operation on `cas_paybill` with
 * `run`, and read results back with `stored`, `payInfo` and `messages`. A helper that changes a
 * loaded bill goes through `save`, which stores the bill and reloads it so the caller sees the
 * stored state.
 */
package kd.fi.cas.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Data of the payment-bill tests (as in examples/paybill_*.json): org 130 with its cash init (June 2024, books
 * journals by bill), CNY, a supplier, a wire-transfer settlement type, a bank account used by the org; a pay apply
 * (cas_payapplybill 8001, one pay-info row 80011 of 600) written back through PaySynPayApplyService; payment bills.
 */
public final class PayBillTestData {

    /**
     * Id of the pay apply bill. It must equal the id literal 8001 written in `payApply`'s JSON,
     * because `applyBill` links bills to it and `payInfo` loads it back by this id.
     */
    public static final long APPLY = 8001L;
    /** A row id as large as the platform's: the pay schedule's release map keys its rows by id in JSON. */
    public static final long APPLY_ROW = 1776000000080011L;

    private PayBillTestData() {
    }

    /**
     * Adds the reference data without clearing the store; `reset` clears first. Account 701 gets a
     * `bd_accountbanks_u` row for org 130, which lets bills of org 130 pay from it; the pay test's
     * account 702 has no such row and is refused.
     */
    public static void base() {
        load("{'bd_currency': [{'id': 1, 'number': 'CNY', 'name': '人民币', 'amtprecision': 2}],"
                + "'bos_org': [{'id': 130, 'number': 'ORG-130', 'name': '华南公司'}],"
                + "'bos_user': [{'id': 10, 'name': '申请人'}],"
                + "'bd_periodtype': [{'id': 21, 'number': 'PT-21'}],"
                + "'bd_period': [{'id': 2406, 'number': '2024-06', 'periodtype': {'_entity': 'bd_periodtype', 'id': 21},"
                + "  'begindate': '2024-06-01', 'enddate': '2024-06-30', 'isadjustperiod': false}],"
                + "'cas_cashmgtinit': [{'id': 900, 'org': {'_entity': 'bos_org', 'id': 130}, 'isfinishinit': true,"
                + "  'standardcurrency': {'_entity': 'bd_currency', 'id': 1}, 'periodtype': {'_entity': 'bd_periodtype', 'id': 21},"
                + "  'startperiod': {'_entity': 'bd_period', 'id': 2406}, 'currentperiod': {'_entity': 'bd_period', 'id': 2406}}],"
                + "'bd_supplier': [{'id': 401, 'number': 'SUP-401', 'name': '供应商甲'}],"
                + "'bd_settlementtype': [{'id': 11, 'number': 'JSFS04', 'name': '电汇', 'settlementtype': '8'}],"
                + "'bos_billtype': [{'id': 326564972232466432, 'number': 'cas_paybill_other_BT_S'}],"
                + "'cas_paymentbilltype': [{'id': 601, 'number': '201', 'biztype': '201', 'ispartpayment': false}],"
                + "'bd_finorginfo': [{'id': 801, 'number': 'BANK-801'}],"
                + "'bd_accountbanks': [{'id': 701, 'number': '6222-0001', 'bankaccountnumber': '6222-0001', 'acctstatus': 'normal',"
                + "  'openorg': {'_entity': 'bos_org', 'id': 130}, 'createorg': {'_entity': 'bos_org', 'id': 130},"
                + "  'isopenbank': true, 'bank': {'_entity': 'bd_finorginfo', 'id': 801},"
                + "  'currency': [{'fbasedataid': {'_entity': 'bd_currency', 'id': 1}}]}],"
                + "'bd_accountbanks_u': [{'id': 7011, 'dataid': 701, 'useorgid': 130}]}");
    }

    /** An empty store with the base data and the pay apply 8001 (see payApply). */
    public static void reset(String payStatus, String payBillNo, int paid) {
        // Clears the store first so each test starts from only this data, since every later load
        // adds to what is already stored.
        MemoryStore.clear();
        base();
        payApply(payStatus, payBillNo, paid);
    }

    /** The pay apply 8001 with its write-back config; its pay-info row in the given state. */
    public static void payApply(String payStatus, String payBillNo, int paid) {
        // Builds one write-back entry per operation, all routed to the same service. The first
        // append adds no comma because the builder is still empty, so after two operations
        // `config` reads "{...'save'...},{...'submit'...}".
        StringBuilder config = new StringBuilder();
        for (String op : new String[] {"save", "submit", "pay", "cancelPay", "delete", "chargeBack"}) {
            config.append(config.length() == 0 ? "" : ",").append("{'operation': '").append(op)
                    .append("', 'service': 'fi.cas.PaySynPayApplyService.synPayInfo'}");
        }
        // `paidstatus` is "2" when `paid` is above zero and "0" otherwise, so `paid` 0 gives "0".
        // The pay-info row's `entry_applyid` "S1" matches the apply entry's `e_splitid`, which
        // ties the two rows together. `APPLY_ROW` is concatenated as a long, so every digit of the
        // id reaches the JSON. `payStatus` and `payBillNo` are written unchanged.
        load("{'cas_writebackconfig': [{'id': 9101, 'sourceentity': 'cas_payapplybill', 'targetentity': 'cas_paybill',"
                + "  'enable': '1', 'entry': [" + config + "]}],"
                + "'cas_payapplybill': [{'id': 8001, 'billno': 'FKSQ-8001', 'billstatus': 'C', 'paidstatus': '"
                + (paid > 0 ? "2" : "0") + "', 'payorg': {'_entity': 'bos_org', 'id': 130},"
                + "  'payeecurrency': {'_entity': 'bd_currency', 'id': 1}, 'creator': {'_entity': 'bos_user', 'id': 10},"
                + "  'cas_payapplyentry': [{'id': 80021, 'e_splitid': 'S1', 'e_payeeamount': 600, 'e_paidamount': " + paid + "}],"
                + "  'cas_payinfo': [{'id': " + APPLY_ROW + ", 'entry_applyid': 'S1', 'entry_payeeamount': 600, 'entry_paidamount': " + paid
                + ",    'entry_paystatus': '" + payStatus + "', 'entry_paybillno': '" + payBillNo + "'}]}]}");
    }

    /** A payment bill of org 130 paying the supplier from account 701, one entry row of the amount. */
    public static DynamicObject bill(long id, String status, int amount) {
        // Writes the same amount into `actpayamt`, `dpamt`, `totalpayamt` and the row's
        // `e_payableamt` and `e_actamt`, so header and rows agree unless a test changes one of
        // them. The row id is id * 10 + 1, so bill 5301 gets row 53011. The bill number is "FKD-"
        // + id, which is the value tests pass to `reset` as the pay-info row's bill number.
        load("{'cas_paybill': [{'id': " + id + ", 'billno': 'FKD-" + id + "', 'billstatus': '" + status + "',"
                + "  'org': {'_entity': 'bos_org', 'id': 130}, 'billtype': {'_entity': 'bos_billtype', 'id': 326564972232466432},"
                + "  'currency': {'_entity': 'bd_currency', 'id': 1}, 'basecurrency': {'_entity': 'bd_currency', 'id': 1},"
                + "  'exchangerate': 1, 'bizdate': '2024-06-03', 'expectdate': '2024-06-05',"
                + "  'paymenttype': {'_entity': 'cas_paymentbilltype', 'id': 601}, 'payeetype': 'bd_supplier', 'payee': 401,"
                + "  'payeename': '供应商甲', 'payeebanknum': '6217-9999', 'paymentchannel': 'counter',"
                + "  'settletype': {'_entity': 'bd_settlementtype', 'id': 11},"
                + "  'payeracctbank': {'_entity': 'bd_accountbanks', 'id': 701},"
                + "  'actpayamt': " + amount + ", 'dpamt': " + amount + ", 'totalpayamt': " + amount + ","
                + "  'entry': [{'id': " + (id * 10 + 1) + ", 'seq': 1, 'e_payableamt': " + amount + ", 'e_actamt': " + amount
                + "}]}]}");
        // Reloads the bill from the store; a caller that changes the result must pass it to `save`
        // to store the change.
        return BusinessDataServiceHelper.loadSingle(id, "cas_paybill");
    }

    /** A payment bill made from the pay apply's row. */
    public static DynamicObject applyBill(long id, String status) {
        // Uses 600, the pay-info row's amount, then links the header and the first entry row to
        // the pay apply and its row. It saves before returning, so the links are stored before any
        // operation runs.
        DynamicObject bill = bill(id, status, 600);
        bill.set("sourcebilltype", "cas_payapplybill");
        bill.set("sourcebillid", APPLY);
        bill.getDynamicObjectCollection("entry").get(0).set("e_sourcebillid", APPLY);
        bill.getDynamicObjectCollection("entry").get(0).set("e_sourcebillentryid", APPLY_ROW);
        return save(bill);
    }

    /**
     * Stores the object with `SaveServiceHelper` rather than through the "save" operation that
     * `run` would execute. It then reloads the object by its primary key and entity name.
     */
    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    /**
     * Reloads the pay apply and returns only the first pay-info row; the charge-back test shows a
     * second row can be added, and that row is not read here.
     */
    public static DynamicObject payInfo() {
        return BusinessDataServiceHelper.loadSingle(APPLY, "cas_payapplybill").getDynamicObjectCollection("cas_payinfo")
                .get(0);
    }

    public static DynamicObject stored(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cas_paybill");
    }

    /**
     * A null option becomes a fresh `OperateOption`, and `ids` are passed as the primary keys the
     * operation acts on.
     */
    public static OperationResult run(String opKey, OperateOption option, Object... ids) {
        return OperationServiceHelper.executeOperation(opKey, "cas_paybill", ids,
                option == null ? OperateOption.create() : option);
    }

    /**
     * Writes one "pk: message" line per error or validation info, each ending in a newline, and
     * returns an empty string when there are none. Tests compare it exactly when exactly one bill
     * fails.
     */
    public static String messages(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        result.getAllErrorOrValidateInfo().forEach(i -> sb.append(i.getPkValue()).append(": ").append(i.getMessage()).append('\n'));
        return sb.toString();
    }

    /**
     * Replaces every single quote with a double quote so the JSON can be written inside Java
     * strings without escapes; an apostrophe inside a value would be replaced as well.
     */
    public static void load(String json) {
        DataFiles.load(json.replace('\'', '"'));
    }
}
