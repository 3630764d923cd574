/*
 * Holds one imported bank statement line, or the totals row of a statement set, with the file
 * balances, the system opening balance, the calculated closing balance and a check result. No
 * balance is computed here; every value, including result, is set from outside.
 */
package kd.fi.cas.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 银行对账单导入的明细及统计信息
 */
public class BankStatementDetail {

    /**
     * 银行账号
     */
    private String bankAccountNumber;

    /**
     * 币别编码
     */
    private String currencyNumber;

    /**
     * 开始日期
     */
    private Date beginDate;

    /**
     * 借方金额
     */
    private BigDecimal debitamount;

    /**
     * 贷方金额
     */
    private BigDecimal creditamount;

    /**
     * 文件期初余额
     */
    private BigDecimal fileFristBalance;

    /**
     * 文件期末余额
     */
    private BigDecimal fileLastBalance;

    /**
     * 系统期初余额
     */
    private BigDecimal sysFristBalance;

    /**
     * 计算期末余额
     */
    private BigDecimal calcLastBalance;

    /**
     * 检查结果
     */
    private String result;

    public String getBankAccountNumber() {
        return bankAccountNumber;
    }

    public void setBankAccountNumber(String bankAccountNumber) {
        this.bankAccountNumber = bankAccountNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    /**
     * Unlike AccountAmount, debit and credit have no zero default and are null until set.
     */
    public BigDecimal getDebitamount() {
        return debitamount;
    }

    public void setDebitamount(BigDecimal debitamount) {
        this.debitamount = debitamount;
    }

    public BigDecimal getCreditamount() {
        return creditamount;
    }

    public void setCreditamount(BigDecimal creditamount) {
        this.creditamount = creditamount;
    }

    /**
     * The file balances come from the statement file, while the system opening balance and
     * calculated closing balance are held next to them so the two can be compared.
     */
    public BigDecimal getFileFristBalance() {
        return fileFristBalance;
    }

    public void setFileFristBalance(BigDecimal fileFristBalance) {
        this.fileFristBalance = fileFristBalance;
    }

    public BigDecimal getFileLastBalance() {
        return fileLastBalance;
    }

    public void setFileLastBalance(BigDecimal fileLastBalance) {
        this.fileLastBalance = fileLastBalance;
    }

    public BigDecimal getSysFristBalance() {
        return sysFristBalance;
    }

    public void setSysFristBalance(BigDecimal sysFristBalance) {
        this.sysFristBalance = sysFristBalance;
    }

    public BigDecimal getCalcLastBalance() {
        return calcLastBalance;
    }

    public void setCalcLastBalance(BigDecimal calcLastBalance) {
        this.calcLastBalance = calcLastBalance;
    }

    /**
     * The result is free text, with no fixed set of values.
     */
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
