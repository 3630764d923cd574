/*
 * Allows rejection only for notices whose business type is recticket, whose data source is
 * elerecticket and whose claim status is still WAIT. Any other notice gets one error message.
 */
package kd.fi.cas.validator.recclaim;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.enums.ClaimStatusEnum;

/**
 * description: 通知单拒收校验
 *
 */
public class ClaimBillRejectValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities){
            DynamicObject claimData = data.getDataEntity();
            // 业务类型
            String businessType = claimData.getString("businesstype");
            // 数据来源
            String dataSource = claimData.getString("datasource");
            // 认领状态
            String claimStatus = claimData.getString("claimstatus");
            // All three must hold; for example a recticket notice from elerecticket in PART status
            // still fails.
            if (!StringUtils.equals(businessType, "recticket") || !StringUtils.equals(dataSource, "elerecticket") || !StringUtils.equals(claimStatus, ClaimStatusEnum.WAIT.getValue())){
                String msg = ResManager.loadKDString("只有未认领状态的待签收票据的通知单可以操作拒收", "ClaimBillRejectValidator_0", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }
        }
    }
}
