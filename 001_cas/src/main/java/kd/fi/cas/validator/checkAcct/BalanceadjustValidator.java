/*
 * Checks each balance adjustment record before generation and adds one error for each missing
 * field: organization, bank account, currency and end date. The four checks are independent, so a
 * record missing all four gets four messages rather than stopping at the first.
 */
package kd.fi.cas.validator.checkAcct;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 余额调节表生成校验：组织、银行账户、币别、结束日期必录
 */
public class BalanceadjustValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (info.getDynamicObject("org") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择组织！",
                        "BalanceadjustValidator_0", "fi-cas-opplugin"));
            }
            if (info.getDynamicObject("accountbank") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择银行账户！",
                        "BalanceadjustValidator_1", "fi-cas-opplugin"));
            }
            if (info.getDynamicObject("currency") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择币别！",
                        "BalanceadjustValidator_2", "fi-cas-opplugin"));
            }
            // The end date is read as a plain date, so only a null value fails; it is not checked
            // against a start date or any range here.
            if (info.getDate("enddate") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择结束日期！",
                        "BalanceadjustValidator_5", "fi-cas-opplugin"));
            }
        }
    }
}
