/*
 * Before cashier checkout, hands the orgs of the batch to a balance calculation service and runs
 * its calculation once for the whole batch. The service instance comes from the caller, so the
 * lists set on it here remain on that instance after validate returns. If the calculation throws,
 * every record in the batch is blocked with the same message.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.service.BalanceCalculateService;

/**
 * 出纳结账检查：按结账组织计算银行余额调节（未达账项），计算结果留在余额计算服务中，结账时生成余额调节表；
 * 计算失败的组织不能结账
 */
public class FinalCheckOutCheckValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(FinalCheckOutCheckValidator.class);

    /**
     * Shared with the caller. Each run overwrites its org list, org map and adjust list.
     */
    private BalanceCalculateService balanceCalculateService;

    public FinalCheckOutCheckValidator(BalanceCalculateService balanceCalculateService) {
        this.balanceCalculateService = balanceCalculateService;
    }

    @Override
    public void validate() {
        List<Long> orgList = new ArrayList<>(this.dataEntities.length);
        Map<Long, DynamicObject> orgDynamic = new HashMap<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject checkOut = dataEntity.getDataEntity();
            DynamicObject org = checkOut.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            orgList.add(org.getLong("id"));
            // Records with the same org id both go into orgList, but the map keeps only the last
            // record for that org.
            orgDynamic.put(org.getLong("id"), checkOut);
        }
        if (orgList.isEmpty()) {
            return;
        }
        balanceCalculateService.setOrgList(orgList);
        balanceCalculateService.setOrgDynamic(orgDynamic);
        // Replaces any adjust list left on the service by an earlier run with an empty one.
        balanceCalculateService.setAdjustList(new ArrayList<>());
        try {
            balanceCalculateService.calc();
        } catch (Exception e) {
            logger.error("结账计算余额调节表失败", e);
            String message = String.format(ResManager.loadKDString("计算余额调节表失败，不能结账：%s",
                    "FinalCheckOutCheckValidator_0", "fi-cas-opplugin"), e.getMessage());
            // The failure is not tied to one org, so records without an org also receive the
            // message.
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                this.addErrorMessage(dataEntity, message);
            }
        }
    }
}
