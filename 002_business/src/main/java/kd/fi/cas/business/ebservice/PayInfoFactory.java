/*
 * Converts cash-management payment bills (cas_paybill) and agent payment bills (cas_agentpaybill)
 * into one of two outputs: PayInfo beans with PayDetail rows, or new bank-side bill objects
 * (bei_bankpaybill and bei_bankagentpay). Each converter first gathers the proxy banks named by
 * cross-border bills and batch-loads them, then loops over the source bills and copies fields into
 * a new target. The proxy account numbers and proxy countries of those banks are also
 * batch-loaded. The agent-bill converters and createPaymentBillInfo resolve proxy details from
 * these loads, while transPayBillToBankPayBill reads proxy details from fields on the bill itself.
 * Bills flagged iscrosspay get SWIFT, fee, proxy-bank and exchange data, and other bills get plain
 * payee bank data. Both bank-bill converters end with dealExPropValue, which lets extension
 * plugins add ISV-prefixed properties keyed by the source bill id.
 */
package kd.fi.cas.business.ebservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.ebservice.bean.PayDetail;
import kd.fi.cas.business.ebservice.bean.PayInfo;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ProceedsTypeEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BeiParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.fi.cas.extpoint.paybill.IGenBankBillSDKService;

/**
 * The class has only static methods and no fields, so calls share no state; each call loads the
 * reference data it needs for the bills it is given.
 */
public class PayInfoFactory {

    /**
     * 将单据转换为PayInfo
     * @param payBillList 单据对象列表
     */
    public static List<PayInfo> createPayInfo(List<DynamicObject> payBillList) {
        // An empty input returns an immutable empty list before the first element is read, so
        // get(0) below never runs on an empty list.
        if(payBillList.size() == 0) return Collections.emptyList();
        // Only the first bill's entity name picks the converter, so a mixed list is handed whole
        // to that converter.
        String billName = payBillList.get(0).getDataEntityType().getName();
        if("cas_paybill".equals(billName)){
            return createPaymentBillInfo(payBillList);
        } else if("cas_agentpaybill".equals(billName)){
            return createAgentPayBillInfo(payBillList);
        }

        // Any entity name other than the two handled ones raises KDBizException, with the name
        // formatted into the localized message.
        throw new KDBizException(String.format(ResManager.loadKDString("不支持的付款单据类型: %s", "PayInfoFactory_0", "fi-cas-business"), billName));
    }

