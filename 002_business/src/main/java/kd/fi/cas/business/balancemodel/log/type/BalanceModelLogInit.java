/*
 * Turns saved initial-balance bills into balance log rows for the t_cas_balancelog_init table, one
 * row per cash or bank entry. buildBillInfos first loads the enabled org and period pairs in one
 * query. It then skips bills whose org and current period pair is not among them; cas_cashmgtinit
 * bills are never skipped. It expands each remaining bill's entries into BillDataInfo rows. The
 * formId set by getInstance chooses the bank amount field, the source type and the balance type,
 * while the operate field chooses the source type and whether amounts are reversed.
 */
package kd.fi.cas.business.balancemodel.log.type;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.log.bean.BillDataInfo;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.enums.FromType;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.helper.PeriodHelper;

/**
 * 初始单据变更产生的日志
 * set存储k:orgid!period
 */
public class BalanceModelLogInit extends AbstractBalanceModelLog {
    private static final List<String> LOGINSERTFIELDS = BalanceModelLogConstant.LOGINSERTFIELDS_RESET;

    /**
     * Uses the same log table and the same reset column list as the reset and start log types,
     * with isNeedOldData set to false.
     */
    public BalanceModelLogInit() {
        this.logTable = "t_cas_balancelog_init";
        this.insertFields = LOGINSERTFIELDS;
        this.isNeedOldData = false;
    }

    /**
     * formId must be set here, because the amount field, the source type and the balance type all
     * switch on it.
     */
    public static BalanceModelLogInit getInstance(String formid) {
        BalanceModelLogInit instance = new BalanceModelLogInit();
        instance.formId = formid;
        return instance;
    }

    @Override
    protected Collection<BillDataInfo> buildBillInfos(DynamicObject[] bills) {
        Collection<BillDataInfo> returns = new ArrayList<>(bills.length);
        // Queried once for the whole batch, so each bill needs only a set lookup.
        Set<String> startInfos = getStartInfos(bills);
        for (DynamicObject bill : bills) {
            if (!isNeedDo(bill, startInfos)) {
                continue;
            }
            // For cas_rec_init only bank entries are logged; every other formId logs cash entries
            // as well.
            if (!"cas_rec_init".equalsIgnoreCase(formId)){
                // 现金单据
                returns.addAll(buildSubBillInfos(bill, "entrycash",
                        "cash_accountcash", "cash_currency", "cash_balance"));
            }
            // 银行单据
            returns.addAll(buildSubBillInfos(bill, "entrybank",
                    "bank_accountbank", "bank_currency", getAmountField()));
        }
        return returns;
    }

