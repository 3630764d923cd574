package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.bos.host.QueryEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Stand-in for the Cosmic platform's permission service: every permission is granted (all orgs); the users of a role
 * and the roles of a user are read from the stored user-role rows (perm_userrole: user, role).
 */
public class PermissionServiceHelper {

    public static List<Long> getUsersByRoleID(String roleId) {
        List<Long> users = new ArrayList<>();
        for (DynamicObject row : QueryEngine.find("perm_userrole", new QFilter[] {new QFilter("role", "=", roleId)})) {
            users.add(row.getLong("user"));
        }
        return users;
    }

    public static Set<String> getRolesByUser(long userId) {
        Set<String> roles = new LinkedHashSet<>();
        for (DynamicObject row : QueryEngine.find("perm_userrole", new QFilter[] {new QFilter("user", "=", userId)})) {
            Object role = row.get("role");
            roles.add(String.valueOf(role instanceof DynamicObject ? ((DynamicObject) role).getPkValue() : role));
        }
        return roles;
    }

    /** All orgs: the stand-in grants every org. */
    public static List<Long> getUserOrgs(long userId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : MemoryStore.rows("bos_org")) {
            orgs.add(((Number) org.getPkValue()).longValue());
        }
        return orgs;
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityId, String permItem) {
        return new HasPermOrgResult(true, getUserOrgs(userId == null ? 0L : userId));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityId,
            String permItem) {
        return new HasPermOrgResult(true, getUserOrgs(userId));
    }

    public static int checkPermission(long userId, long orgId, String appId, String entityId, String permItem) {
        return 1;
    }
}