    /**
     * Builds one PayInfo per agent payment bill and gives it one PayDetail per row of the bill's
     * "entry" collection.
     */
    public static List<PayInfo> createAgentPayBillInfo(List<DynamicObject> agentPayBillList) {
        // Only cross-border bills that name a proxy bank contribute an id, and the set removes
        // duplicates, so two bills sharing a proxy bank load it once.
        Set<Long> proxyBankSet = agentPayBillList.stream()
                .filter(o -> o.getBoolean("iscrosspay"))
                .map(o -> o.getDynamicObject("payproxybank"))
                .filter(Objects::nonNull)
                .map(o -> ((Long) o.getPkValue()))
                .collect(Collectors.toSet());

        // The loaded proxy banks are keyed by primary key, and the per-bill loop below looks them
        // up with the Long id taken from each bill's proxy bank reference.
        Map<Object, DynamicObject> proxyBankMap = BusinessDataServiceHelper.loadFromCache(proxyBankSet.stream().filter(Objects::nonNull).toArray(),
                "bei_proxybank");

        // 一次批量查询所有代理行账号信息，减少查询数据库
        List<String> proxyAcctNumberList = proxyBankMap.values().stream()
                .map(o -> o.getString("proxyacct"))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // Only bankaccountnumber and acctname are selected, joined with a comma into the field
        // list, because the loop needs nothing else from these accounts.
        DynamicObject[] proxyAcctArr = BusinessDataServiceHelper.load("bd_accountbanks", String.join(",", "bankaccountnumber", "acctname"),
                new QFilter[]{new QFilter("bankaccountnumber", "in", proxyAcctNumberList)});
        // Accounts are indexed by account number so the loop can turn a proxy bank's proxyacct
        // into an account record; if two accounts share a number, the later one in the array wins.
        Map<String, DynamicObject> proxyAcctMap = new HashMap<>(proxyAcctArr.length);
        for(DynamicObject acct : proxyAcctArr){
            proxyAcctMap.put(acct.getString("bankaccountnumber"), acct);
        }

        // Collects the country ids of the loaded proxy banks so their full country records can be
        // fetched in one cache call.
        Set<Long> proxyCountryIdSet = proxyBankMap.values().stream()
                .map(o -> o.getDynamicObject("country"))
                .filter(Objects::nonNull)
                .map(o -> ((Long) o.getPkValue()))
                .collect(Collectors.toSet());

        Map<Object, DynamicObject> proxyCountryMap = BusinessDataServiceHelper.loadFromCache(proxyCountryIdSet.stream().filter(Objects::nonNull).toArray(),
                "bd_country");

        // Presized to the bill count because exactly one PayInfo is added per bill.
        List<PayInfo> payInfoList = new ArrayList<>(agentPayBillList.size());
        for (DynamicObject agentPayBill : agentPayBillList) {
            PayInfo payInfo = new PayInfo();
            // This flag drives both the proxy lookup below and the branch inside the entry loop.
            boolean isOverseaPay = agentPayBill.getBoolean("iscrosspay");

            // The org, payer account and currency references are read without null checks, so each
            // agent bill must have all three set.
            payInfo.setCompanyId(((Long) agentPayBill.getDynamicObject("org").getPkValue()));
            payInfo.setPayAcctId(((Long) agentPayBill.getDynamicObject("payeracctbank").getPkValue()));
            payInfo.setPayCurrencyId(((Long) agentPayBill.getDynamicObject("currency").getPkValue()));
            // Totals come from the header fields payamount and localamt; they are not summed from
            // the entry amounts.
            payInfo.setTotalPayAmt(agentPayBill.getBigDecimal("payamount"));
            payInfo.setTotalLocalAmt(agentPayBill.getBigDecimal("localamt"));
            payInfo.setBillNo(agentPayBill.getString("billno"));
            payInfo.setBillId(((Long)agentPayBill.getPkValue()));
            payInfo.setPersonalPay(agentPayBill.getBoolean("ispersonpay"));
            payInfo.setEncryption(agentPayBill.getBoolean("isencryption"));
            payInfo.setOverseaPay(isOverseaPay);
            payInfo.setAgencyPersonPay(agentPayBill.getBoolean("isagencypersonpay"));
            payInfo.setBillType("cas_agentpaybill");

            DynamicObjectCollection entryList = agentPayBill.getDynamicObjectCollection("entry");
            List<PayDetail> payDetailList = new ArrayList<>();
            // These three stay null for domestic bills and for cross-border bills without a proxy
            // bank, and the entry loop checks proxyBank before using any proxy data.
            DynamicObject proxyBank = null;
            DynamicObject proxyAcct = null;
            DynamicObject proxyCountry = null;
            if(isOverseaPay){
                proxyBank = agentPayBill.getDynamicObject("payproxybank");
                if(proxyBank != null){
                    Long proxyBankId = ((Long) proxyBank.getPkValue());
                    // The bill's reference is swapped for the fully loaded record from the batch
                    // map, which carries proxyacct, country, swift_code, bankname and address.
                    proxyBank = proxyBankMap.get(proxyBankId);

                    String proxyAcctNumber = proxyBank.getString("proxyacct");
                    // Null when no bd_accountbanks row has this number; the entry loop then uses
                    // the opening org name as the proxy account name.
                    proxyAcct = proxyAcctMap.get(proxyAcctNumber);

                    proxyCountry = proxyBank.getDynamicObject("country");
                    if(proxyCountry != null){
                        Long countryId = ((Long) proxyCountry.getPkValue());
                        // The country reference is swapped for the cached country record, which is
                        // where simplespell is read below.
                        proxyCountry = proxyCountryMap.get(countryId);
                    }
                }
            }
            // Each entry row yields one PayDetail, so a bill with no entries yields a PayInfo with
            // an empty detail list.
            for(DynamicObject entry : entryList){
                PayDetail payDetail = new PayDetail();
                payDetail.setRecName(entry.getString("payeename"));
                payDetail.setRecBankAcct(entry.getString("payeeacctbank"));
                payDetail.setRecBankName(entry.getString("payeebankname"));
                payDetail.setRecBankNum(entry.getString("payeebanknumber"));
                // Entry amounts are held encoded in e_encryptamount and are turned back into a
                // number by AgentPayBillHelper.decodeAmount before they go into the detail.
                payDetail.setRecAmount(AgentPayBillHelper.decodeAmount((String) entry.get("e_encryptamount")));
                payDetail.setRemark(entry.getString("e_remark"));
                payDetail.setProvince(entry.getString("recprovince"));
                payDetail.setCity(entry.getString("reccity"));
                // The entry's own id is kept as a string so each detail can be traced back to its
                // source row.
                payDetail.setEntryId(entry.getString("id"));
                payDetail.setRecEmail(entry.getString("recemail"));

                // Cross-border details mix header values (fee payer, fee currency, service level,
                // agreed rate, contract number, settlement method), which are copied into every
                // detail, with values read from the entry row.
                if(isOverseaPay){
                    //国家
                    DynamicObject recCountry = entry.getDynamicObject("reccountry");
                    if(recCountry != null){
                        payDetail.setCountry(((Long) recCountry.getPkValue()));
                    }
                    //费用承担方
                    payDetail.setFeePayer(agentPayBill.getString("feepayer"));
                    //收费币别
                    DynamicObject feeCurrency = agentPayBill.getDynamicObject("feecurrency");
                    if(feeCurrency != null){
                        payDetail.setFeeCurrency(((Long) feeCurrency.getPkValue()));;
                    }
                    //付款方式
                    payDetail.setPayMethod(entry.getString("paymethod"));
                    //收款人SWIFT CODE
                    payDetail.setRecSwiftCode(entry.getString("recswiftcode"));
                    //服务级别
                    payDetail.setServiceLevel(agentPayBill.getString("serlevel"));
                    //约定汇率
                    payDetail.setAgreeRate(agentPayBill.getBigDecimal("agreedrate"));
                    //外汇合同号
                    payDetail.setContractNo(agentPayBill.getString("contractno"));
                    //邮寄方式
                    payDetail.setSendWay(entry.getString("sendway"));
                    //支票类型
                    payDetail.setCheckType(entry.getString("checktype"));
                    //支票用途
                    payDetail.setCheckUsage(entry.getString("checkuse"));
                    //结算方式
                    payDetail.setSettlementMethod(agentPayBill.getString("settlementmethod"));
                    //手机号码
                    payDetail.setMobile(entry.getString("mobile"));

                    // Proxy fields are only filled when the bill names a proxy bank; otherwise
                    // they stay unset on the detail.
                    if(proxyBank != null){
                        //代理账号信息
                        //代理行账号
                        payDetail.setProxyAcctNo(proxyBank.getString("proxyacct"));

                        // The name is taken in this order: the acctname of the matching
                        // bd_accountbanks record, then the bill's opening org name, and it stays
                        // null if neither exists.
                        String proxyAcctName = null;
                        if(proxyAcct != null){
                            // 基础资料的账号名称
                            proxyAcctName = proxyAcct.getString("acctname");
                        } else {
                            // 开户组织名称
                            DynamicObject openOrg = agentPayBill.getDynamicObject("openorg");
                            if(openOrg != null){
                                proxyAcctName = openOrg.getString("name");
                            }
                        }
                        //代理账号名称
                        payDetail.setProxyAcctName(proxyAcctName);

                        if(proxyCountry != null){
                            // The same simplespell value is written as both proxy bank country and
                            // proxy bank area.
                            String proxyCountryName = proxyCountry.getString("simplespell");
                            //代理行所在国家
                            payDetail.setProxyBankCountry(proxyCountryName);
                            //代理行所在地区
                            payDetail.setProxyBankArea(proxyCountryName);
                        }

                        //代理所在SWIFT CODE
                        payDetail.setProxySwiftCode(proxyBank.getString("swift_code"));

                        //代理行名称
                        payDetail.setProxyBankName(proxyBank.getDynamicObject("bankname").getLocaleString("name").getLocaleValue());

                        //代理行地址
                        payDetail.setProxyBankAddress(proxyBank.getString("address"));
                    }
                    //收款人银行地址
                    payDetail.setRecBankAddress(entry.getString("recbankaddress"));
                    //收款人路由号
                    payDetail.setRecRoutingNum(entry.getString("recroutingnum"));

                    // 跨境交易类型
                    String overseaPayType =  agentPayBill.getDynamicObject("crosstrantype").getLocaleString("name").getLocaleValue();
                    // For cross-border details, useCN is the localized name of the bill's
                    // crosstrantype, which is read without a null check, so cross-border bills
                    // must carry it.
                    payDetail.setUseCN(overseaPayType);

                    //支付交易收款人费用承担账号
                    DynamicObject feeAcct = agentPayBill.getDynamicObject("feeactbank");
                    // The fee account number is only set when the bill names a fee-bearing
                    // account.
                    if(feeAcct != null) {
                        payDetail.setPayerFeeAcctNo(feeAcct.getString("number"));
                    }
                    //银行交易用途
                    DynamicObject transType = entry.getDynamicObject("transtype");
                    if(transType != null){
                        payDetail.setTransRemarks(transType.getLocaleString("name").getLocaleValue());
                    }
                } else {
                    // For domestic bills, useCN comes from the bill type name: a name containing
                    // the localized word for wages yields that word, otherwise one containing the
                    // word for reimbursement yields that one, and any other name leaves useCN
                    // unset.
                    DynamicObject billType = agentPayBill.getDynamicObject("billtype");
                    if (billType != null){
                        String billTypeName = billType.getString("name");
                        // The wages test runs first, so a bill type name containing both words
                        // yields the wages value; the words come from the resource bundle, so the
                        // match follows the current language.
                        if(billTypeName.contains(ResManager.loadKDString("工资", "PayInfoFactory_1", "fi-cas-business"))){
                            payDetail.setUseCN(ResManager.loadKDString("工资", "PayInfoFactory_1", "fi-cas-business"));
                        } else if(billTypeName.contains(ResManager.loadKDString("报销", "PayInfoFactory_2", "fi-cas-business"))){
                            payDetail.setUseCN(ResManager.loadKDString("报销", "PayInfoFactory_2", "fi-cas-business"));
                        }
                    }
                }

                payDetailList.add(payDetail);
            }

            // The detail list is attached only after every entry has been converted.
            payInfo.setPayDetails(payDetailList);
            payInfoList.add(payInfo);
        }

        return payInfoList;
    }


