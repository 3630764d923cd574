/*
 * Checks an agent pay bill before it is submitted and throws a business exception at the first
 * rule it breaks. getSelector lists the fields the bill must carry. validate takes a fresh copy of
 * that list and drops the fields that settlement mode, delegation or encryption make optional,
 * then runs a must-input check on the rest. It then applies the bank-enterprise channel rules in
 * checkBeiPaymentChannel, checks the entry amounts, the exchange rate and the payer account's
 * currencies, and reruns the save service's validation. Last, it compares the header payment
 * amount with the entry amounts. Besides checking, validate clears the delegated organisation when
 * it is the same as the paying one.
 */
package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.fi.cas.business.errorcode.AgentPayErrorCode;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.ProceedsTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.util.CheckUtils;

public class AgentPayBeforeSubmitImpl extends AbstractOpService {
    /**
     * Builds a new list on each call, so validate can remove entries from its copy without
     * affecting later calls. validate also uses the list as the set of fields that must not be
     * empty.
     */
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<String>(53);
        lst.add("billstatus");
        lst.add("org");
        lst.add("bizdate");
        lst.add("payeracctbank");
        lst.add("currency");
        lst.add("basecurrency");
        lst.add("payamount");
        lst.add("localamt");
        lst.add("exchangerate");
        lst.add("expectdealtime");
        lst.add("settletype");
        lst.add("count");//笔数
        lst.add("billtype");//单据类型
        lst.add("org");
        lst.add("sourcebillnumber");//源单单据编号
        lst.add("accountcash");//现金账户
        lst.add("openorg");//开户组织
        lst.add("modifier");//修改人
        lst.add("ispersonpay");//是否对私支付
        lst.add("payeetype");//收款方类型
        lst.add("payeename");//收款人名称
        lst.add("payeeacctbank");//收款人账号
        lst.add("payeebankname");//收款人银行名称（联行号）
        lst.add("e_amount");//分录金额
        lst.add("e_encryptamount");//加密支付金额
        lst.add("payeebanknumber");//收款人银行（联行号）
        lst.add("e_localamt");//本位币金额
        lst.add("e_encryptlocalamt");
        lst.add("sourcebillid");//源单单据id
        lst.add("isencryption");//是否加密
        lst.add("e_encryptamount");
        lst.add("e_amount");
        lst.add("paymentterm");
        lst.add("paymentfps");
        lst.add("paymentareacode");
        lst.add("informrecemail");
        lst.add("inforpayment");
        lst.add("paymentchannel");
        lst.add("isdiffcur");
        lst.add("dpcurrency");
        lst.add("dpexchangerate");
        lst.add("dpamt");
        lst.add("dplocalamt");
        lst.add("lossamt");
        lst.add("agreedrate");
        lst.add("iscrosspay");
        lst.add("contractno");//合同编号
        lst.add("crosstrantype");
        lst.add("paycountry");
        lst.add("reccountry");
        lst.add("payerbank");
        lst.add("recswiftcode");
        lst.add("paymenttype");
        lst.add("description");
        lst.add("delegorg");
        lst.add("feepayer");
        lst.add("feeactbank");
        lst.add("feecurrency");
        lst.add("mobile");
        lst.add("recemail");
        return lst;
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
        // Amount decoding runs before any check, so later reads of header and entry amounts see
        // the bill as this helper leaves it.
        AgentPayBillHelper.decodeAmount(info);
        // 1、状态校验
        if (!info.getString("billstatus").equals(BillStatusEnum.SAVE.getValue())) {
            // Only a bill still in the saved state can be submitted; any other status throws
            // before the other checks run.
            throw new KDBizException(new AgentPayErrorCode().STATUS_CANNOT_SUBMIT());
        }
        // 2、校验分录非空
        DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
        // An empty entry collection fails here, so the later loops always have at least one row.
        if (entry.isEmpty()) {
            throw new KDBizException(new ErrorCode("ENTRY_CANNOT_EMPTY", ResManager.loadKDString("分录不能为空！", "AgentPaySubmitImpl_0", "fi-cas-business", new Object[0]))
            );
        }
        // This is a fresh copy of the required-field list; the removals below only narrow the
        // must-input check for this submission.
        List<String> selector = getSelector();
        // 3、必录字段非空校验
        if (info.get("delegorg") != null){//委托其他公司付款时，付款组织可不选择银行账户和结算方式
            // When another company pays on this bill's behalf, the payer account and settlement
            // type are not required and must not be filled.
            DynamicObject org = info.getDynamicObject("org");
            // If the delegated organisation is the paying organisation itself, it is cleared. The
            // branch at the next condition and the settlement-type test below then treat the bill
            // as not delegated, so they require an account and a settlement type.
            if (org != null && info.getDynamicObject("delegorg").getPkValue().equals(org.getPkValue())){//委托组织与付款组织相同时，清空委托组织
                info.set("delegorg",null);
            }else{
                // A truly delegated bill that still carries a settlement type, bank account or
                // cash account is rejected.
                if (info.getDynamicObject("settletype") != null ||
                        info.getDynamicObject("payeracctbank") != null||
                        info.getDynamicObject("accountcash") != null){
                    throw new KDBizException(ResManager.loadKDString("委托其他公司付款，不需要付款账户及结算方式。", "AgentPaySubmitImpl_7", "fi-cas-business", new Object[0]));
                }
                selector.remove("payeracctbank");
                selector.remove("accountcash");
            }
        }
        // This condition has no braces, so it guards the whole cash/non-cash if-else below;
        // delegated bills skip the choice of account type entirely.
        if (info.get("delegorg") == null)
        //根据结算方式选择相应银行账户或现金账户，不必必录字段另一项
        if (BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
            selector.remove("payeracctbank");
            //设置现金账户为必录
            CheckUtils.setPropMustInput(info, true, "accountcash");
            if (!DynamicObjectHelper.isEmpty(info, "payeracctbank")) {
                throw new KDBizException(ResManager.loadKDString("结算方式类型是现金，银行账户应该为空。", "AgentPaySubmitImpl_1", "fi-cas-business", new Object[0]));
            }
        } else {
            selector.remove("accountcash");
            //非现金结算方式
            CheckUtils.setPropMustInput(info, true, "payeracctbank");
            if (!DynamicObjectHelper.isEmpty(info, "accountcash")) {
                throw new KDBizException(ResManager.loadKDString("结算方式类型不是现金，现金账户应该为空。", "AgentPaySubmitImpl_2", "fi-cas-business", new Object[0]));
            }
        }

