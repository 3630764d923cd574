/*
 * Logs cash journal changes to the occurrence log with type CASH, reading the account from
 * accountcash and the date from bookdate. Because the type is CASH, buildValues puts the account
 * in the cash-account column and 0 in the bank one. A credit of 45.5 is logged as -45.5, and
 * earlier logs of the bill are reversed first.
 */
package kd.fi.cas.business.balancemodel.log.type;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.balancemodel.log.bean.BillDataInfo;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;

/**
 * 现金日记账变更日志（现金日记账、手工现金日记账）
 */
public class BalanceModelLogCash extends AbstractBalanceModelLog {

    public BalanceModelLogCash() {
        this.logTable = BalanceModelLogConstant.LOGTABLE_OCCUR;
        this.insertFields = BalanceModelLogConstant.LOGINSERTFIELDS_OCCUR;
        this.isNeedOldData = true;
    }

    public static BalanceModelLogCash getInstance(String formid) {
        BalanceModelLogCash instance = new BalanceModelLogCash();
        instance.formId = formid;
        return instance;
    }

    @Override
    protected Collection<BillDataInfo> buildBillInfos(DynamicObject[] bills) {
        return buildOccurInfos(bills, "accountcash", "bookdate", true);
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
        return BalanceType.CASH;
    }
}
