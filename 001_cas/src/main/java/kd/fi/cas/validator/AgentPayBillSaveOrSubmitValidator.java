/*
 * Validates agent-pay bills on save or submit, adding error messages to each failing bill instead
 * of stopping at the first failure. Supported currencies for every payer bank account and cash
 * account in the batch are fetched up front in two lookups, one per account table. Each bill then
 * goes through status, entry, required-field, amount, exchange-rate, currency, payment-type and
 * bank-channel checks in turn. The helper's required-field list is trimmed per bill according to
 * the delegating org and the cash or non-cash settle type, and the bill itself may be changed by
 * clearing its delegating org or marking an account field must-input.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;
import kd.fi.cas.business.opservice.helper.AgentPayServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.ProceedsTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.util.CheckUtils;

/**
 * 委托付款单保存 & 提交校验
 *
 */
public class AgentPayBillSaveOrSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Ids of the payer bank accounts on all bills, with unset ones dropped, so their
        // currencies can be read in one batch call instead of once per bill.
        List<Long> payerAccIdList = Arrays.stream(this.dataEntities)
                .map(o -> o.getDataEntity().getDynamicObject("payeracctbank"))
                .filter(Objects::nonNull).map(o->o.getLong("id")).collect(Collectors.toList());

        List<Long> cashAccIdList = Arrays.stream(this.dataEntities)
                .map(o -> o.getDataEntity().getDynamicObject("accountcash"))
                .filter(Objects::nonNull).map(o->o.getLong("id")).collect(Collectors.toList());

        // Keyed by account primary key; the per-bill lookup below uses getPkValue() of the same
        // account, so a bill whose account is absent from the map simply skips the currency check.
        Map<Object, List<Long>> currencyPksMap = AccountBankHelper.getBatchCurrencyPks("bd_accountbanks", payerAccIdList);

        Map<Object, List<Long>> cashCurrencyPksMap = AccountBankHelper.getBatchCurrencyPks("cas_accountcash", cashAccIdList);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();

            // Runs on the bill before any check reads its amount fields.
            AgentPayBillHelper.decodeAmount(info);

            //状态校验
            if (!info.getString("billstatus").equals(BillStatusEnum.SAVE.getValue())){
                // The error is only recorded; the remaining checks still run, so one bill can
                // collect several messages.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有暂存状态的单据允许提交。", "AgentPayErrorCode_0", "fi-cas-business", new Object[0]));
            }

            //分录校验
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            // An empty entry list adds an error, and the per-entry loops below then do nothing for
            // this bill.
            if (entry.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("分录不能为空！","AgentPaySubmitImpl_0", "fi-cas-business", new Object[0]));
            }

            //字段校验
            List<String> selector = AgentPayServiceHelper.getSelector();
            // A delegating org equal to the bill's own org is cleared on the bill, and no account
            // or settle-type requirement is set in that case; a different org means that org pays,
            // so this bill must carry no settle type and no bank or cash account, and neither
            // account is required.
            if (info.get("delegorg") != null) {
                DynamicObject org = info.getDynamicObject("org");
                if (org != null && info.getDynamicObject("delegorg").getPkValue().equals(org.getPkValue())) {
                    info.set("delegorg", null);
                } else {
                    if (info.getDynamicObject("settletype") != null || info.getDynamicObject("payeracctbank") != null || info.getDynamicObject("accountcash") != null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("委托其他公司付款，不需要付款账户及结算方式。", "AgentPaySubmitImpl_7", "fi-cas-business", new Object[0]));
                    }
                    selector.remove("payeracctbank");
                    selector.remove("accountcash");
                }
            } else {
                // For a cash settle type the cash account becomes must-input and any bank account
                // is an error; for every other settle type the bank account becomes must-input and
                // any cash account is an error.
                if (BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                    selector.remove("payeracctbank");
                    CheckUtils.setPropMustInput(info, true, new String[]{"accountcash"});
                    if (!DynamicObjectHelper.isEmpty(info, "payeracctbank")) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式类型是现金，银行账户应该为空。", "AgentPaySubmitImpl_1", "fi-cas-business", new Object[0]));
                    }
                } else {
                    selector.remove("accountcash");
                    CheckUtils.setPropMustInput(info, true, new String[]{"payeracctbank"});
                    if (!DynamicObjectHelper.isEmpty(info, "accountcash")) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式类型不是现金，现金账户应该为空。", "AgentPaySubmitImpl_2", "fi-cas-business", new Object[0]));
                    }
                }
            }

            // Encrypted bills do not require e_localamt.
            if (info.getBoolean("isencryption")) {
                selector.remove("e_localamt");
            }

            // The helper returns the combined message for the selector fields that are empty, and
            // an empty string when none are; only a non-empty result is reported.
            String checkEmpty = CheckUtils.checkEmpty(info, selector);
            if (checkEmpty.length() > 0) {
                this.addErrorMessage(dataEntity, checkEmpty);
            }
            // Zero is allowed and only negative amounts fail; rows are reported 1-based, e.g. a
            // negative amount in entry index 2 yields row 3.
            for (int i = 0; i < entry.size(); i++) {
                BigDecimal amount = entry.get(i).getBigDecimal("e_amount");

                if (BigDecimal.ZERO.compareTo(amount) > 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行-金额不能为负数！", "AgentPaySubmitImpl_3", "fi-cas-business", new Object[0]), i + 1));
                }
            }

            // Both zero and negative rates are rejected.
            if (info.getBigDecimal("exchangerate").doubleValue() <= 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("汇率不能为0或负数。", "AgentPayErrorCode_12", "fi-cas-business", new Object[0]));
            }

            // The bank account wins when both accounts are set. If neither is set, or the account
            // has no currency list, supportedCurrencies stays null and the check is skipped.
            Collection<Long> supportedCurrencies = null;
            DynamicObject accountCash = info.getDynamicObject("accountcash");
            DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
            if (payerAcctBank != null) {
                supportedCurrencies = currencyPksMap.get(payerAcctBank.getPkValue());
            } else if (accountCash != null) {
                supportedCurrencies = cashCurrencyPksMap.get(accountCash.getPkValue());
            }
            Long payCurId = info.getLong("currency.id");
            // With isdiffcur on, the account must support dpcurrency rather than currency; e.g. an
            // account supporting ids {1, 2} and a dpcurrency id of 3 fails.
            if (info.getBoolean("isdiffcur")) {
                payCurId = info.getLong("dpcurrency.id");
            }
            if (supportedCurrencies != null && !supportedCurrencies.contains(payCurId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款账户不支持当前币别，请重新选择。", "AgentPaySubmitImpl_4", "fi-cas-business", new Object[0]));
            }
            AgentPayBillFactory.getSaveService().validate(info);
            //付款类型的业务类型校验
            DynamicObject pt = info.getDynamicObject("paymenttype");
            // A missing payment type yields a null biztype, so it fails with the same message as a
            // payment type without a business type.
            String biztype = Optional.ofNullable(pt).map(value -> value.getString("biztype")).orElse(null);
            if (StringUtils.isEmpty(biztype)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款类型的业务类型为空，请先维护付款类型的业务类型", "CheckUtils_6", "fi-cas-common", new Object[0]));
            }

            // Encrypted bills compare payamount with e_encryptamount, others with e_amount; a
            // non-null helper result is the mismatch message.
            if (info.getBoolean("isencryption")) {
                String message = CheckUtils.checkAmtEqualEAmt(info, "payamount", "e_encryptamount");
                if (null != message) {
                    this.addErrorMessage(dataEntity, message);
                }
            } else {
                String message = CheckUtils.checkAmtEqualEAmt(info, "payamount", "e_amount");
                if (null != message) {
                    this.addErrorMessage(dataEntity, message);
                }
            }

            /**
             * 跨境支付时，交易类型必填
             */
            boolean isCrossPay = info.getBoolean("iscrosspay");
            // A cross-border bill without a transaction type gets this error and skips all
            // per-entry channel checks below.
            DynamicObject crossTranType = info.getDynamicObject("crosstrantype");
            if(isCrossPay && crossTranType == null){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("跨境支付时，交易类型必填", "AgentPaySubmitImpl_14", "fi-cas-business", new Object[0]));
            }else{
                for (int i = 0; i < entry.size(); i++) {
                    // The entry checks apply only when the bill's payment channel equals the BEI
                    // channel value.
                    if(PaymentChannelEnum.BEI.getValue().equals(info.getString("paymentchannel"))){
                        // True only for a cross-border bill whose transaction type number is the
                        // literal code here; any other case falls to the else branch with the
                        // plain payee account and bank checks.
                        if(isCrossPay && (!isCrossPay || (crossTranType.getString("number").equals("BOCHK05")))){
                            if(crossTranType.getString("number").equals("BOCHK05")){
                                // paymentterm selects which payee detail this row must carry.
                                String s = entry.get(i).getString("paymentterm");
                                if (ProceedsTypeEnum.ZERO.getValue().equals(s)) {
                                    // Payee account and bank name are required unless the settle
                                    // type is cash.
                                    if (StringUtils.isBlank(entry.get(i).getString("payeeacctbank")) && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行-银企互联收款账号不能为空。", "AgentPaySubmitImpl_5", "fi-cas-business", new Object[0]), i + 1));
                                    }
                                    if (StringUtils.isBlank(entry.get(i).getString("payeebankname")) && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行-银企互联收款银行不能为空！", "AgentPaySubmitImpl_6", "fi-cas-business", new Object[0]), i + 1));
                                    }
                                } else if (ProceedsTypeEnum.ONE.getValue().equals(s) && (CasHelper.isEmpty(entry.get(i).getString("paymentfps")))) {
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行-收款人FPS账号不能为空", "AgentPaySubmitImpl_9", "fi-cas-business", new Object[0]), i + 1));
                                } else if (ProceedsTypeEnum.TWO.getValue().equals(s)) {
                                    // Mobile is checked first; the area code is checked only when
                                    // a mobile is present, so a row gets at most one of the two
                                    // errors.
                                    if (CasHelper.isEmpty(entry.get(i).getString("mobile"))) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行-收款人电话不能为空", "AgentPaySubmitImpl_11", "fi-cas-business", new Object[0]), i + 1));
                                    } else if (CasHelper.isEmpty(entry.get(i).getString("paymentareacode"))) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行-收款人地区码不能为空", "AgentPaySubmitImpl_10", "fi-cas-business", new Object[0]), i + 1));
                                    }
                                } else if (ProceedsTypeEnum.three.getValue().equals(s)) {
                                    // Payee email required.
                                    if (CasHelper.isEmpty(entry.get(i).getString("recemail"))) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行-收款方邮箱不能为空", "AgentPaySubmitImpl_12", "fi-cas-business", new Object[0]), i + 1));
                                    }
                                }
                                // Checked for every row in this branch, whatever the paymentterm:
                                // with payee notification on, a notification email is required.
                                if (entry.get(i).getBoolean("inforpayment") && CasHelper.isEmpty(entry.get(i).getString("informrecemail"))) {
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行-请填写通知收款人邮箱；如不需通知收款人，请关闭通知收款人按钮。", "AgentPaySubmitImpl_13", "fi-cas-business", new Object[0]), i + 1));
                                }
                            }
                        }else{
                            // Same payee account and bank name checks as for paymentterm ZERO,
                            // here applied to every row.
                            if (StringUtils.isBlank(entry.get(i).getString("payeeacctbank")) && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行-银企互联收款账号不能为空。", "AgentPaySubmitImpl_5", "fi-cas-business", new Object[0]), i + 1));
                            }
                            if (StringUtils.isBlank(entry.get(i).getString("payeebankname")) && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行-银企互联收款银行不能为空！", "AgentPaySubmitImpl_6", "fi-cas-business", new Object[0]), i + 1));
                            }
                        }
                    }
                }
            }
        }
    }

}
