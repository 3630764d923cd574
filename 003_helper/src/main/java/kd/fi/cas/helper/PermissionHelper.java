/*
 * Checks a permission item for the user of the current request in one organization. Only a service
 * result of 1 counts as granted, and any other value counts as denied.
 */
package kd.fi.cas.helper;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能权限校验
 */
public class PermissionHelper {

    /**
     * 当前用户在组织下是否有实体的某个权限项
     */
    public static boolean checkCurrentUserPermission(String appId, long orgId, String entityName, String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.checkPermission(userId, orgId, appId, entityName, permItemId) == 1;
    }
}
