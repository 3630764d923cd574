package kd.fi.cas.business.balancemodel.log.type;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.balancemodel.log.bean.BillDataInfo;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;

/**
 * 银行日记账变更日志（银行日记账、手工银行日记账）
 */
public class BalanceModelLogBankJ extends AbstractBalanceModelLog {
    private static final List<String> LOGINSERTFIELDS = BalanceModelLogConstant.LOGINSERTFIELDS_OCCUR;

    public BalanceModelLogBankJ() {
        this.logTable = BalanceModelLogConstant.LOGTABLE_OCCUR;
        this.insertFields = LOGINSERTFIELDS;
        this.isNeedOldData = true;
    }

    static class Singleton {
        private static BalanceModelLogBankJ instance = new BalanceModelLogBankJ();
    }

    public static BalanceModelLogBankJ getInstance(String formid) {
        formId = formid;
        return Singleton.instance;
    }

    @Override
    protected Collection<BillDataInfo> buildBillInfos(DynamicObject[] bills) {
        Collection<BillDataInfo> returns = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            BillDataInfo dataInfo = buildOccurInfo(bill, "accountbank", "bookdate");
            dataInfo.setCashAcct(false);
            returns.add(dataInfo);
        }
        return returns;
    }

    @Override
    protected void getExtendObjs(List<Object> valueLst, BillDataInfo row, boolean isDel) {
        getOccurObjs(valueLst, row, isDel);
    }

    /**
     * 计算变更金额：借方为收入（正数），贷方为支出（负数）
     * @param row
     * @return
     */
    @Override
    protected BigDecimal getAmount(BillDataInfo row) {
        BigDecimal debitAmount = row.getDebitamount();
        BigDecimal creditAmount = row.getCreditamount();
        return debitAmount.compareTo(BigDecimal.ZERO) != 0 ? debitAmount : creditAmount.negate();
    }

    @Override
    protected BalanceType getBalanceType(BillDataInfo row) {
        return BalanceType.JOURNAL;
    }

    /**
     * 判断是否需要进行反操作（金额取反、笔数减一）
     * @param operate
     * @return
     */
    @Override
    protected boolean isDeleteBalance(OperateType operate) {
        switch (operate) {
            case DELETE: return true;
            default: return false;
        }
    }
}
