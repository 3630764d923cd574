/*
 * Blocks bills flagged as cross-border payment when the cross-border license group is not held.
 * The license is looked up at most once per batch, and only if some bill carries the flag.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.license.pojo.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 跨境支付许可校验：勾选跨境支付的付款单、代发单，须已购买跨境支付许可
 */
public class CrossBorderPayLicenseValidator extends AbstractValidator {

    /**
     * 跨境支付许可分组
     */
    public static final String CROSSBORDER_PAY_GROUP = "fi_cas_crossborderpay";

    @Override
    public void validate() {
        // Stays null until the first flagged bill, so a batch without flagged bills makes no
        // license call.
        LicenseCheckResult checkResult = null;
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            if (!dataEntity.getDataEntity().getBoolean("iscrosspay")) {
                continue;
            }
            if (checkResult == null) {
                checkResult = LicenseServiceHelper.checkPerformGroup(CROSSBORDER_PAY_GROUP);
            }
            // A null getHasLicense result counts as no license.
            if (!Boolean.TRUE.equals(checkResult.getHasLicense())) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("未购买跨境支付许可，不能保存跨境支付的单据。",
                        "CrossBorderPayLicenseValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