    /**
     * Builds one PayInfo per payment bill with exactly one PayDetail, because a payment bill
     * carries its payee data on the header instead of in entry rows.
     */
    public static List<PayInfo> createPaymentBillInfo(List<DynamicObject> paymentBillList) {
        // This uses the same batch preload of proxy banks, proxy accounts and proxy countries as
        // createAgentPayBillInfo, so each bill's proxy data is resolved from memory.
        Set<Long> proxyBankSet = paymentBillList.stream()
                .filter(o -> o.getBoolean("iscrosspay"))
                .map(o -> o.getDynamicObject("payproxybank"))
                .filter(Objects::nonNull)
                .map(o -> ((Long) o.getPkValue()))
                .collect(Collectors.toSet());

        Map<Object, DynamicObject> proxyBankMap = BusinessDataServiceHelper.loadFromCache(proxyBankSet.stream().filter(Objects::nonNull).toArray(),
                "bei_proxybank");

        // 一次批量查询所有代理行账号信息，减少查询数据库
        List<String> proxyAcctNumberList = proxyBankMap.values().stream()
                .map(o -> o.getString("proxyacct"))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        DynamicObject[] proxyAcctArr = BusinessDataServiceHelper.load("bd_accountbanks", String.join(",", "bankaccountnumber", "acctname"),
                new QFilter[]{new QFilter("bankaccountnumber", "in", proxyAcctNumberList)});
        Map<String, DynamicObject> proxyAcctMap = new HashMap<>(proxyAcctArr.length);
        for(DynamicObject acct : proxyAcctArr){
            proxyAcctMap.put(acct.getString("bankaccountnumber"), acct);
        }

        Set<Long> proxyCountryIdSet = proxyBankMap.values().stream()
                .map(o -> o.getDynamicObject("country"))
                .filter(Objects::nonNull)
                .map(o -> ((Long) o.getPkValue()))
                .collect(Collectors.toSet());

        Map<Object, DynamicObject> proxyCountryMap = BusinessDataServiceHelper.loadFromCache(proxyCountryIdSet.stream().filter(Objects::nonNull).toArray(),
                "bd_country");

        List<PayInfo> payInfoList = new ArrayList<>(paymentBillList.size());
        for (DynamicObject paymentBill : paymentBillList) {
            PayInfo payInfo = new PayInfo();
            boolean isOverseaPay = paymentBill.getBoolean("iscrosspay");

            payInfo.setCompanyId(((Long) paymentBill.getDynamicObject("org").getPkValue()));
            payInfo.setPayAcctId(((Long) paymentBill.getDynamicObject("payeracctbank").getPkValue()));
            // Unlike the agent path, the payer bank id is also set; like org, account and
            // currency, it is read without a null check.
            payInfo.setPayBankId(((Long) paymentBill.getDynamicObject("payerbank").getPkValue()));
            payInfo.setPayCurrencyId(((Long) paymentBill.getDynamicObject("currency").getPkValue()));
            // actpayamt is used both as the PayInfo total and as the single detail's amount, so
            // the two always match.
            payInfo.setTotalPayAmt(paymentBill.getBigDecimal("actpayamt"));
            payInfo.setTotalLocalAmt(paymentBill.getBigDecimal("localamt"));
            payInfo.setBillNo(paymentBill.getString("billno"));
            payInfo.setBillId(((Long)paymentBill.getPkValue()));
            payInfo.setPersonalPay(paymentBill.getBoolean("ispersonpay"));
            // Payment bill amounts are read as plain decimals, so encryption is always false here.
            payInfo.setEncryption(false);
            payInfo.setOverseaPay(isOverseaPay);
            payInfo.setBillType("cas_paybill");
            // The receiver email goes on the PayInfo here, whereas the agent path sets it on each
            // PayDetail.
            payInfo.setRecEmail(paymentBill.getString("recemail"));

            DynamicObject proxyBank = null;
            DynamicObject proxyAcct = null;
            DynamicObject proxyCountry = null;
            if(isOverseaPay){
                proxyBank = paymentBill.getDynamicObject("payproxybank");
                if(proxyBank != null){
                    Long proxyBankId = ((Long) proxyBank.getPkValue());
                    // As in the agent path, the bill's reference is swapped for the fully loaded
                    // proxy bank from the batch map.
                    proxyBank = proxyBankMap.get(proxyBankId);

                    String proxyAcctNumber = proxyBank.getString("proxyacct");
                    proxyAcct = proxyAcctMap.get(proxyAcctNumber);

                    proxyCountry = proxyBank.getDynamicObject("country");
                    if(proxyCountry != null){
                        Long countryId = ((Long) proxyCountry.getPkValue());
                        proxyCountry = proxyCountryMap.get(countryId);
                    }
                }
            }

            List<PayDetail> payDetailList = new ArrayList<>();
            PayDetail payDetail = new PayDetail();
            // The payee name is read from recaccbankname and the payee account from payeebanknum.
            payDetail.setRecName(paymentBill.getString("recaccbankname"));
            payDetail.setRecBankAcct(paymentBill.getString("payeebanknum"));
            payDetail.setRecBankName(paymentBill.getString("payeebankname"));
            payDetail.setRecBankNum(paymentBill.getString("recbanknumber"));
            payDetail.setRecAmount(paymentBill.getBigDecimal("actpayamt"));
            payDetail.setRemark(paymentBill.getString("usage"));

            // The receiving country is set for domestic and cross-border bills alike, while the
            // agent path sets it only for cross-border payments.
            DynamicObject recCountry = paymentBill.getDynamicObject("reccountry");
            if(recCountry != null){
                payDetail.setCountry(((Long) recCountry.getPkValue()));
            }
            payDetail.setProvince(paymentBill.getString("recprovince"));
            payDetail.setCity(paymentBill.getString("reccity"));
            // The bill's own id is used as the entry id because the single detail is built from
            // the header.
            payDetail.setEntryId(paymentBill.getString("id"));
            //计划付款日期
            payDetail.setExpectDate(paymentBill.getDate("expectdate"));
            // The cross-border fields match the agent path, but here every one of them is read
            // from the bill header.
            if(isOverseaPay){
                payDetail.setFeePayer(paymentBill.getString("feepayer"));
                DynamicObject feeCurrency = paymentBill.getDynamicObject("feecurrency");
                if(feeCurrency != null){
                    payDetail.setFeeCurrency(((Long) feeCurrency.getPkValue()));;
                }
                payDetail.setPayMethod(paymentBill.getString("paymethod"));
                payDetail.setRecSwiftCode(paymentBill.getString("recswiftcode"));
                payDetail.setServiceLevel(paymentBill.getString("serlevel"));
                payDetail.setAgreeRate(paymentBill.getBigDecimal("agreedrate"));
                payDetail.setContractNo(paymentBill.getString("contractno"));
                payDetail.setSendWay(paymentBill.getString("sendway"));
                payDetail.setCheckType(paymentBill.getString("checktype"));
                payDetail.setCheckUsage(paymentBill.getString("checkuse"));
                payDetail.setSettlementMethod(paymentBill.getString("settlementmethod"));
                //手机号码
                payDetail.setMobile(paymentBill.getString("mobile"));

                if(proxyBank != null){
                    payDetail.setProxyAcctNo(proxyBank.getString("proxyacct"));

                    // Same name order as the agent path: the account record's acctname, then the
                    // opening org name, then null.
                    String proxyAcctName = null;
                    if(proxyAcct != null){
                        proxyAcctName = proxyAcct.getString("acctname");
                    } else {
                        DynamicObject openOrg = paymentBill.getDynamicObject("openorg");
                        if(openOrg != null){
                            proxyAcctName = openOrg.getString("name");
                        }
                    }
                    payDetail.setProxyAcctName(proxyAcctName);
                    if(proxyCountry != null){
                        String proxyCountryName = proxyCountry.getString("simplespell");
                        payDetail.setProxyBankCountry(proxyCountryName);
                        payDetail.setProxyBankArea(proxyCountryName);
                    }

                    payDetail.setProxySwiftCode(proxyBank.getString("swift_code"));
                    payDetail.setProxyBankName(proxyBank.getDynamicObject("bankname").getLocaleString("name").getLocaleValue());
                    payDetail.setProxyBankAddress(proxyBank.getString("address"));
                }
                payDetail.setRecBankAddress(paymentBill.getString("recbankaddress"));
                payDetail.setRecRoutingNum(paymentBill.getString("recroutingnum"));

                // 跨境交易类型
                String overseaPayType =  paymentBill.getDynamicObject("crosstrantype").getLocaleString("name").getLocaleValue();
                // crosstrantype is read without a null check, so every cross-border payment bill
                // needs it set.
                payDetail.setUseCN(overseaPayType);

                //支付交易收款人费用承担账号
                DynamicObject feeAcct = paymentBill.getDynamicObject("feeactbank");
                if(feeAcct != null) {
                    payDetail.setPayerFeeAcctNo(feeAcct.getString("number"));
                }
                //银行交易用途
                DynamicObject transType = paymentBill.getDynamicObject("transtype");
                if(transType != null){
                    // The transaction purpose is stored here as the localized name of transtype,
                    // whereas transPayBillToBankPayBill stores its number.
                    payDetail.setTransRemarks(transType.getLocaleString("name").getLocaleValue());
                }
            }
            // The detail list always holds exactly this one detail.
            payDetailList.add(payDetail);

            payInfo.setPayDetails(payDetailList);
            payInfoList.add(payInfo);
        }

        return payInfoList;
    }


