/*
 * Serializable payee detail for one payment entry sent to the bank service. It covers payee and
 * bank identity, amount and purpose, region, schedule and fee terms, cross-border routing through
 * a proxy bank, and cheque fields. Every field is a plain property with no validation, defaults or
 * conversion, so any field left unset reads back as null.
 */
package kd.fi.cas.business.ebservice.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 提交银企的付款明细（收款人信息）
 */
public class PayDetail implements Serializable {

    /**
     * A fixed version id keeps serialized details readable while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 分录ID
     */
    private String entryId;

    /**
     * 收款人名称
     */
    private String recName;

    /**
     * 收款账号
     */
    private String recBankAcct;

    /**
     * 收款银行
     */
    private String recBankName;

    /**
     * 收款银行联行号
     */
    private String recBankNum;

    /**
     * 金额
     */
    private BigDecimal recAmount;

    /**
     * 用途
     */
    private String remark;

    /**
     * 国家ID
     */
    private Long country;

    /**
     * 省份
     */
    private String province;

    /**
     * 城市
     */
    private String city;

    /**
     * 收款人邮箱
     */
    private String recEmail;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 期望付款日期
     */
    private Date expectDate;

    /**
     * 费用承担方
     */
    private String feePayer;

    /**
     * 费用币别ID
     */
    private Long feeCurrency;

    /**
     * 付款方式
     */
    private String payMethod;

    /**
     * 收款行SWIFT CODE
     */
    private String recSwiftCode;

    /**
     * 服务级别
     */
    private String serviceLevel;

    /**
     * 约定汇率
     */
    private BigDecimal agreeRate;

    /**
     * 合同号
     */
    private String contractNo;

    /**
     * 寄送方式
     */
    private String sendWay;

    /**
     * 支票类型
     */
    private String checkType;

    /**
     * 支票用途
     */
    private String checkUsage;

    /**
     * 结算方式
     */
    private String settlementMethod;

    /**
     * 代理行账号
     */
    private String proxyAcctNo;

    /**
     * 代理行账号名称
     */
    private String proxyAcctName;

    /**
     * 代理行所在国家
     */
    private String proxyBankCountry;

    /**
     * 代理行所在地区
     */
    private String proxyBankArea;

    /**
     * 代理行SWIFT CODE
     */
    private String proxySwiftCode;

    /**
     * 代理行名称
     */
    private String proxyBankName;

    /**
     * 代理行地址
     */
    private String proxyBankAddress;

    /**
     * 收款行地址
     */
    private String recBankAddress;

    /**
     * 收款行路由号
     */
    private String recRoutingNum;

    /**
     * 用途（中文）
     */
    private String useCN;

    /**
     * 费用承担账号
     */
    private String payerFeeAcctNo;

    /**
     * 交易用途
     */
    private String transRemarks;

    /**
     * The entry id is held as a string, unlike the Long ids used for country and fee currency.
     */
    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public String getRecName() {
        return recName;
    }

    public void setRecName(String recName) {
        this.recName = recName;
    }

    /**
     * The account number is text, so leading zeros are kept as entered.
     */
    public String getRecBankAcct() {
        return recBankAcct;
    }

    public void setRecBankAcct(String recBankAcct) {
        this.recBankAcct = recBankAcct;
    }

    public String getRecBankName() {
        return recBankName;
    }

    public void setRecBankName(String recBankName) {
        this.recBankName = recBankName;
    }

    public String getRecBankNum() {
        return recBankNum;
    }

    public void setRecBankNum(String recBankNum) {
        this.recBankNum = recBankNum;
    }

    /**
     * The amount is returned as stored, with no scale, rounding or sign check; a null stays null.
     */
    public BigDecimal getRecAmount() {
        return recAmount;
    }

