/*
 * On submit, checks each cross-border payment bill against its chosen cross-border transaction
 * type. Bills not flagged cross-border, or with no type, are skipped. The pay currency and country
 * rules match the bill's records against the type's multi-select base-data lists through
 * isContain, and the same-bank rule compares bank code prefixes through isOtherBank. Each rule
 * adds its own error, so one bill can get up to four.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;

/**
 * 跨境付款单提交校验：所选交易类型须支持付款币别、跨币别交易、同行限定及收款方国家地区
 */
public class PaymentCrossSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            if (!payBill.getBoolean("iscrosspay")) {
                continue;
            }
            DynamicObject crossTranType = payBill.getDynamicObject("crosstrantype");
            if (crossTranType == null) {
                continue;
            }
            DynamicObject currency = payBill.getDynamicObject("currency");
            DynamicObject dpCurrency = payBill.getDynamicObject("dpcurrency");
            // When isdiffcur is set the money goes out in dpcurrency, otherwise in currency.
            DynamicObject payCurrency = payBill.getBoolean("isdiffcur") ? dpCurrency : currency;
            // 付款币别
            DynamicObjectCollection crossCurrencies = crossTranType.getDynamicObjectCollection("currency");
            // An empty currency list on the type means any currency is allowed.
            if (payCurrency != null && !crossCurrencies.isEmpty() && !isContain(crossCurrencies, payCurrency)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("所选交易类型不支持付款币别业务，请重新选择交易类型",
                        "PaymentCrossSubmitValidator_0", "fi-cas-opplugin"));
            }
            // 不支持跨币别时，收付款币别须一致
            if (!crossTranType.getBoolean("iscrosscurrency") && payBill.getBoolean("isdiffcur")
                    && (currency == null || dpCurrency == null || !currency.getPkValue().equals(dpCurrency.getPkValue()))) {
                // Fires when the type forbids cross-currency deals and the bill is flagged
                // different-currency, unless both currencies are present and are the same record.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("所选交易类型不支持跨币别交易，而收款币别不等于付款币别，请重新选择交易类型",
                        "PaymentCrossSubmitValidator_1", "fi-cas-opplugin"));
            }
            // 限定同行交易：SWIFT前4位或联行号前3位须一致
            DynamicObject payerBank = payBill.getDynamicObject("payerbank");
            // Only runs when the type limits deals to the same bank and the bill has a payer bank;
            // the payer bank's codes are compared with the codes typed for the receiver.
            if (crossTranType.getBoolean("islimitsamebank") && payerBank != null
                    && isOtherBank(payerBank.getString("swift_code"), payBill.getString("recswiftcode"),
                    payerBank.getString("union_number"), payBill.getString("recbanknumber"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("所选交易类型限定同行交易，请重新选择交易类型",
                        "PaymentCrossSubmitValidator_2", "fi-cas-opplugin"));
            }
            // 收款方国家地区须在交易类型支持的范围内
            DynamicObject recCountry = payBill.getDynamicObject("reccountry");
            DynamicObjectCollection crossCountries = crossTranType.getDynamicObjectCollection("country");
            // Needs the type's iscountry flag, and an empty country list again means no
            // restriction.
            if (crossTranType.getBoolean("iscountry") && recCountry != null && !crossCountries.isEmpty()
                    && !isContain(crossCountries, recCountry)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("所选交易类型支持的国家地区不包括[%s]",
                        "PaymentCrossSubmitValidator_3", "fi-cas-opplugin"), recCountry.getString("name")));
            }
        }
    }

    /**
     * Returns true when either pair of codes shows two different banks: SWIFT codes differing in
     * their first four characters, or union numbers differing in their first three. A pair where
     * either side is empty or too short gives no verdict. For example, "ABCDXX11" against
     * "ABCEXX11" is another bank, while a missing receiver code passes.
     */
    private boolean isOtherBank(String paySwift, String recSwift, String payUnion, String recUnion) {
        boolean swiftDiffer = StringUtils.hasLength(paySwift) && StringUtils.hasLength(recSwift)
                && paySwift.length() >= 4 && recSwift.length() >= 4
                && !paySwift.substring(0, 4).equals(recSwift.substring(0, 4));
        boolean unionDiffer = StringUtils.hasLength(payUnion) && StringUtils.hasLength(recUnion)
                && payUnion.length() >= 3 && recUnion.length() >= 3
                && !payUnion.substring(0, 3).equals(recUnion.substring(0, 3));
        return swiftDiffer || unionDiffer;
    }

    /**
     * Each row of a multi-select base-data list holds the chosen record under fbasedataid, and
     * rows without one are skipped. Matching is by primary key, and obj must be non-null, which
     * both callers check first.
     */
    private boolean isContain(DynamicObjectCollection baseDatas, DynamicObject obj) {
        for (DynamicObject row : baseDatas) {
            DynamicObject baseData = row.getDynamicObject("fbasedataid");
            if (baseData != null && obj.getPkValue().equals(baseData.getPkValue())) {
                return true;
            }
        }
        return false;
    }
}
