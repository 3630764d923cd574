/*
 * Rejects claim notice bills for the unclaimed-to-account operation when their source record is
 * held by a transaction lock or when isunclaim is already true. Each bill is checked on its own.
 */
package kd.fi.cas.validator.recclaim;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.fi.cas.util.EmptyUtil;

public class RecUnClaimToAccountValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject claimNoticeBill = dataEntity.getDataEntity();
            boolean isunclaim = claimNoticeBill.getBoolean("isunclaim");
            String sourceId = claimNoticeBill.getString("sourceid");
            // Bills without a sourceid skip the lock check but still go through the isunclaim
            // check.
            if (EmptyUtil.isNoEmpty(sourceId)) {
                // getLocked is called once per bill with a one-element list, and a non-empty
                // result means that source id is currently locked.
                List<String> lockBusinessIds = TxCheckUtil.getLocked(Collections.singletonList(sourceId));
                if (!lockBusinessIds.isEmpty()) {
                    addMessage(dataEntity, ResManager.loadKDString("通知单在认领流程中，请稍后重试",
                            "CancelUnClaimToAccountValidator_6", "fi-cas-opplugin"), ErrorLevel.Error);
                }
            }
            // This check runs even when a lock error was already added, so a bill can get two
            // messages.
            if (isunclaim) {
                addMessage(dataEntity,
                        ResManager.loadKDString("已进行未认领入账的数据不能重复操作。", "CancelUnClaimToAccountValidator_7", "fi-cas-opplugin"),
                        ErrorLevel.Error);
            }
        }
    }

}