    /**
     * 将付款单转换为银行付款单
     * @param payInfoList 付款单列表
     */
    public static List<DynamicObject> transPayBillToBankPayBill(List<DynamicObject> payInfoList){
        // Creates one new bei_bankpaybill object per payment bill without saving it, in the same
        // order as the input list.
        List<DynamicObject> billList = new ArrayList<>(payInfoList.size());

        Set<Long> proxyBankSet = payInfoList.stream()
                .filter(o -> o.getBoolean("iscrosspay"))
                .map(o -> o.getDynamicObject("payproxybank"))
                .filter(Objects::nonNull)
                .map(o -> ((Long) o.getPkValue()))
                .collect(Collectors.toSet());

        Map<Object, DynamicObject> proxyBankMap = BusinessDataServiceHelper.loadFromCache(proxyBankSet.stream().filter(Objects::nonNull).toArray(),
                "bei_proxybank");

        // 一次批量查询所有代理行账号信息，减少查询数据库
        List<String> proxyAcctNumberList = proxyBankMap.values().stream()
                .map(o -> o.getString("proxyacct"))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        BusinessDataServiceHelper.load("bd_accountbanks", String.join("bankaccountnumber", "acctname"),
                new QFilter[]{new QFilter("bankaccountnumber", "in", proxyAcctNumberList)});

        Set<Long> proxyCountryIdSet = proxyBankMap.values().stream()
                .map(o -> o.getDynamicObject("country"))
                .filter(Objects::nonNull)
                .map(o -> ((Long) o.getPkValue()))
                .collect(Collectors.toSet());

        BusinessDataServiceHelper.loadFromCache(proxyCountryIdSet.stream().filter(Objects::nonNull).toArray(),
                "bd_country");

        // The bank pay bill metadata is fetched once and used to construct every new bill object.
        MainEntityType bankPayBillEntityType = EntityMetadataCache.getDataEntityType("bei_bankpaybill");

        // Ids for all new bills are allocated in one batch, and idArr[k] goes to the bill built
        // from the k-th source bill, so the id count must equal the list size.
        long[] idArr = DB.genLongIds("bei_bankpaybill", payInfoList.size());

        for(int k = 0; k < payInfoList.size(); k++){
            DynamicObject paymentBill = payInfoList.get(k);
            DynamicObject bankPayBill = new DynamicObject(bankPayBillEntityType);
            bankPayBill.set("id", idArr[k]);
            // The bill's org fills both company and applyorg.
            bankPayBill.set("company", paymentBill.getDynamicObject("org"));
            bankPayBill.set("applyorg", paymentBill.getDynamicObject("org"));
            bankPayBill.set("accountbank", paymentBill.getDynamicObject("payeracctbank"));
            bankPayBill.set("bank", paymentBill.getDynamicObject("payerbank"));
            bankPayBill.set("currency", paymentBill.getDynamicObject("currency"));
            bankPayBill.set("amount", paymentBill.getBigDecimal("actpayamt"));
            bankPayBill.set("locamt", paymentBill.getBigDecimal("localamt"));
            // The payment bill's primary key is kept as sourcebillid; dealExPropValue later uses
            // it to match extension values to each bank bill.
            bankPayBill.set("sourcebillid", paymentBill.getPkValue());
            bankPayBill.set("payunique", -1L);
            bankPayBill.set("isprivatepay", paymentBill.getBoolean("ispersonpay"));
            bankPayBill.set("istranspay", paymentBill.getBoolean("iscrosspay"));
            bankPayBill.set("isdiffcur", paymentBill.getBoolean("isdiffcur"));
            bankPayBill.set("srcbillno", paymentBill.getString("billno"));
            bankPayBill.set("recbanknumber", paymentBill.getString("recbanknumber"));
            bankPayBill.set("expectdealtime", paymentBill.getDate("expectdate"));
            bankPayBill.set("usage", paymentBill.getString("usage"));
            bankPayBill.set("payeename", paymentBill.getString("recaccbankname"));
            bankPayBill.set("reccountry", paymentBill.getDynamicObject("reccountry"));
            bankPayBill.set("recprovince", paymentBill.getString("recprovince"));
            bankPayBill.set("reccity", paymentBill.getString("reccity"));
            bankPayBill.set("paybillauditor", paymentBill.getDynamicObject("auditor"));
            bankPayBill.set("paybillcreator", paymentBill.getDynamicObject("creator"));
            bankPayBill.set("srcbilltype", "cas_paybill");
            // bizdate and createtime both take the current time, and creator is the current user;
            // the payment bill's creator and auditor go to paybillcreator and paybillauditor.
            bankPayBill.set("bizdate", new Date());
            bankPayBill.set("isbitback", Boolean.FALSE);
            // Both bankpaystate and bankinterface start at the OP value of BeBillStatusEnum.
            bankPayBill.set("bankpaystate", BeBillStatusEnum.OP.getValue());
            bankPayBill.set("bankinterface", BeBillStatusEnum.OP.getValue());
            bankPayBill.set("creator", RequestContext.get().getCurrUserId());
            bankPayBill.set("createtime", new Date());
            bankPayBill.set("netbankacct", paymentBill.getDynamicObject("netbankacct"));
            bankPayBill.set("description", paymentBill.getString("description"));
            bankPayBill.set("isurgent", paymentBill.getBoolean("urgentflag"));

            //银企直联流程分支-单据状态(保存、提交)
            Long companyId = ((Long) paymentBill.getDynamicObject("org").getPkValue());
            // Both parameters are read per bill by company id; for example, with bei002 true and
            // commit-on-save false the bill is SAVE, and every other combination gives SUBMIT.
            boolean isBankBillAudit = BeiParameterHelper.getParameterBoolean(companyId, "bei002");//银企直联单据需要审核
            boolean isNeedCommitBe = BeiParameterHelper.isBizBillCommitBe(companyId); //业务单据保存时直接提交银企
            if(!isNeedCommitBe && isBankBillAudit){//不直接提交银企且银企直联单据需要审核,则银企直联单据为暂存状态
                bankPayBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            } else{
                bankPayBill.set("billstatus", BillStatusEnum.SUBMIT.getValue());
            }

            // settletype is read without a null check, and its is_linkage_payment Boolean is
            // unboxed in the if below, so both must be present.
            DynamicObject settleType = paymentBill.getDynamicObject("settletype");
            Boolean isLinkPay = settleType.getBoolean("is_linkage_payment");
            // For a linkage payment, the parent account comes from parentacct and the bill's payer
            // account becomes the child account.
            if(isLinkPay){
                bankPayBill.set("islinkpay", isLinkPay);
                bankPayBill.set("parentacctbank", paymentBill.getDynamicObject("parentacct"));
                bankPayBill.set("childacctbank", paymentBill.getDynamicObject("payeracctbank"));
            }
            // The exchange currency is only set when the bill pays in a different currency.
            if (paymentBill.getBoolean("isdiffcur")) {
                bankPayBill.set("exchangecurrency", paymentBill.getDynamicObject("dpcurrency"));
            }
            // Cross-border bills fill the overseas fields below, and all other bills take the
            // short domestic branch at the end.
            if(paymentBill.getBoolean("iscrosspay")){
                String overseaPayType =  paymentBill.getDynamicObject("crosstrantype").getLocaleString("name").getLocaleValue();
                bankPayBill.set("usecn", overseaPayType);
                bankPayBill.set("incomeswiftcode", paymentBill.getString("recswiftcode"));
                bankPayBill.set("payerfeetype", paymentBill.getString("feepayer"));
                bankPayBill.set("payerfeecurrency", paymentBill.getDynamicObject("feecurrency"));
                bankPayBill.set("paymentmethod", paymentBill.getString("paymethod"));
                bankPayBill.set("servicelevel", paymentBill.getString("serlevel"));
                bankPayBill.set("tolexchangerate", paymentBill.getBigDecimal("agreedrate"));
                bankPayBill.set("incomebankcode", paymentBill.getString("recroutingnum"));
                bankPayBill.set("excontract", paymentBill.getString("contractno"));
                // The payer address is taken from the org's contactaddress, so the org reference
                // must be loaded with that field.
                bankPayBill.set("payeraddress", paymentBill.getDynamicObject("org").getString("contactaddress"));
                bankPayBill.set("recbankadds", paymentBill.getString("recbankaddress"));
                bankPayBill.set("incomeradds", paymentBill.getString("recaddress"));
                bankPayBill.set("deliverymethod", paymentBill.getString("sendway"));
                bankPayBill.set("chequetype", paymentBill.getString("checktype"));
                bankPayBill.set("chequeusage", paymentBill.getString("checkuse"));
                // 代理行账号
                bankPayBill.set("proxyaccno", paymentBill.getString("proxybebankactno"));

                // Here the proxy data comes from the bill's own proxybebank fields, and the
                // country is reloaded from cache one bill at a time so its simplespell can be
                // read.
                DynamicObject proxyCountry = paymentBill.getDynamicObject("proxybebankcountry");
                if(EmptyUtil.isNoEmpty(proxyCountry)){
                    Map<Object, DynamicObject> countryMap = BusinessDataServiceHelper.loadFromCache(new Object[]{proxyCountry.getPkValue()}, "bd_country");
                    proxyCountry = countryMap.get(proxyCountry.getPkValue());
                    String proxyCountryName = proxyCountry.getString("simplespell");
                    // As in the PayDetail paths, simplespell fills both proxy bank country and
                    // area.
                    bankPayBill.set("proxybankcountry", proxyCountryName);
                    bankPayBill.set("proxybankarea", proxyCountryName);
                }

                bankPayBill.set("proxyaccname", paymentBill.getString("proxybebankactname"));
                bankPayBill.set("proxyswiftcode", paymentBill.getString("proxybebanksc"));
                bankPayBill.set("proxybankname", paymentBill.getString("proxybebankname"));
                bankPayBill.set("proxybankadds", paymentBill.getString("proxybebankad"));
                DynamicObject feeAcct = paymentBill.getDynamicObject("feeactbank");
                if(feeAcct != null) {
                    bankPayBill.set("payerfeeaccno", feeAcct.getString("number"));
                }

                DynamicObject transType = paymentBill.getDynamicObject("transtype");
                if(transType != null){
                    // The transaction purpose is stored as the transtype number in this path.
                    bankPayBill.set("transremarks", transType.getString("number"));
                }

                //结算方式
                bankPayBill.set("settlementmethod", paymentBill.getString("settlementmethod"));
                // Notification fields are only copied when inforpayment is set on the bill.
                if(paymentBill.getBoolean("inforpayment")){
                    bankPayBill.set("inforpayment", paymentBill.getString("inforpayment"));
                    bankPayBill.set("informrecemail", paymentBill.getString("informrecemail"));
                }

                // For the crosstrantype numbered BOCHK05, paymentterm picks which receiving fields
                // are copied: term ONE copies only paymentfps, TWO copies area code and mobile,
                // three copies email, and any other term copies payee bank and account.
                if(paymentBill.getString("crosstrantype.number").equals("BOCHK05")){
                    if(ProceedsTypeEnum.ONE.getValue().equals(paymentBill.getString("paymentterm"))){
                        bankPayBill.set("paymentfps", paymentBill.getString("paymentfps"));
                    } else if(ProceedsTypeEnum.TWO.getValue().equals(paymentBill.getString("paymentterm"))){
                        bankPayBill.set("paymentareacode", paymentBill.getString("paymentareacode"));
                        bankPayBill.set("mobile", paymentBill.getString("mobile"));
                    } else if(ProceedsTypeEnum.three.getValue().equals(paymentBill.getString("paymentterm"))){
                        bankPayBill.set("recemail", paymentBill.getString("recemail"));
                    }else{
                        bankPayBill.set("payeebank", paymentBill.getString("payeebankname"));
                        bankPayBill.set("payeeacct", paymentBill.getString("payeebanknum"));
                    }
                }else {
                    // All other cross-border types copy payee bank, account, mobile and email
                    // together.
                    bankPayBill.set("payeebank", paymentBill.getString("payeebankname"));
                    bankPayBill.set("payeeacct", paymentBill.getString("payeebanknum"));
                    bankPayBill.set("mobile", paymentBill.getString("mobile"));
                    bankPayBill.set("recemail", paymentBill.getString("recemail"));
                }

                //申请人信息
                bankPayBill.set("applyname", paymentBill.getString("applyname"));
                // Applicant name and phone, and the payment nature, are copied only for
                // cross-border bills.
                bankPayBill.set("applyphone", paymentBill.getString("applyphone"));
                //付款性质
                bankPayBill.set("paymentanture", paymentBill.getString("paynature"));
            } else{
                // Domestic bills copy payee bank, account, bank number, mobile and email;
                // recbanknumber is written again with the same value as earlier.
                bankPayBill.set("payeebank", paymentBill.getString("payeebankname"));
                bankPayBill.set("payeeacct", paymentBill.getString("payeebanknum"));
                bankPayBill.set("recbanknumber", paymentBill.getString("recbanknumber"));
                bankPayBill.set("mobile", paymentBill.getString("mobile"));
                bankPayBill.set("recemail", paymentBill.getString("recemail"));
            }

            // Bills are appended in input order, so billList.get(k) comes from payInfoList.get(k).
            billList.add(bankPayBill);
        }
        // Runs after every bank bill is built, so extension values override any field already set
        // that has an ISV-prefixed name.
        dealExPropValue("cas_paybill", payInfoList, billList);
        return billList;
    }


