/*
 * Logs the resetting of initial balances. Each entry of each bill becomes one BillDataInfo
 * carrying its initbalance, its account and the bill's reset period; a bank account is preferred
 * over a cash account. The cash flag taken from the entry decides between CASH and JOURNAL
 * balances. The source is always RESET, and only DELETE reverses the amounts. Rows go to the same
 * table and columns as the init log type.
 */
package kd.fi.cas.business.balancemodel.log.type;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.business.balancemodel.log.bean.BillDataInfo;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.enums.FromType;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;

/**
 * 重置初始金额
 */
public class BalanceModelLogReset extends AbstractBalanceModelLog {

    private static final List<String> LOGINSERTFIELDS = BalanceModelLogConstant.LOGINSERTFIELDS_RESET;

    public BalanceModelLogReset() {
        this.logTable = "t_cas_balancelog_init";
        this.insertFields = LOGINSERTFIELDS;
        this.isNeedOldData = false;
    }

    public static BalanceModelLogReset getInstance(String formid) {
        BalanceModelLogReset instance = new BalanceModelLogReset();
        instance.formId = formid;
        return instance;
    }

    @Override
    protected Collection<BillDataInfo> buildBillInfos(DynamicObject[] bills) {
        Collection<BillDataInfo> returns = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // No enabled-period filter is applied here; every entry of every bill is logged.
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                // The period is resetinitbalperiod, or 0 when it is unset; the last argument
                // passes whether the entry was loaded from the database.
                BillDataInfo dataInfo = BalanceModelLogUtil.buildDataInfo(
                        bill.getLong("id"), bill.getString("billno"), bill.getDynamicObject("org") == null ? 0L : Long.parseLong(bill.getDynamicObject("org").getPkValue().toString()),
                        getAccountId(entry), entry.getDynamicObject("currency") == null ? 0L: Long.parseLong(entry.getDynamicObject("currency").getPkValue().toString()),
                        entry.getBigDecimal("initbalance"), BigDecimal.ZERO,
                        null, Long.valueOf(bill.getDynamicObject("resetinitbalperiod") == null ? 0L : Long.parseLong(bill.getDynamicObject("resetinitbalperiod").getPkValue().toString())), entry.getDataEntityState().getFromDatabase());
                dataInfo.setCashAcct(isCashAcct(entry));
                returns.add(dataInfo);
            }
        }
        return returns;
    }

    /**
     * A set bank account wins, and the cash account is used only when no bank account is
     * referenced. Example: bank 0 and cash 55 gives 55, while bank 9 and cash 55 gives 9.
     */
    private long getAccountId(DynamicObject entry){
        long bankAcct = entry.getDynamicObject("bank_accountbank") == null ? 0L : Long.parseLong(entry.getDynamicObject("bank_accountbank").getPkValue().toString());
        long cashAcct = entry.getDynamicObject("cash_accountcash") == null ? 0L  : Long.parseLong(entry.getDynamicObject("cash_accountcash").getPkValue().toString());
        return bankAcct == 0L ? cashAcct : bankAcct;
    }

    /**
     * Follows the same rule as getAccountId: an entry counts as cash exactly when it has no bank
     * account. In the example above, bank 0 makes the entry cash, so its balance type is CASH.
     */
    private boolean isCashAcct(DynamicObject entry){
        long bankAcct = entry.getDynamicObject("bank_accountbank") == null ? 0L : Long.parseLong(entry.getDynamicObject("bank_accountbank").getPkValue().toString());
        return bankAcct == 0L;
    }

    @Override
    protected void getExtendObjs(List<Object> valueLst, BillDataInfo row, boolean isDel) {
        // Appends the balance type value, the period and the RESET source value, in that order.
        valueLst.add(getBalanceType(row).getValue());
        valueLst.add(row.getPeriod());
        // The source is always RESET, written through getValue() rather than toString().
        valueLst.add(FromType.RESET.getValue());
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
        // Picks the debit amount unless it is zero, then the credit amount: debit 0 and credit 80
        // gives 80.
        return debitAmount.compareTo(BigDecimal.ZERO) == 0 ? creditAmount : debitAmount;
    }

    /**
     * 根据账户获取余额类型
     * @return
     */
    @Override
    protected BalanceType getBalanceType(BillDataInfo row) {
        return row.isCashAcct() ? BalanceType.CASH : BalanceType.JOURNAL;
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
