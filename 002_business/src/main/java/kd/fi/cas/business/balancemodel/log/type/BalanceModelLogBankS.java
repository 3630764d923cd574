/*
 * Logs bank statement changes to the occurrence log with type STATE, reading the bank account from
 * accountbank and the date from bizdate. Signs are the reverse of the journals': a statement debit
 * of 120 is logged as -120 and a credit of 300 as 300, netting 180 for the month. Earlier logs of
 * the bill are reversed on each run.
 */
package kd.fi.cas.business.balancemodel.log.type;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.balancemodel.log.bean.BillDataInfo;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;

/**
 * 银行对账单变更日志（银行对账单、手工对账单）
 */
public class BalanceModelLogBankS extends AbstractBalanceModelLog {

    public BalanceModelLogBankS() {
        this.logTable = BalanceModelLogConstant.LOGTABLE_OCCUR;
        this.insertFields = BalanceModelLogConstant.LOGINSERTFIELDS_OCCUR;
        this.isNeedOldData = true;
    }

    public static BalanceModelLogBankS getInstance(String formid) {
        BalanceModelLogBankS instance = new BalanceModelLogBankS();
        instance.formId = formid;
        return instance;
    }

    @Override
    protected Collection<BillDataInfo> buildBillInfos(DynamicObject[] bills) {
        return buildOccurInfos(bills, "accountbank", "bizdate", false);
    }

    /**
     * 计算变更金额：对账单借方为支出（负数），贷方为收入（正数）
     */
    @Override
    protected BigDecimal getAmount(BillDataInfo row) {
        return getOccurAmount(row, false);
    }

    @Override
    protected BalanceType getBalanceType(BillDataInfo row) {
        return BalanceType.STATE;
    }
}
