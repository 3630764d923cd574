/*
 * Carries the payment information sent to the bank-enterprise service to generate a bank payment
 * bill. It holds the source bill's identity, the paying organization, account, bank and currency,
 * two amount totals, four payment-mode flags, a recipient email and the list of PayDetail lines.
 * It is a plain serializable holder with no logic: callers fill it through the setters and read it
 * through the getters. The two totals start at zero and the detail list starts empty rather than
 * null, so a new instance can be summed or iterated without null checks.
 */
package kd.fi.cas.business.ebservice.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 提交银企生成银行付款单据的付款信息
 */
public class PayInfo implements Serializable {

    /**
     * Fixed at 1; changing it makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 付款单据标识
     */
    private String billType;

    /**
     * 付款单据ID
     */
    private Long billId;

    /**
     * 付款单据编号
     */
    private String billNo;

    /**
     * 资金组织ID
     */
    private Long companyId;

    /**
     * 付款账户ID
     */
    private Long payAcctId;

    /**
     * 付款银行ID
     */
    private Long payBankId;

    /**
     * 付款币别ID
     */
    private Long payCurrencyId;

    /**
     * 付款金额
     */
    private BigDecimal totalPayAmt = BigDecimal.ZERO;

    /**
     * 本位币金额
     */
    private BigDecimal totalLocalAmt = BigDecimal.ZERO;

    /**
     * 是否对私支付
     */
    private boolean personalPay;

    /**
     * 是否加密
     */
    private boolean encryption;

    /**
     * 是否跨境支付
     */
    private boolean overseaPay;

    /**
     * 是否代发对私
     */
    private boolean agencyPersonPay;

    /**
     * 收款人邮箱
     */
    private String recEmail;

    /**
     * 付款明细
     */
    private List<PayDetail> payDetails = new ArrayList<>(4);

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getPayAcctId() {
        return payAcctId;
    }

    public void setPayAcctId(Long payAcctId) {
        this.payAcctId = payAcctId;
    }

    public Long getPayBankId() {
        return payBankId;
    }

    public void setPayBankId(Long payBankId) {
        this.payBankId = payBankId;
    }

    public Long getPayCurrencyId() {
        return payCurrencyId;
    }

    public void setPayCurrencyId(Long payCurrencyId) {
        this.payCurrencyId = payCurrencyId;
    }

    /**
     * Returns zero until a setter runs, because the field starts as BigDecimal.ZERO; it is null
     * only if null is explicitly passed to the setter.
     */
    public BigDecimal getTotalPayAmt() {
        return totalPayAmt;
    }

    public void setTotalPayAmt(BigDecimal totalPayAmt) {
        this.totalPayAmt = totalPayAmt;
    }

    public BigDecimal getTotalLocalAmt() {
        return totalLocalAmt;
    }

    /**
     * Like setTotalPayAmt, stores the value as given, so passing null replaces the zero default.
     */
    public void setTotalLocalAmt(BigDecimal totalLocalAmt) {
        this.totalLocalAmt = totalLocalAmt;
    }

    /**
     * The four payment-mode flags are primitive booleans and read false until set.
     */
    public boolean isPersonalPay() {
        return personalPay;
    }

    public void setPersonalPay(boolean personalPay) {
        this.personalPay = personalPay;
    }

    public boolean isEncryption() {
        return encryption;
    }

    public void setEncryption(boolean encryption) {
        this.encryption = encryption;
    }

    public boolean isOverseaPay() {
        return overseaPay;
    }

    public void setOverseaPay(boolean overseaPay) {
        this.overseaPay = overseaPay;
    }

    public boolean isAgencyPersonPay() {
        return agencyPersonPay;
    }

    public void setAgencyPersonPay(boolean agencyPersonPay) {
        this.agencyPersonPay = agencyPersonPay;
    }

    public String getRecEmail() {
        return recEmail;
    }

    public void setRecEmail(String recEmail) {
        this.recEmail = recEmail;
    }

    /**
     * Returns the held list itself, so adding to the returned list changes this object's details.
     */
    public List<PayDetail> getPayDetails() {
        return payDetails;
    }

    /**
     * Stores the given reference; a null here replaces the empty default list.
     */
    public void setPayDetails(List<PayDetail> payDetails) {
        this.payDetails = payDetails;
    }
}