    /**
     * Creates one new bei_bankagentpay object per agent bill without saving it, adding one row to
     * its "entrys" collection for each source entry.
     */
    public static List<DynamicObject> transAgentPayBillToBankBill(List<DynamicObject> agentPayBillList) {
        List<DynamicObject> billList = new ArrayList<>(agentPayBillList.size());

        // Same batch preload of proxy banks, accounts and countries as createAgentPayBillInfo,
        // used for the first row's header fields.
        Set<Long> proxyBankSet = agentPayBillList.stream()
                .filter(o -> o.getBoolean("iscrosspay"))
                .map(o -> o.getDynamicObject("payproxybank"))
                .filter(Objects::nonNull)
                .map(o -> ((Long) o.getPkValue()))
                .collect(Collectors.toSet());

        Map<Object, DynamicObject> proxyBankMap = BusinessDataServiceHelper.loadFromCache(proxyBankSet.stream().filter(Objects::nonNull).toArray(),
                "bei_proxybank");

        // 一次批量查询所有代理行账号信息，减少查询数据库
        List<String> proxyAcctNumberList = proxyBankMap.values().stream()
                .map(o -> o.getString("proxyacct"))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        DynamicObject[] proxyAcctArr = BusinessDataServiceHelper.load("bd_accountbanks", String.join(",", "bankaccountnumber", "acctname"),
                new QFilter[]{new QFilter("bankaccountnumber", "in", proxyAcctNumberList)});

        Map<String, DynamicObject> proxyAcctMap = new HashMap<>(proxyAcctArr.length);
        for(DynamicObject acct : proxyAcctArr){
            proxyAcctMap.put(acct.getString("bankaccountnumber"), acct);
        }

        Set<Long> proxyCountryIdSet = proxyBankMap.values().stream()
                .map(o -> o.getDynamicObject("country"))
                .filter(Objects::nonNull)
                .map(o -> ((Long) o.getPkValue()))
                .collect(Collectors.toSet());

        Map<Object, DynamicObject> proxyCountryMap = BusinessDataServiceHelper.loadFromCache(proxyCountryIdSet.stream().filter(Objects::nonNull).toArray(),
                "bd_country");

        MainEntityType bankAgentBillEntityType = EntityMetadataCache.getDataEntityType("bei_bankagentpay");

        // One id is generated per agent bill, and idArr[k] pairs with agentPayBillList.get(k).
        long[] idArr = DB.genLongIds("bei_bankagentpay", agentPayBillList.size());

        for(int k = 0; k < agentPayBillList.size(); k++){
            DynamicObject agentPayBill = agentPayBillList.get(k);

            DynamicObject bankAgentPayBill = new DynamicObject(bankAgentBillEntityType);
            bankAgentPayBill.set("id", idArr[k]);
            bankAgentPayBill.set("company", agentPayBill.getDynamicObject("org"));
            bankAgentPayBill.set("accountbank", agentPayBill.getDynamicObject("payeracctbank"));
            bankAgentPayBill.set("currency", agentPayBill.getDynamicObject("currency"));
            bankAgentPayBill.set("amount", agentPayBill.getBigDecimal("payamount"));
            bankAgentPayBill.set("locamt", agentPayBill.getBigDecimal("localamt"));
            // The source bill number goes to agentpaybillno, and its primary key goes to
            // sourcebillid for dealExPropValue.
            bankAgentPayBill.set("agentpaybillno", agentPayBill.getString("billno"));
            bankAgentPayBill.set("sourcebillid", agentPayBill.getPkValue());
            bankAgentPayBill.set("payunique", -1L);
            bankAgentPayBill.set("ispersonpay", agentPayBill.getBoolean("ispersonpay"));
            bankAgentPayBill.set("isencryption", agentPayBill.getBoolean("isencryption"));
            bankAgentPayBill.set("istranspay", agentPayBill.getBoolean("iscrosspay"));
            bankAgentPayBill.set("isurgent", agentPayBill.getBoolean("urgentflag"));

            //银企直联流程分支-单据状态(保存、提交)
            Long companyId = ((Long) agentPayBill.getDynamicObject("org").getPkValue());
            // Same SAVE-or-SUBMIT rule as transPayBillToBankPayBill, read per bill by company id.
            boolean isBankBillAudit = BeiParameterHelper.getParameterBoolean(companyId, "bei002");//银企直联单据需要审核
            boolean isNeedCommitBe = BeiParameterHelper.isBizBillCommitBe(companyId); //业务单据保存时直接提交银企
            if(!isNeedCommitBe && isBankBillAudit){//不直接提交银企且银企直联单据需要审核,则银企直联单据为暂存状态
                bankAgentPayBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            } else{
                bankAgentPayBill.set("billstatus", BillStatusEnum.SUBMIT.getValue());
            }

            bankAgentPayBill.set("bizdate", new Date());
            bankAgentPayBill.set("creator", RequestContext.get().getCurrUserId());
            bankAgentPayBill.set("createtime", new Date());
            // Each new agent bank bill starts with paystate at the OP value.
            bankAgentPayBill.set("paystate", BeBillStatusEnum.OP.getValue());

            DynamicObjectCollection srcEntryList = agentPayBill.getDynamicObjectCollection("entry");
            // count holds the number of source entries; for example, an agent bill with 3 entries
            // yields count 3 and 3 target rows.
            bankAgentPayBill.set("count", srcEntryList.size());

            // The target collection comes from the new object, and each row below is built with
            // its item type and appended to it.
            DynamicObjectCollection entryList = bankAgentPayBill.getDynamicObjectCollection("entrys");
            boolean isOverseaPay = agentPayBill.getBoolean("iscrosspay");

            // useCN starts as an empty string, so a domestic bill type matching neither word
            // stores "" rather than leaving the field unset as createAgentPayBillInfo does.
            String useCN = "";
            DynamicObject proxyBank = null;
            DynamicObject proxyAcct = null;
            DynamicObject proxyCountry = null;
            if(isOverseaPay){
                // For cross-border bills, useCN is the localized crosstrantype name, which is read
                // without a null check.
                useCN =  agentPayBill.getDynamicObject("crosstrantype").getLocaleString("name").getLocaleValue();

                proxyBank = agentPayBill.getDynamicObject("payproxybank");
                if(proxyBank != null){
                    Long proxyBankId = ((Long) proxyBank.getPkValue());
                    // The reference is replaced by the fully loaded proxy bank from the batch map
                    // so its account, country and SWIFT data can be read.
                    proxyBank = proxyBankMap.get(proxyBankId);

                    String proxyAcctNumber = proxyBank.getString("proxyacct");
                    proxyAcct = proxyAcctMap.get(proxyAcctNumber);

                    proxyCountry = proxyBank.getDynamicObject("country");
                    if(proxyCountry != null){
                        Long countryId = ((Long) proxyCountry.getPkValue());
                        proxyCountry = proxyCountryMap.get(countryId);
                    }
                }
            } else {
                // Same wages-then-reimbursement rule on the bill type name as in
                // createAgentPayBillInfo.
                DynamicObject billType = agentPayBill.getDynamicObject("billtype");
                if (billType != null){
                    String billTypeName = billType.getString("name");
                    if(billTypeName.contains(ResManager.loadKDString("工资", "PayInfoFactory_1", "fi-cas-business"))){
                        useCN = ResManager.loadKDString("工资", "PayInfoFactory_1", "fi-cas-business");
                    } else if(billTypeName.contains(ResManager.loadKDString("报销", "PayInfoFactory_2", "fi-cas-business"))){
                        useCN = ResManager.loadKDString("报销", "PayInfoFactory_2", "fi-cas-business");
                    }
                }
            }

            // An index loop is used so the header-level fields below are written only while the
            // first row is processed.
            for(int i = 0; i < srcEntryList.size(); i++){
                DynamicObject srcEntry = srcEntryList.get(i);
                DynamicObject entry = new DynamicObject(entryList.getDynamicObjectType());
                // Every target row starts in the OP status.
                entry.set("status", BeBillStatusEnum.OP.getValue());
                entry.set("isagencypersonpay", agentPayBill.getBoolean("isagencypersonpay"));
                entry.set("recname", srcEntry.getString("payeename"));
                entry.set("recbanknumber", srcEntry.getString("payeebanknumber"));
                entry.set("remark", srcEntry.getString("e_remark"));
                entry.set("recprovince", srcEntry.getString("recprovince"));
                entry.set("reccity", srcEntry.getString("reccity"));
                entry.set("sourceentryid", srcEntry.getString("id"));
                // The encoded entry amount is decoded before it is stored as the row's recamount.
                entry.set("recamount", AgentPayBillHelper.decodeAmount((String) srcEntry.get("e_encryptamount")));

                // Header fields are written only on the first row, so an agent bill with no
                // entries never gets usecn or any cross-border header field.
                if(i == 0){
                    bankAgentPayBill.set("usecn", useCN);
                    if(isOverseaPay){
                        bankAgentPayBill.set("payerfeetype", agentPayBill.getString("feepayer"));
                        bankAgentPayBill.set("payerfeecurrency", agentPayBill.getDynamicObject("feecurrency"));
                        bankAgentPayBill.set("servicelevel", agentPayBill.getString("serlevel"));
                        bankAgentPayBill.set("tolexchangerate", agentPayBill.getBigDecimal("agreedrate"));
                        bankAgentPayBill.set("excontract", agentPayBill.getString("contractno"));
                        bankAgentPayBill.set("applyname", agentPayBill.getString("applyname"));
                        bankAgentPayBill.set("applyphone", agentPayBill.getString("applyphone"));
                        if(proxyBank != null){
                            // 代理行账号
                            bankAgentPayBill.set("proxyaccno", proxyBank.getString("proxyacct"));

                            // 代理账号名称
                            String proxyAcctName = null;
                            // Same proxy account name order: the account record's acctname, then
                            // the opening org name, then null.
                            if(proxyAcct != null){
                                // 基础资料的账号名称
                                proxyAcctName = proxyAcct.getString("acctname");
                            } else {
                                // 开户组织名称
                                DynamicObject openOrg = agentPayBill.getDynamicObject("openorg");
                                if(openOrg != null){
                                    proxyAcctName = openOrg.getString("name");
                                }
                            }
                            bankAgentPayBill.set("proxyaccname", proxyAcctName);

                            //代理地区
                            if(proxyCountry != null){
                                // simplespell of the cached proxy country fills both
                                // proxybankcountry and proxybankarea.
                                String proxyCountryName = proxyCountry.getString("simplespell");
                                bankAgentPayBill.set("proxybankcountry", proxyCountryName);
                                bankAgentPayBill.set("proxybankarea", proxyCountryName);
                            }

                            bankAgentPayBill.set("proxyswiftcode", proxyBank.getString("swift_code"));

                            // 代理行名称
                            bankAgentPayBill.set("proxybankname", proxyBank.getDynamicObject("bankname").getLocaleString("name").getLocaleValue());
                            bankAgentPayBill.set("proxybankadds", proxyBank.getString("address"));
                        }

                        // 费用承担账号
                        DynamicObject feeAcct = agentPayBill.getDynamicObject("feeactbank");
                        if(feeAcct != null) {
                            bankAgentPayBill.set("payerfeeaccno", feeAcct.getString("number"));
                        }
                        bankAgentPayBill.set("settlementmethod", agentPayBill.getString("settlementmethod"));
                    }
                }

                // Per-row cross-border fields are copied from each source entry; recbankaddress is
                // stored in incomeradds here.
                if(isOverseaPay){
                    entry.set("incomeswiftcode", srcEntry.getString("recswiftcode"));
                    entry.set("deliverymethod", srcEntry.getString("sendway"));
                    entry.set("chequetype", srcEntry.getString("checktype"));
                    entry.set("chequeusage", srcEntry.getString("checkuse"));
                    entry.set("incomeradds", srcEntry.getString("recbankaddress"));
                    entry.set("incomebankcode", srcEntry.getString("recroutingnum"));
                    entry.set("paymentmethod", srcEntry.getString("paymethod"));

                    //银行交易用途
                    DynamicObject transType = srcEntry.getDynamicObject("transtype");
                    if(transType != null){
                        entry.set("transremarks", transType.getLocaleString("name").getLocaleValue());
                    }
                    // For crosstrantype BOCHK05, each entry's own paymentterm decides the fields,
                    // the same way as in the payment bill path: ONE gives FPS, TWO gives area code
                    // and mobile, three gives email, and anything else gives bank and account.
                    if(agentPayBill.getString("crosstrantype.number").equals("BOCHK05")){
                        if(ProceedsTypeEnum.ONE.getValue().equals(srcEntry.getString("paymentterm"))){
                            entry.set("paymentfps", srcEntry.getString("paymentfps"));
                        } else if(ProceedsTypeEnum.TWO.getValue().equals(srcEntry.getString("paymentterm"))){
                            entry.set("paymentareacode", srcEntry.getString("paymentareacode"));
                            entry.set("mobile", srcEntry.getString("mobile"));
                        }else if(ProceedsTypeEnum.three.getValue().equals(srcEntry.getString("paymentterm"))){
                            entry.set("recemail", srcEntry.getString("recemail"));
                        }else {
                            entry.set("recbank", srcEntry.getString("payeebankname"));
                            entry.set("recaccountbank", srcEntry.getString("payeeacctbank"));
                        }
                    }else {
                        entry.set("recbank", srcEntry.getString("payeebankname"));
                        entry.set("recaccountbank", srcEntry.getString("payeeacctbank"));
                        entry.set("mobile", srcEntry.getString("mobile"));
                        entry.set("recemail", srcEntry.getString("recemail"));
                    }
                    // Notification fields are copied per entry when that entry's inforpayment is
                    // set.
                    if(srcEntry.getBoolean("inforpayment")){
                        entry.set("inforpayment", srcEntry.getString("inforpayment"));
                        entry.set("informrecemail", srcEntry.getString("informrecemail"));
                    }
                } else {
                    // Domestic rows copy payee bank, account, mobile and email.
                    entry.set("recbank", srcEntry.getString("payeebankname"));
                    entry.set("recaccountbank", srcEntry.getString("payeeacctbank"));
                    entry.set("mobile", srcEntry.getString("mobile"));
                    entry.set("recemail", srcEntry.getString("recemail"));
                }
                entryList.add(entry);
            }

            billList.add(bankAgentPayBill);
        }
        // Extension plugins get the source agent bills and may add properties to the matching bank
        // bills.
        dealExPropValue("cas_agentpaybill", agentPayBillList, billList);
        return billList;
    }

