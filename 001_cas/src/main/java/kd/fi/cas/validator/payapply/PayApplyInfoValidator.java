/*
 * Checks each payment-detail row of a payment application against its settlement type's allowed
 * channels and its payer account's online-banking and bank-interface flags. Rows that lack a payer
 * account or a settlement type are skipped. Settlement-type channel mismatches are gathered into
 * one combined error per bill, while account-flag failures are added as separate errors for each
 * row.
 */
package kd.fi.cas.validator.payapply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.util.EmptyUtil;

public class PayApplyInfoValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // These are payment-detail row fields that the row checks below read.
        Set<String> selectors = super.preparePropertys();
        selectors.add("entry_payeraccbank");
        selectors.add("entry_paymentchannel");
        selectors.add("entry_settlementtype");
        return selectors;
    }
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection payEntrys = dynamicObject.getDynamicObjectCollection("cas_payinfo");
            StringBuilder sb = new StringBuilder();
            for (DynamicObject payEntry : payEntrys) {
                DynamicObject payerAcc = payEntry.getDynamicObject("entry_payeraccbank");
                // A row with no payer account or no settlement type gets no check at all, not even
                // the account-flag checks.
                if (EmptyUtil.isEmpty(payerAcc)) {
                    continue;
                }
                DynamicObject settlementType = payEntry.getDynamicObject("entry_settlementtype");
                if (settlementType == null) {
                    continue;
                }
                // The settlement type stores its allowed channels as one comma-separated string;
                // when it is empty, any channel is accepted by this check.
                String paymentChannel = settlementType.getString("paymentchannel");
                String currentPaymentChannel = payEntry.getString("entry_paymentchannel");
                if (StringUtils.isNotEmpty(paymentChannel) && StringUtils.isNotEmpty(currentPaymentChannel)) {
                    // Empty pieces are dropped, so a value like "a,,b" gives [a, b].
                    List<String> paymentChannels = Arrays.stream(paymentChannel.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                    if (!paymentChannels.contains(currentPaymentChannel)) {
                        List<String> channelNames = new ArrayList<>(paymentChannels.size());
                        for (String channel : paymentChannels) {
                            // Channel codes are turned into display names only to build the
                            // message text.
                            channelNames.add(PaymentChannelEnum.getName(channel));
                        }
                        String join = String.join(",", channelNames);
                        String error = String.format(ResManager.loadKDString("结算方式【%1$s】的限定支付渠道为【%2$s】，请修改。",
                                "PayApplyEntryValidator_0", "fi-cas-opplugin"),settlementType.getString("name"), join);
                        // Rows sharing the same settlement type produce the same text, so each
                        // distinct message is added once to the combined error.
                        if (!sb.toString().contains(error)) {
                            sb.append(error);
                        }
                    }
                }
                // These flag checks run even when the allowed-channel check was skipped, and each
                // failing row adds its own error.
                if (PaymentChannelEnum.ONLINEBANK.getValue().equals(currentPaymentChannel) && !payerAcc.getBoolean("isopenbank")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("付款账户未开通网上银行。", "PayApplyEntryValidator_1", "fi-cas-opplugin"));
                }
                if (PaymentChannelEnum.BEI.getValue().equals(currentPaymentChannel) && !payerAcc.getBoolean("issetbankinterface")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("付款账户未开通银企接口。", "PayApplyEntryValidator_2", "fi-cas-opplugin"));
                }
            }
            // All channel-mismatch texts for the bill are reported as a single error.
            if (sb.length() > 0) {
                addErrorMessage(dataEntity, sb.toString());
            }
        }
    }
}
