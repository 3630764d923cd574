/*
 * Validates claim control settings on save. The current user's permission on cas_claimcontrol is
 * checked once for the whole batch in the cas app and the request's org. Then each entry row must
 * have a core bill type that is unique within its entity and a claim dimension.
 */
package kd.fi.cas.validator.recclaim;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.util.StringUtils;

public class ClaimControlSaveValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(ClaimControlSaveValidator.class);
    @Override
    public void validate() {
        // The permission result is computed before the loop, so one denial reports an error on
        // every entity while the row checks still run.
        String appId = AppMetadataCache.getAppInfo("cas").getId();
        boolean currentUserPer = PermissionHelper.checkCurrentUserPermission(appId, RequestContext.get().getOrgId(), "cas_claimcontrol", "0=KX5+QVF5+R");
        logger.info("ClaimControlSaveValidator+CurrentUserPermission:"+currentUserPer);
        for (ExtendedDataEntity data : this.dataEntities) {
            if(!currentUserPer) {
                String msg = ResManager.loadKDString("无“认领控制设置”的“保存”权限，请联系管理员。", "ClaimBillSaveValidator_12", "fi-cas-opplugin");
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            DynamicObject claimConData = data.getDataEntity();
            DynamicObjectCollection entryCol = claimConData.getDynamicObjectCollection("entry");
            // Rows are grouped by non-empty core bill type, so any list longer than one marks a
            // duplicate type.
            Map<String, List<DynamicObject>> coreBillTypeMap = entryCol.stream().filter(k -> StringUtils.isNotEmpty(k.getString("corebilltype")))
                    .collect(Collectors.groupingBy(o -> o.getString("corebilltype")));
            for (DynamicObject entry : entryCol) {
                String coreBillType = entry.getString("corebilltype");
                if (CasHelper.isNotEmpty(coreBillType)) {
                    List<DynamicObject> list = coreBillTypeMap.get(coreBillType);
                    // Every row of a duplicated type reports the error: two rows of type A give
                    // two identical messages on the entity.
                    if (null != list && list.size() > 1) {
                        String msg = ResManager.loadKDString("认领控制面板中核心单据类型不唯一", "ClaimBillSaveValidator_10", "fi-cas-opplugin");
                        this.addMessage(data, msg, ErrorLevel.Error);
                        // A duplicated row skips its claim dimension check, so an empty dimension
                        // on that row goes unreported.
                        continue;
                    }
                    String claimDimension = entry.getString("claimdimension");
                    if (StringUtils.isEmpty(claimDimension)) {
                        String msg = ResManager.loadKDString("认领控制面板中认领维度不能为空", "ClaimBillSaveValidator_11", "fi-cas-opplugin");
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                } else {
                    // Rows with an empty core bill type are not in the grouping map and get their
                    // own error here.
                    String msg = ResManager.loadKDString("核心单据类型不能为空", "ClaimBillSaveValidator_13", "fi-cas-opplugin");
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
            }
        }
    }

}
