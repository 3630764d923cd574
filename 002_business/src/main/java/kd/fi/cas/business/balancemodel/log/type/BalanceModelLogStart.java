/*
 * Logs the finished reconciliation init balances behind enable-state changes. getInitInfos makes
 * one query for every bank entry of cas_rec_init bills that have isfinishinit set and belong to
 * the batch's orgs, and it groups these entries by an org!period key. buildBillInfos then
 * collects, for each bill, the group whose key matches that bill's org and recperiod. All rows are
 * STATE balances. The source is START_STATE or STOP_STATE according to the operation, and DELETE
 * reverses the amounts.
 */
package kd.fi.cas.business.balancemodel.log.type;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.log.bean.BillDataInfo;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.enums.FromType;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;

/**
 * 启用状态变更日志
 * 收集启用单，找到对应的期初，写入启用变更记录表
 * map中存储k：orgid!period
 */
public class BalanceModelLogStart extends AbstractBalanceModelLog {
    private static final List<String> LOGINSERTFIELDS = BalanceModelLogConstant.LOGINSERTFIELDS_RESET;

    public BalanceModelLogStart() {
        this.logTable = "t_cas_balancelog_init";
        this.insertFields = LOGINSERTFIELDS;
        this.isNeedOldData = false;
    }

    public static BalanceModelLogStart getInstance(String formid) {
        BalanceModelLogStart instance = new BalanceModelLogStart();
        instance.formId = formid;
        return instance;
    }

    @Override
    protected Collection<BillDataInfo> buildBillInfos(DynamicObject[] bills) {
        Collection<BillDataInfo> returns = new ArrayList<>(bills.length);
        Map<String, List<BillDataInfo>> initInfos = getInitInfos(bills);
        for (DynamicObject bill : bills) {
            // The key uses the bill's recperiod, so it matches init entries whose currentperiod
            // has the same id; a bill with no matching group adds nothing.
            List<BillDataInfo> initInfo = initInfos.get(getOrgPeriodKey(bill.getLong("org.id"), bill.getLong("recperiod.id")));
            if (initInfo != null) {
                returns.addAll(initInfo);
            }
        }
        return returns;
    }

    private Map<String, List<BillDataInfo>> getInitInfos(DynamicObject[] bills) {
        Set<Long> ids = Stream.of(bills).map(bill -> bill.getLong("org.id"))
                .collect(Collectors.toSet());
        QFilter filters = new QFilter("org.id", "in", ids);
        // Only init bills marked as finished contribute balances.
        filters.and(new QFilter("isfinishinit", "=", true));
        // Selecting entrybank fields gives one DataSet row per bank entry, so each row becomes one
        // log row.
        String selFiels = "id,billno,org,currentperiod,entrybank.bank_accountbank,entrybank.bank_currency,entrybank.bank_statementbalance";
        Map<String, List<BillDataInfo>> returns = new HashMap<>(bills.length);
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_rec_init",
                selFiels, filters.toArray(), null)) {
            while(ds.hasNext()) {
                Row row = ds.next();
                // Org, account, currency and period are read as ids, the statement balance is the
                // amount, and the last argument is true for every row.
                BillDataInfo dataInfo = BalanceModelLogUtil.buildDataInfo(
                        row.getLong("id"), row.getString("billno"), row.getLong("org"),
                        row.getLong("entrybank.bank_accountbank"), row.getLong("entrybank.bank_currency"),
                        row.getBigDecimal("entrybank.bank_statementbalance"), BigDecimal.ZERO,
                        null, row.getLong("currentperiod"),
                        true);
                String orgPeriodKey = getOrgPeriodKey(dataInfo.getOrgid(), dataInfo.getPeriod());
                // Rows that share an org and a period, e.g. all entries of org 100 in period 7,
                // are gathered under "100!7".
                List<BillDataInfo> cols = returns.computeIfAbsent(orgPeriodKey, k -> new ArrayList<>(16));
                cols.add(dataInfo);
            }
        }
        return returns;
    }

    @Override
    protected void getExtendObjs(List<Object> valueLst, BillDataInfo row, boolean isDel) {
        valueLst.add(getBalanceType(row).getValue());
        valueLst.add(row.getPeriod());
        // Appends the balance type value, the period and the source type's string form, in that
        // order.
        valueLst.add(this.getFromType().toString());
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
        // Picks the debit amount unless it is zero, then the credit amount: debit 0 and credit 40
        // gives 40.
        BigDecimal debitAmount = row.getDebitamount();
        BigDecimal creditAmount = row.getCreditamount();
        return debitAmount.compareTo(BigDecimal.ZERO) == 0 ? creditAmount : debitAmount;
    }

    /**
     * 根据操作类型获取来源
     * @return
     */
    private FromType getFromType() {
        // ADD is logged as a start and DELETE as a stop; any other operation is also logged as a
        // start.
        switch (operate) {
            case ADD : return FromType.START_STATE;
            case DELETE: return FromType.STOP_STATE;
            default: return FromType.START_STATE;
        }
    }

    /**
     * 获取余额类型
     * @return
     */
    @Override
    protected BalanceType getBalanceType(BillDataInfo row) {
        // Always STATE, since every row comes from a statement balance.
        return BalanceType.STATE;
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
