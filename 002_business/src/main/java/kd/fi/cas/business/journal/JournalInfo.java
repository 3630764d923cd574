/*
 * Plain data carrier for the header of one cash or bank journal being generated, plus two child
 * lists: entry lines and bank check flag rows. Apart from the two bank check setters, every
 * accessor simply stores or returns its field, without validation or copying. Debit and credit
 * amounts start at zero. Local amount, exchange rate, fee, and all reference, date and text fields
 * start as null, while direction and source start at 0. Bank check rows come from either a
 * collection of bill rows or a comma-separated string; both paths skip blank flags and replace the
 * list rather than appending to it.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 日记账信息：由业务单据或凭证生成现金/银行日记账时的数据
 */
public class JournalInfo {

    /**
     * 资金组织
     */
    private DynamicObject org;

    /**
     * 银行账户
     */
    private DynamicObject accountBank;

    /**
     * 现金账户
     */
    private DynamicObject accountCash;

    /**
     * 币别
     */
    private DynamicObject currency;

    /**
     * 出纳
     */
    private DynamicObject cashier;

    /**
     * 结算方式
     */
    private DynamicObject settlementType;

    /**
     * 结算号
     */
    private String settlementNumber;

    /**
     * 借方金额
     */
    private BigDecimal debitAmount = BigDecimal.ZERO;

    /**
     * 贷方金额
     */
    private BigDecimal creditAmount = BigDecimal.ZERO;

    /**
     * 本位币金额
     */
    private BigDecimal localAmount;

    /**
     * 汇率
     */
    private BigDecimal exchangeRate;

    /**
     * 手续费
     */
    private BigDecimal fee;

    /**
     * 方向：1 借方（收入），2 贷方（支出）
     */
    private int direction;

    /**
     * 日记账来源
     */
    private int source;

    /**
     * 业务日期
     */
    private Date bizDate;

    /**
     * 登账日期
     */
    private Date bookDate;

    /**
     * 付款日期
     */
    private Date payDate;

    /**
     * 流水交易日期
     */
    private Date traceDate;

    /**
     * 关联业务日期
     */
    private Date relatedBizDate;

    /**
     * 起息日
     */
    private Date avd;

    /**
     * 付息日
     */
    private Date pd;

    /**
     * 凭证日期
     */
    private Date preparationdate;

    /**
     * 摘要
     */
    private String description;

    /**
     * 来源单据类型
     */
    private String sourceBillType;

    /**
     * 来源单据的来源单据类型
     */
    private String sourceBillTypeOfSourceBill;

    /**
     * 来源单据编号
     */
    private String sourceBillNumber;

    /**
     * 来源单据ID
     */
    private Long sourceBillId;

    /**
     * 来源单据分录ID
     */
    private Long sourceBillEntryId;

    /**
     * 单据编号
     */
    private String billno;

    /**
     * 票据号
     */
    private String ticketNumber;

    /**
     * 行号
     */
    private String lineno;

    /**
     * 对方单位
     */
    private String oppUnit;

    /**
     * 对方账号
     */
    private String oppAcctNumber;

    /**
     * 对方开户行
     */
    private String oppBank;

    /**
     * 银行对账标识码
     */
    private String bankCheckFlag;

    /**
     * 批次号
     */
    private String batchNo;

    /**
     * 同步对账
     */
    private String synccheck;

    /**
     * 付款渠道
     */
    private String paychannel;

    /**
     * 手续费承担方
     */
    private String feepayer;

    /**
     * 是否加密
     */
    private boolean isencryption;

    /**
     * 日记账分录
     */
    private List<JournalEntryInfo> entry = new ArrayList<>(4);

    /**
     * 银行对账标识分录
     */
    private List<JournalBankCheckFlagEntryInfo> bankCheckEntity = new ArrayList<>(4);

    /**
     * Reference fields such as this one hold the DynamicObject instance given to the setter, not a
     * copy.
     */
    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public DynamicObject getAccountBank() {
        return accountBank;
    }

    public void setAccountBank(DynamicObject accountBank) {
        this.accountBank = accountBank;
    }

    public DynamicObject getAccountCash() {
        return accountCash;
    }

    public void setAccountCash(DynamicObject accountCash) {
        this.accountCash = accountCash;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public DynamicObject getCashier() {
        return cashier;
    }

    public void setCashier(DynamicObject cashier) {
        this.cashier = cashier;
    }

    public DynamicObject getSettlementType() {
        return settlementType;
    }

    public void setSettlementType(DynamicObject settlementType) {
        this.settlementType = settlementType;
    }

    public String getSettlementNumber() {
        return settlementNumber;
    }

    public void setSettlementNumber(String settlementNumber) {
        this.settlementNumber = settlementNumber;
    }

    /**
     * Starts at zero; returns null only if setDebitAmount was given null.
     */
    public BigDecimal getDebitAmount() {
        return debitAmount;
    }

    public void setDebitAmount(BigDecimal debitAmount) {
        this.debitAmount = debitAmount;
    }

    /**
     * Has the same default of zero as the debit side.
     */
    public BigDecimal getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
    }

    /**
     * Null until set, unlike the debit and credit amounts.
     */
    public BigDecimal getLocalAmount() {
        return localAmount;
    }

