/*
 * Plain holder for one journal entry line: a fund flow item, an amount, a local amount and a
 * counterparty name. Each field is read and written through a getter and setter pair with no
 * checks. Amounts start as null rather than zero, so readers must handle an unset value.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日记账分录信息
 */
public class JournalEntryInfo {

    /**
     * 资金用途
     */
    private DynamicObject fundFlowItem;

    /**
     * 金额
     */
    private BigDecimal amount;

    /**
     * 本位币金额
     */
    private BigDecimal localAmount;

    /**
     * 对方单位
     */
    private String oppUnit;

    public DynamicObject getFundFlowItem() {
        return fundFlowItem;
    }

    public void setFundFlowItem(DynamicObject fundFlowItem) {
        this.fundFlowItem = fundFlowItem;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getLocalAmount() {
        return localAmount;
    }

    public void setLocalAmount(BigDecimal localAmount) {
        this.localAmount = localAmount;
    }

    public String getOppUnit() {
        return oppUnit;
    }

    public void setOppUnit(String oppUnit) {
        this.oppUnit = oppUnit;
    }
}
