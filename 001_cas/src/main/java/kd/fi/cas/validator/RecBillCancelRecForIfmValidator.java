/*
 * Blocks cancelling receipt for receiving bills whose source bill type starts with the "ifm_"
 * prefix. If the operation carries the option byifm equal to "true", the whole batch passes
 * unchecked.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 收款单取消收款的内部金融（互联互通）校验：内部金融业务生成的收款单，只能由内部金融发起取消收款（操作参数 byifm 为 true）
 */
public class RecBillCancelRecForIfmValidator extends AbstractValidator {

    private static final String IFM_PREFIX = "ifm_";

    @Override
    public void validate() {
        // The option is compared as the string "true"; any other value, or no value, runs the
        // check.
        if ("true".equals(getOption().getVariableValue("byifm", null))) {
            return;
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject recBill = dataEntity.getDataEntity();
            String sourceBillType = recBill.getString("sourcebilltype");
            // A bill with no source bill type passes.
            if (sourceBillType != null && sourceBillType.startsWith(IFM_PREFIX)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("收款单%s由内部金融业务生成，请在内部金融取消业务处理。",
                        "RecBillCancelRecForIfmValidator_0", "fi-cas-opplugin"), recBill.getString("billno")));
            }
        }
    }
}
