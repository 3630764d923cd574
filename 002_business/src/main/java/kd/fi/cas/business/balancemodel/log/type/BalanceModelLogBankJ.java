/*
 * Logs bank journal changes to the occurrence log with type JOURNAL, reading the bank account from
 * accountbank and the date from bookdate. Debits count as income, so a credit of 30 is logged as
 * -30. The constructor turns on reversal, so every run first negates what the same bill logged
 * before.
 */
package kd.fi.cas.business.balancemodel.log.type;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.balancemodel.log.bean.BillDataInfo;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;

/**
 * 银行日记账变更日志（银行日记账、手工银行日记账）
 */
public class BalanceModelLogBankJ extends AbstractBalanceModelLog {

    public BalanceModelLogBankJ() {
        this.logTable = BalanceModelLogConstant.LOGTABLE_OCCUR;
        this.insertFields = BalanceModelLogConstant.LOGINSERTFIELDS_OCCUR;
        this.isNeedOldData = true;
    }

    public static BalanceModelLogBankJ getInstance(String formid) {
        BalanceModelLogBankJ instance = new BalanceModelLogBankJ();
        instance.formId = formid;
        return instance;
    }

    @Override
    protected Collection<BillDataInfo> buildBillInfos(DynamicObject[] bills) {
        return buildOccurInfos(bills, "accountbank", "bookdate", false);
    }

    /**
     * 计算变更金额：借方为收入（正数），贷方为支出（负数）
     */
    @Override
    protected BigDecimal getAmount(BillDataInfo row) {
        return getOccurAmount(row, true);
    }

    @Override
    protected BalanceType getBalanceType(BillDataInfo row) {
        return BalanceType.JOURNAL;
    }
}
