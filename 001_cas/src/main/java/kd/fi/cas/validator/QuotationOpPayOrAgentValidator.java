/*
 * Checks the quotation (conversion mode) fields of payment and agent-pay bills. payquotation is
 * always checked; agreedquotation and dppayquotation are checked only when the currencies differ.
 * Each field may be empty, "0" or "1", and each bad field adds its own error.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单、代发单折算方式校验：付款折算方式及（币别差异时）约定汇率、结算币别的折算方式只能为直接标价（0）或间接标价（1）
 */
public class QuotationOpPayOrAgentValidator extends AbstractValidator {

    /**
     * Code stored for direct quotation.
     */
    private static final String DIRECT = "0";

    /**
     * Code stored for indirect quotation.
     */
    private static final String INDIRECT = "1";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (!isValidQuotation(bill.getString("payquotation"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款折算方式只能为直接汇率或间接汇率。",
                        "QuotationOpPayOrAgentValidator_0", "fi-cas-opplugin"));
            }
            // The agreed-rate and settlement-currency modes only apply to different-currency
            // bills, so they are ignored otherwise.
            if (!bill.getBoolean("isdiffcur")) {
                continue;
            }
            if (!isValidQuotation(bill.getString("agreedquotation"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("约定汇率折算方式只能为直接汇率或间接汇率。",
                        "QuotationOpPayOrAgentValidator_1", "fi-cas-opplugin"));
            }
            if (!isValidQuotation(bill.getString("dppayquotation"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("结算币别折算方式只能为直接汇率或间接汇率。",
                        "QuotationOpPayOrAgentValidator_2", "fi-cas-opplugin"));
            }
        }
    }

    /**
     * An empty value counts as valid, so an unset mode passes; a value such as "2" fails.
     */
    private boolean isValidQuotation(String quotation) {
        return EmptyUtil.isEmpty(quotation) || DIRECT.equals(quotation) || INDIRECT.equals(quotation);
    }
}