        //是否加密处理
        if (info.getBoolean("isencryption")) {
            //加密状态下，移除本位币
            selector.remove("e_localamt");
        }
        // For an encrypted bill, e_localamt was dropped above, so entry local amounts are not
        // required. The result is a message string, and an empty string means every listed field
        // has a value.
        String checkEmpty = CheckUtils.checkEmpty(info, selector);
        // Settlement type is checked separately, and only for non-delegated bills. Its message is
        // appended, so one exception reports every missing field together.
        if (info.get("delegorg") == null && CasHelper.isEmpty(info.getString("settletype"))){
            checkEmpty = checkEmpty
                    .concat(ResManager.loadKDString("结算方式不能为空","AgentPaySubmitImpl_8","fi-cas-business", new Object[0]));
        }
        if (checkEmpty.length() > 0) {
            throw new KDBizException(new ErrorCode("FIELDS_MUSTINPUT", checkEmpty));
        }
        // The channel rules run only after all required fields are present.
        checkBeiPaymentChannel(info);

        // 4、金额非负校验
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject dynamicObject = entry.get(i);
            BigDecimal amount = dynamicObject.getBigDecimal("e_amount");
            // Zero is allowed; only negative amounts fail. For example, if the second row has
            // e_amount -5, ZERO.compareTo(-5) is 1, so the error reports row 2 (i + 1).
            if (BigDecimal.ZERO.compareTo(amount) > 0) {
                throw new KDBizException(new ErrorCode("NEGATIVE_AMOUNT", ResManager.loadKDString("分录第%s行-金额不能为负数！", "AgentPaySubmitImpl_3", "fi-cas-business", new Object[0])), i + 1);
            }
        }
        // The rate must be strictly positive; 0 is rejected as well as negatives.
        if (info.getBigDecimal("exchangerate").doubleValue() <= 0) {
            throw new KDBizException(new AgentPayErrorCode().EXCHANGERATE_MUST_MORETHRANZERO());
        }

        Collection<Long> supportedCurrencys = null;
        DynamicObject accountCash = info.getDynamicObject("accountcash");
        DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
        // A bank account takes precedence over a cash account. With neither account set, as on a
        // delegated bill, supportedCurrencys stays null and the currency check is skipped.
        if (payerAcctBank != null) {
            supportedCurrencys = AccountBankHelper.getCurrencyPks((Long)payerAcctBank.getPkValue());
        } else if (accountCash != null) {
            supportedCurrencys = AccountCashHelper.getCurrencyListByCashAcct((Long)accountCash.getPkValue());
        }
        Long payCurId = info.getLong("currency.id");

        //启用了币别差异，使用另一个币别
        if (info.getBoolean("isdiffcur")){
            // When different-currency payment is enabled, dpcurrency is the currency checked
            // against the account's currencies, not the bill currency.
            payCurId = info.getLong("dpcurrency.id");
        }

        if (supportedCurrencys != null && !supportedCurrencys.contains(payCurId)) {
            throw new KDBizException(ResManager.loadKDString("付款账户不支持当前币别，请重新选择。", "AgentPaySubmitImpl_4", "fi-cas-business", new Object[0]));
        }

        //执行保存插件校验
        AgentPayBillFactory.getSaveService().validate(info);
        //校验必录
        CheckUtils.checkBizTypeEmpty(info);

        //检查金额
        if (info.getBoolean("isencryption")) {
            // Encrypted bills compare payamount with the encrypted entry amounts; plain bills
            // compare it with e_amount.
            CheckUtils.checkAmtEqualEAmt(info, "payamount", "e_encryptamount");
        } else {
            CheckUtils.checkAmtEqualEAmt(info, "payamount", "e_amount");
        }

    }

    /**
     * Enforces payee details on each entry for bills on the BEI payment channel. A cross-border
     * bill must name a transaction type first, whatever the channel. For non-cross-border bills
     * and for cross-border types other than BOCHK05, each row needs a payee account and bank name
     * unless settlement is cash. BOCHK05 instead uses each row's paymentterm to decide what is
     * required: account and bank, FPS account, mobile and area code, or email. Errors name the
     * 1-based row.
     */
    private void checkBeiPaymentChannel(DynamicObject info) {
        DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
        boolean isCrossPay = info.getBoolean("iscrosspay");
        DynamicObject crossTranType = info.getDynamicObject("crosstrantype");
        // This throw also guarantees that crossTranType is non-null whenever later code reads its
        // number on a cross-border bill.
        if (isCrossPay && crossTranType == null){
             throw new KDBizException(ResManager.loadKDString("跨境支付时，交易类型必填", "AgentPaySubmitImpl_14", "fi-cas-business", new Object[0]));
        }
        for (int i = 0; i < entry.size(); i++) {
            // The channel is a header field, so for a non-BEI bill this test fails on every row
            // and nothing else is checked.
            if (PaymentChannelEnum.BEI.getValue().equals(info.getString("paymentchannel"))) {
                //收款账号、银行名称非必录，使用相关交易类型时必填
                //非跨境支付，或跨境交易类型不是BOCHK05时，需填收款账号和银行
                boolean isNeedPaymentAcct =
                        !isCrossPay || (isCrossPay && !crossTranType.getString("number").equals("BOCHK05")) ;
                // isNeedPaymentAcct is false only for a cross-border bill whose type number is
                // BOCHK05. A domestic bill, for example, gets true from !isCrossPay.
                if(isNeedPaymentAcct){
                    if (StringUtils.isBlank(entry.get(i).getString("payeeacctbank")) && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("分录第%s行-银企互联收款账号不能为空。", "AgentPaySubmitImpl_5", "fi-cas-business", new Object[0]), (i + 1)));
                    }
                    if (StringUtils.isBlank(entry.get(i).getString("payeebankname")) && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("分录第%s行-银企互联收款银行不能为空！", "AgentPaySubmitImpl_6", "fi-cas-business", new Object[0]), (i + 1)));
                    }
                }else{
                    //交易类型为BOCHK05时，按分录收款类型校验对应字段
                    if (crossTranType.getString("number").equals("BOCHK05")) {
                        // Term values are matched against ProceedsTypeEnum. A term that matches
                        // none of them requires no extra field, but the row still gets the
                        // notification check below.
                        String term = entry.get(i).getString("paymentterm");
                        // Term ZERO keeps the same account and bank rules as the non-BOCHK05 path,
                        // including the exemption for cash settlement.
                        if (ProceedsTypeEnum.ZERO.getValue().equals(term)) {
                            //分录收款类型为０：收款人账号银行账号，收款银行非必录，先校验,不能为空
                            if (StringUtils.isBlank(entry.get(i).getString("payeeacctbank"))
                                    && !BaseDataHelper.isSettleTypeCash(
                                    info.getDynamicObject("settletype"))) {
                                throw new KDBizException(String.format(
                                        ResManager.loadKDString("分录第%s行-银企互联收款账号不能为空。", "AgentPaySubmitImpl_5", "fi-cas-business", new Object[0]),
                                        (i + 1)));
                            }
                            if (StringUtils.isBlank(entry.get(i).getString("payeebankname"))
                                    && !BaseDataHelper.isSettleTypeCash(
                                    info.getDynamicObject("settletype"))) {
                                throw new KDBizException(String.format(
                                        ResManager.loadKDString("分录第%s行-银企互联收款银行不能为空！", "AgentPaySubmitImpl_6", "fi-cas-business", new Object[0]),
                                        (i + 1)));
                            }
                        } else if (ProceedsTypeEnum.ONE.getValue().equals(term)) {
                            //分录收款类型为１：通过ＦＰＳ账号（智能ＩＤ）收款,FPS
                            if (CasHelper.isEmpty(entry.get(i).getString("paymentfps"))) {
                                throw new KDBizException(String.format(
                                        ResManager.loadKDString("分录第%s行-收款人FPS账号不能为空", "AgentPaySubmitImpl_9", "fi-cas-business", new Object[0]),
                                        (i + 1)));
                            }
                        } else if (ProceedsTypeEnum.TWO.getValue().equals(term)) {
                            // Term TWO needs both a mobile number and an area code; a missing
                            // mobile is reported first.
                            if (CasHelper.isEmpty(entry.get(i).getString("mobile"))) {
                                throw new KDBizException(String.format(
                                        ResManager.loadKDString("分录第%s行-收款人电话不能为空", "AgentPaySubmitImpl_11", "fi-cas-business", new Object[0]),
                                        (i + 1)));
                            }
                            if (CasHelper.isEmpty(entry.get(i).getString("paymentareacode"))) {
                                throw new KDBizException(String.format(
                                        ResManager.loadKDString("分录第%s行-收款人地区码不能为空", "AgentPaySubmitImpl_10", "fi-cas-business", new Object[0]),
                                        (i + 1)));
                            }
                        } else if (ProceedsTypeEnum.three.getValue().equals(term)){
                            if (CasHelper.isEmpty(entry.get(i).getString("recemail"))){
                                throw new KDBizException(String.format(
                                        ResManager.loadKDString("分录第%s行-收款方邮箱不能为空", "AgentPaySubmitImpl_12", "fi-cas-business", new Object[0]),
                                        (i + 1)));
                            }
                        }
                        // This applies whatever the term: a row that asks to notify the payee must
                        // give the notification email.
                        if (entry.get(i).getBoolean("inforpayment") && CasHelper.isEmpty(entry.get(i).getString("informrecemail"))) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("分录第%s行-请填写通知收款人邮箱；如不需通知收款人，请关闭通知收款人按钮。", "AgentPaySubmitImpl_13", "fi-cas-business", new Object[0]),
                                    (i + 1)));

                        }
                    }

                }
            }
        }

    }

}