    /**
     * Calls the IGenBankBillSDKService extension point with the source entity name and bills, then
     * copies the returned values onto the bank bills whose sourcebillid matches. Only keys
     * starting with the current ISV id are applied; for example, with ISV id abc and a returned
     * map {abc_note: x, other: 1}, only abc_note is set.
     */
    protected static void  dealExPropValue(String entityName,List<DynamicObject> bills,List<DynamicObject> bankBills){
        PluginProxy<IGenBankBillSDKService> pluginProxy = PluginProxy.create(IGenBankBillSDKService.class, "kd.sdk.fi.cas.extpoint.paybill.IGenBankBillSDKService.extFillBankBill");
        // callReplace yields the plugins' results as a list; each element maps a source bill id to
        // property names and values.
        List<Map<Long, Map<String, Object>>> changeProps = pluginProxy.callReplace(service -> ((IGenBankBillSDKService) service).extFillBankBill(entityName,bills));
        // Nothing changes when the result list or its first map is empty; only the first map is
        // ever read.
        if(EmptyUtil.isNoEmpty(changeProps) && changeProps.size()>0 && EmptyUtil.isNoEmpty(changeProps.get(0))){
            // The ISV id is read once and used as the prefix filter for every property.
            String isv = ISVService.getISVInfo().getId();
            for(DynamicObject one : bankBills){
                // The lookup uses the bank bill's sourcebillid as a Long key, so bank bills with
                // no entry in the map are left untouched.
                Map<String, Object> extValue= changeProps.get(0).get(one.getLong("sourcebillid"));
                if(EmptyUtil.isNoEmpty(extValue)){
                    for(Map.Entry<String, Object> oneExtValue :  extValue.entrySet()){
                        // Keys without the current ISV prefix are skipped, so a plugin can only
                        // set properties under its own prefix.
                        if(oneExtValue.getKey().startsWith(isv)){
                            one.set(oneExtValue.getKey(),oneExtValue.getValue());
                        }
                    }
                }
            }
        }
    }

}
