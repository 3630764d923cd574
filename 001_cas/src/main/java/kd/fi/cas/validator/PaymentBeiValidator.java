/*
 * Checks payee data of payment bills paid through the bank-enterprise channel, and only of those
 * not settled in cash. Missing account and missing bank are reported separately, so one bill can
 * get both errors. Cross-border bills stop after these two checks; the others also need region
 * data for the receiving bank.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CountryHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 银企互联付款单校验：支付渠道为银企互联的非现金付款单，收款账号、收款银行及收款行省市信息须完整
 */
public class PaymentBeiValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            // The channel value is matched ignoring case.
            if (!PaymentChannelEnum.BEI.getValue().equalsIgnoreCase(payBill.getString("paymentchannel"))
                    || BaseDataHelper.isSettleTypeCash(payBill.getDynamicObject("settletype"))) {
                continue;
            }
            if (EmptyUtil.isEmpty(payBill.getString("payeebanknum"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("银企互联收款账号不能为空。",
                        "PaymentBeiValidator_0", "fi-cas-opplugin"));
            }
            // Either a linked bank record or a typed bank name satisfies this check.
            if (payBill.getDynamicObject("payeebank") == null && EmptyUtil.isEmpty(payBill.getString("payeebankname"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("银企互联收款银行不能为空。",
                        "PaymentBeiValidator_1", "fi-cas-opplugin"));
            }
            // 跨境支付不校验省市
            if (payBill.getBoolean("iscrosspay")) {
                continue;
            }
            String bankNumber = payBill.getString("recbanknumber");
            String province = payBill.getString("recprovince");
            String city = payBill.getString("reccity");
            // For a country CountryHelper treats as China, both province and city are needed; for
            // any other country, only the city.
            if (CountryHelper.isChina(payBill.getDynamicObject("reccountry"))) {
                if (EmptyUtil.isEmpty(province) || EmptyUtil.isEmpty(city)) {
                    // A null bank number is shown as an empty string in the message.
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "操作失败，收款行行号【%1$s】的省份（银企）、城市（银企）信息不完善，请到【行名行号】及时维护。",
                            "PaymentBeiValidator_2", "fi-cas-opplugin"), bankNumber == null ? "" : bankNumber));
                }
            } else if (EmptyUtil.isEmpty(city)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "操作失败，收款行行号【%1$s】的城市（银企）信息不完善，请到【行名行号】及时维护。",
                        "PaymentBeiValidator_3", "fi-cas-opplugin"), bankNumber == null ? "" : bankNumber));
            }
        }
    }
}