    public void setLocalAmount(BigDecimal localAmount) {
        this.localAmount = localAmount;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    /**
     * Stored as given; nothing in this class ties it to the local amount.
     */
    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public BigDecimal getFee() {
        return fee;
    }

    /**
     * The fee defaults to null.
     */
    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    public int getDirection() {
        return direction;
    }

    /**
     * The field's doc says 1 is debit and 2 is credit, but no range check is done. The default of
     * 0 means neither.
     */
    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getSource() {
        return source;
    }

    /**
     * Any int is accepted; the value is 0 until set.
     */
    public void setSource(int source) {
        this.source = source;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getBookDate() {
        return bookDate;
    }

    /**
     * Book date and business date are independent fields; nothing in this class derives one from
     * the other.
     */
    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public Date getTraceDate() {
        return traceDate;
    }

    public void setTraceDate(Date traceDate) {
        this.traceDate = traceDate;
    }

    public Date getRelatedBizDate() {
        return relatedBizDate;
    }

    public void setRelatedBizDate(Date relatedBizDate) {
        this.relatedBizDate = relatedBizDate;
    }

    public Date getAvd() {
        return avd;
    }

    public void setAvd(Date avd) {
        this.avd = avd;
    }

    public Date getPd() {
        return pd;
    }

    public void setPd(Date pd) {
        this.pd = pd;
    }

    public Date getPreparationdate() {
        return preparationdate;
    }

    public void setPreparationdate(Date preparationdate) {
        this.preparationdate = preparationdate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getSourceBillTypeOfSourceBill() {
        return sourceBillTypeOfSourceBill;
    }

    public void setSourceBillTypeOfSourceBill(String sourceBillTypeOfSourceBill) {
        this.sourceBillTypeOfSourceBill = sourceBillTypeOfSourceBill;
    }

    public String getSourceBillNumber() {
        return sourceBillNumber;
    }

    public void setSourceBillNumber(String sourceBillNumber) {
        this.sourceBillNumber = sourceBillNumber;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    /**
     * Boxed Long, null until set.
     */
    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public String getLineno() {
        return lineno;
    }

    public void setLineno(String lineno) {
        this.lineno = lineno;
    }

    public String getOppUnit() {
        return oppUnit;
    }

    public void setOppUnit(String oppUnit) {
        this.oppUnit = oppUnit;
    }

    public String getOppAcctNumber() {
        return oppAcctNumber;
    }

    public void setOppAcctNumber(String oppAcctNumber) {
        this.oppAcctNumber = oppAcctNumber;
    }

    public String getOppBank() {
        return oppBank;
    }

    public void setOppBank(String oppBank) {
        this.oppBank = oppBank;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    /**
     * A plain flag field, separate from the bankCheckEntity list; setting one does not update the
     * other.
     */
    public void setBankCheckFlag(String bankCheckFlag) {
        this.bankCheckFlag = bankCheckFlag;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getSynccheck() {
        return synccheck;
    }

    public void setSynccheck(String synccheck) {
        this.synccheck = synccheck;
    }

    public String getPaychannel() {
        return paychannel;
    }

    public void setPaychannel(String paychannel) {
        this.paychannel = paychannel;
    }

    public String getFeepayer() {
        return feepayer;
    }

    public void setFeepayer(String feepayer) {
        this.feepayer = feepayer;
    }

    /**
     * Defaults to false.
     */
    public boolean getIsencryption() {
        return isencryption;
    }

    public void setIsencryption(boolean isencryption) {
        this.isencryption = isencryption;
    }

    /**
     * Returns the live list, so adding through it changes this object. The list starts empty with
     * a capacity of 4.
     */
    public List<JournalEntryInfo> getEntry() {
        return entry;
    }

    /**
     * Stores the given list by reference; passing null makes getEntry return null.
     */
    public void setEntry(List<JournalEntryInfo> entry) {
        this.entry = entry;
    }

    /**
     * Also returns the live list, which either setter below replaces wholesale.
     */
    public List<JournalBankCheckFlagEntryInfo> getBankCheckEntity() {
        return bankCheckEntity;
    }

    /**
     * 按业务单据的多银行回单分录设置对账标识分录
     */
    public void setBankCheckEntity(DynamicObjectCollection bankCheckEntries) {
        // A null collection yields an empty list, never null.
        List<JournalBankCheckFlagEntryInfo> entries = new ArrayList<>(bankCheckEntries == null ? 0 : bankCheckEntries.size());
        if (bankCheckEntries != null) {
            for (DynamicObject row : bankCheckEntries) {
                String flag = row.getString("ebankcheckflag");
                // Blank or whitespace-only flags are skipped, but kept flags are stored untrimmed.
                // For example, rows "A", " " and null give one row "A".
                if (flag != null && flag.trim().length() > 0) {
                    entries.add(new JournalBankCheckFlagEntryInfo(flag));
                }
            }
        }
        // Replaces any earlier rows rather than appending to them.
        this.bankCheckEntity = entries;
    }

    /**
     * 按逗号分隔的对账标识码设置对账标识分录
     */
    public void setBankCheckEntity(String bankCheckFlags) {
        List<JournalBankCheckFlagEntryInfo> entries = new ArrayList<>(4);
        if (bankCheckFlags != null) {
            // split drops trailing empty pieces, and empty segments are skipped. So "A,,B " gives
            // "A" and "B " with its space kept, while "" gives no rows.
            for (String flag : bankCheckFlags.split(",")) {
                if (flag.trim().length() > 0) {
                    entries.add(new JournalBankCheckFlagEntryInfo(flag));
                }
            }
        }
        // As with the collection overload, the previous list is discarded.
        this.bankCheckEntity = entries;
    }
}
