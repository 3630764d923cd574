/*
 * Rejects records whose id the distributed transaction check reports as locked, and names each one
 * by its bill number in the message. One pass gathers the ids as strings, a single call checks
 * them all, and a second pass matches the locked ids back to their records.
 */
package kd.fi.cas.validator.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.kdtx.sdk.check.TxCheckUtil;

/**
 * 交易锁校验：仍处于分布式事务中的单据不能操作
 */
public class TxLockValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<String> ids = new ArrayList<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            long id = dataEntity.getDataEntity().getLong("id");
            // An id of 0 is left out, so unsaved records never reach the lock query; if no id
            // remains, no query is made at all.
            if (id != 0L) {
                ids.add(String.valueOf(id));
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        List<String> lockedIds = TxCheckUtil.getLocked(ids);
        if (lockedIds.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            if (lockedIds.contains(String.valueOf(dataEntity.getDataEntity().getLong("id")))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据%s还在分布式事务中，不能操作。",
                        "TxLockValidator_0", "fi-cas-opplugin"), dataEntity.getDataEntity().getString("billno")));
            }
        }
    }
}