    public void setRecAmount(BigDecimal recAmount) {
        this.recAmount = recAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Country is a Long id, while proxyBankCountry below is free text; this class does not link
     * the two.
     */
    public Long getCountry() {
        return country;
    }

    public void setCountry(Long country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRecEmail() {
        return recEmail;
    }

    public void setRecEmail(String recEmail) {
        this.recEmail = recEmail;
    }

    /**
     * The mobile number is a string, so formatting such as a leading plus sign is kept.
     */
    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * The getter returns the stored Date object itself, so changing it later also changes this
     * detail.
     */
    public Date getExpectDate() {
        return expectDate;
    }

    /**
     * Stores the given Date object itself, not a copy.
     */
    public void setExpectDate(Date expectDate) {
        this.expectDate = expectDate;
    }

    public String getFeePayer() {
        return feePayer;
    }

    public void setFeePayer(String feePayer) {
        this.feePayer = feePayer;
    }

    /**
     * An id, unlike feePayer beside it, which is a plain string.
     */
    public Long getFeeCurrency() {
        return feeCurrency;
    }

    public void setFeeCurrency(Long feeCurrency) {
        this.feeCurrency = feeCurrency;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    /**
     * Free text; the code format is not checked.
     */
    public String getRecSwiftCode() {
        return recSwiftCode;
    }

    public void setRecSwiftCode(String recSwiftCode) {
        this.recSwiftCode = recSwiftCode;
    }

    public String getServiceLevel() {
        return serviceLevel;
    }

    public void setServiceLevel(String serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    /**
     * The agreed rate is a BigDecimal with no check on sign or scale.
     */
    public BigDecimal getAgreeRate() {
        return agreeRate;
    }

    public void setAgreeRate(BigDecimal agreeRate) {
        this.agreeRate = agreeRate;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getSendWay() {
        return sendWay;
    }

    public void setSendWay(String sendWay) {
        this.sendWay = sendWay;
    }

    /**
     * Cheque type and usage are strings; nothing here ties them to payMethod or settlementMethod.
     */
    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public String getCheckUsage() {
        return checkUsage;
    }

    public void setCheckUsage(String checkUsage) {
        this.checkUsage = checkUsage;
    }

    public String getSettlementMethod() {
        return settlementMethod;
    }

    public void setSettlementMethod(String settlementMethod) {
        this.settlementMethod = settlementMethod;
    }

    /**
     * The seven proxy-bank fields are independent strings; nothing here requires them to be filled
     * together.
     */
    public String getProxyAcctNo() {
        return proxyAcctNo;
    }

    public void setProxyAcctNo(String proxyAcctNo) {
        this.proxyAcctNo = proxyAcctNo;
    }

    public String getProxyAcctName() {
        return proxyAcctName;
    }

    public void setProxyAcctName(String proxyAcctName) {
        this.proxyAcctName = proxyAcctName;
    }

    public String getProxyBankCountry() {
        return proxyBankCountry;
    }

    public void setProxyBankCountry(String proxyBankCountry) {
        this.proxyBankCountry = proxyBankCountry;
    }

    public String getProxyBankArea() {
        return proxyBankArea;
    }

    public void setProxyBankArea(String proxyBankArea) {
        this.proxyBankArea = proxyBankArea;
    }

    public String getProxySwiftCode() {
        return proxySwiftCode;
    }

    public void setProxySwiftCode(String proxySwiftCode) {
        this.proxySwiftCode = proxySwiftCode;
    }

    public String getProxyBankName() {
        return proxyBankName;
    }

    public void setProxyBankName(String proxyBankName) {
        this.proxyBankName = proxyBankName;
    }

    public String getProxyBankAddress() {
        return proxyBankAddress;
    }

    public void setProxyBankAddress(String proxyBankAddress) {
        this.proxyBankAddress = proxyBankAddress;
    }

    public String getRecBankAddress() {
        return recBankAddress;
    }

    public void setRecBankAddress(String recBankAddress) {
        this.recBankAddress = recBankAddress;
    }

    /**
     * The routing number is free text, kept apart from recBankNum; neither is checked against the
     * other.
     */
    public String getRecRoutingNum() {
        return recRoutingNum;
    }

    public void setRecRoutingNum(String recRoutingNum) {
        this.recRoutingNum = recRoutingNum;
    }

    /**
     * useCN and remark are separate strings; setting one does not fill the other.
     */
    public String getUseCN() {
        return useCN;
    }

    public void setUseCN(String useCN) {
        this.useCN = useCN;
    }

    /**
     * The fee account is not tied to feePayer or feeCurrency by this class.
     */
    public String getPayerFeeAcctNo() {
        return payerFeeAcctNo;
    }

    public void setPayerFeeAcctNo(String payerFeeAcctNo) {
        this.payerFeeAcctNo = payerFeeAcctNo;
    }

    /**
     * transRemarks is also independent of remark and useCN.
     */
    public String getTransRemarks() {
        return transRemarks;
    }

    public void setTransRemarks(String transRemarks) {
        this.transRemarks = transRemarks;
    }
}
