/*
 * Blocks unaudit of each transfer application that is referenced as the source bill of any payment
 * processing bill, or that is already voided. The two checks run independently, so one entity can
 * receive both error messages.
 */
package kd.fi.cas.validator.transferapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 调拨申请单反审核校验器类
 */
public class TransferApplyUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // The bill's primary key is matched against the sourcebillid field of cas_paybill
            // records.
            Object sourceBillId =dynamicObject.getPkValue();
            QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
            // 查询所有当前调拨申请单id下的付款处理单
            DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", "id", new QFilter[]{qFilter});
            // Only the id field is loaded because only the count matters, and a single linked
            // payment bill is enough to block the unaudit.
            if (paybills.length > 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("此调拨申请单存在关联的付款处理单,不能进行反审核", "TransferApplyUnAuditValidator_0", "fi-cas-opplugin", new Object[0]));
            }
            if (dynamicObject.getBoolean("invalidflag")) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("已经作废，不支持进行业务处理。", "TransferApplyInvalidValidator_0",
                                "fi-cas-opplugin"));
            }
        }
    }
}