    /**
     * Builds one BillDataInfo per entry row, holding the entry amount, a zero second amount and
     * the bill's current period; a missing org, account or currency reference becomes 0. Example:
     * an entrycash row for account 55, currency 1 and balance 300 gives account 55, amount 300 and
     * the cash flag set.
     */
    private Collection<BillDataInfo> buildSubBillInfos(DynamicObject bill, String entryName, String accountField,
                                                       String currencyField, String amountField){
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryName);
        // The capacity is 1 when the collection is null; that list is returned empty right below.
        Collection<BillDataInfo> returns = new ArrayList<>(entrys == null ? 1 : entrys.size());
        if (entrys == null || entrys.size() == 0) {
            return returns;
        }
        Long currentPeriod_id = getCurrentPeriod(bill);
        for (DynamicObject entry : entrys) {
            BillDataInfo dataInfo = BalanceModelLogUtil.buildDataInfo(
                    bill.getLong("id"), bill.getString("billno"), bill.getDynamicObject("org") == null ? 0L : Long.parseLong(bill.getDynamicObject("org").getPkValue().toString()),
                    entry.getDynamicObject(accountField) == null ? 0L: Long.parseLong(entry.getDynamicObject(accountField).getPkValue().toString()),
                    entry.getDynamicObject(currencyField) == null ? 0L: Long.parseLong(entry.getDynamicObject(currencyField).getPkValue().toString()),
                    entry.getBigDecimal(amountField),
                    BigDecimal.ZERO, null, currentPeriod_id, false);
            // Only rows from entrycash are flagged as cash accounts; getBalanceType relies on this
            // flag for cas_cashmgtinit.
            dataInfo.setCashAcct("entrycash".equalsIgnoreCase(entryName));
            returns.add(dataInfo);
        }
        return returns;
    }

    /**
     * currentperiod may be loaded as a reference object or as a bare id; for a bare id the period
     * is looked up through PeriodHelper and its id returned.
     */
    private Long getCurrentPeriod(DynamicObject bill) {
        if (bill.get("currentperiod") instanceof DynamicObject) {
            return bill.getDynamicObject("currentperiod").getLong("id");
        }
        return PeriodHelper.getPeriodById(bill.getLong("currentperiod")).getLong("id");
    }

    /**
     * 获取已启用的组织及期间
     * @param bills
     * @return
     */
    private Set<String> getStartInfos(DynamicObject[] bills) {
        // Distinct org ids of the batch; duplicate orgs collapse in the set.
        Set<Long> ids = Stream.of(bills).map(bill -> bill.getLong("org.id"))
                .collect(Collectors.toSet());
        QFilter filters = new QFilter("org.id", "in", ids);
        Set<String> returns = new HashSet<>(bills.length);
        // Each cas_rec_edc row adds one org!period key, e.g. org 100 with recperiod 7 gives
        // "100!7"; the try block closes the DataSet.
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_rec_edc",
                "org.id,recperiod.id", filters.toArray(), null)) {
            while(ds.hasNext()) {
                Row row = ds.next();
                returns.add(getOrgPeriodKey(row.getLong("org.id"), row.getLong("recperiod.id")));
            }
        }
        return returns;
    }

    @Override
    protected void getExtendObjs(List<Object> valueLst, BillDataInfo row, boolean isDel) {
        // Appends the balance type value, the period and the source type's string form, in that
        // order.
        valueLst.add(getBalanceType(row).getValue());
        valueLst.add(row.getPeriod());
        valueLst.add(this.getFromType().toString());
    }

    /**
     * 判断是否需要做记录变更记录
     * @param bill
     * @param startInfos
     * @return
     */
    private boolean isNeedDo(DynamicObject bill, Set<String> startInfos) {
        // cas_cashmgtinit bills bypass the enabled-period check; for any other form the bill's org
        // and current period must match a pair loaded by getStartInfos.
        if ("cas_cashmgtinit".equalsIgnoreCase(formId)) {
            return true;
        }
        return startInfos.contains(getOrgPeriodKey(bill.getLong("org.id"), bill.getLong("currentperiod.id")));
    }

    private String getOrgPeriodKey(Long orgId, Long periodId) {
        return StringUtils.join(orgId, "!", periodId);
    }

    /**
     * 计算实际金额
     * @param row
     * @return
     */
    @Override
    protected BigDecimal getAmount(BillDataInfo row) {
        BigDecimal debitAmount = row.getDebitamount();
        BigDecimal creditAmount = row.getCreditamount();
        // Picks the debit amount unless it is zero, then the credit amount: debit 0 and credit 50
        // gives 50, while debit 120 gives 120.
        return debitAmount.compareTo(BigDecimal.ZERO) == 0 ? creditAmount : debitAmount;
    }

    /**
     * 根据formid 获取初始账户余额字段
     * @return
     */
    private String getAmountField() {
        // cas_rec_init reads the statement balance and cas_cashmgtinit the journal balance; any
        // other formId yields an empty field name.
        switch (formId) {
            case "cas_rec_init" : return "bank_statementbalance";
            case "cas_cashmgtinit" : return "bank_journalbalance";
            default : return "";
        }
    }

    /**
     * 获取单据来源
     */
    private FromType getFromType() {
        switch (formId) {
            case "cas_rec_init" :
                // ADD maps to the INIT_ source of the form; every other operation maps to its
                // RECINIT_ source.
                return operate == OperateType.ADD ? FromType.INIT_STATE : FromType.RECINIT_STATE;
            case "cas_cashmgtinit" :
                return operate == OperateType.ADD ? FromType.INIT_CASH : FromType.RECINIT_CASH;
            default:
                return FromType.INIT_STATE;
        }
    }

    /**
     * 根据formid获取余额类型
     * @return
     */
    @Override
    protected BalanceType getBalanceType(BillDataInfo row) {
        switch (formId) {
            case "cas_rec_init" : return BalanceType.STATE;
            // For cas_cashmgtinit, the cash flag from buildSubBillInfos splits rows into CASH and
            // JOURNAL balances.
            case "cas_cashmgtinit" : return row.isCashAcct() ? BalanceType.CASH : BalanceType.JOURNAL;
            default: return BalanceType.CASH;
        }
    }

    /**
     * 判断是否需要进行反操作（借方+ 贷方-）
     * @param operate
     * @return
     */
    @Override
    protected boolean isDeleteBalance(OperateType operate) {
        // Only DELETE asks for the reversing entry; all other operations return false.
        switch (operate) {
            case DELETE: return true;
            default: return false;
        }
    }
}
