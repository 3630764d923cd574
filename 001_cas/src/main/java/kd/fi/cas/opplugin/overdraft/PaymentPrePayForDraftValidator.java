/*
 * Checks bills paid with drafts listed in the draftids option variable, a JSON array of ids.
 * Without ids it does nothing. The ids are looked up in one query; if any are missing, every bill
 * gets the same error. Each bill's settlement type must also be draft, check or promissory, as
 * judged by BaseDataHelper.
 */
package kd.fi.cas.opplugin.overdraft;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 票据付款校验：以票据（操作参数 draftids）付款时，所选票据须存在，且付款单结算方式须为票据类
 */
public class PaymentPrePayForDraftValidator extends AbstractValidator {

    @Override
    public void validate() {
        // No draftids variable, or an empty one, means the payment does not use drafts.
        String draftIdsText = getOption().getVariableValue("draftids", null);
        if (EmptyUtil.isEmpty(draftIdsText)) {
            return;
        }
        // The text must be a JSON array of numbers; an empty array also skips the check.
        List<Long> draftIds = JSON.parseArray(draftIdsText, Long.class);
        if (EmptyUtil.isEmpty(draftIds)) {
            return;
        }
        // One query for all ids, reading only id, used purely to test existence.
        DynamicObjectCollection drafts = QueryServiceHelper.query("cdm_payandrecdraft_f7", "id",
                new QFilter[]{new QFilter("id", "in", draftIds)});
        Set<Long> existIds = new HashSet<>(drafts.size());
        for (DynamicObject draft : drafts) {
            existIds.add(draft.getLong("id"));
        }
        // Comparing sets ignores duplicate ids; for example [5,5,7] passes when ids 5 and 7 both
        // exist.
        boolean allExist = existIds.containsAll(new HashSet<>(draftIds));
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            // The draft list is shared by the operation, so a missing draft fails every bill in
            // the batch.
            if (!allExist) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("所选票据不存在，请重新选择票据。",
                        "PaymentPrePayForDraftValidator_0", "fi-cas-opplugin"));
            }
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            // This check runs for each bill even when the draft check already failed, so a bill
            // can get both errors.
            if (!BaseDataHelper.isSettleTypeDraft(settleType) && !BaseDataHelper.isSettleTypeCheck(settleType)
                    && !BaseDataHelper.isSettleTypeProm(settleType)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式不是票据类的付款单，不能以票据付款。",
                        "PaymentPrePayForDraftValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
