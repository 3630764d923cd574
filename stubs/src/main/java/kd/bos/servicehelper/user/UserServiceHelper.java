package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.QueryEngine;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Cosmic platform's user service: users (bos_user) whose department rows (entryentity.dpt) or org
 * are among the given orgs; sub-orgs are orgs (bos_org) whose parent is one of them, where asked.
 */
public class UserServiceHelper {

    public static UserIds getAllUsersOfOrg(int orgType, List<Long> orgIds, boolean includeSub, boolean onlyEnable) {
        Set<Long> orgs = new LinkedHashSet<>(orgIds);
        if (includeSub) {
            int size;
            do {
                size = orgs.size();
                for (DynamicObject org : QueryEngine.find("bos_org",
                        new QFilter[] {new QFilter("parent", "in", new ArrayList<>(orgs))})) {
                    orgs.add(((Number) org.getPkValue()).longValue());
                }
            } while (orgs.size() > size);
        }
        List<Object> orgList = new ArrayList<>(orgs);
        QFilter filter = new QFilter("entryentity.dpt", "in", orgList).or(new QFilter("org", "in", orgList));
        if (onlyEnable) {
            filter = filter.and(new QFilter("enable", "!=", "0"));
        }
        UserIds users = new UserIds();
        for (DynamicObject user : QueryEngine.find("bos_user", new QFilter[] {filter})) {
            users.add(((Number) user.getPkValue()).longValue());
        }
        return users;
    }

    public static UserIds getAllUsersOfOrg(List<Long> orgIds, boolean includeSub, boolean onlyEnable) {
        return getAllUsersOfOrg(0, orgIds, includeSub, onlyEnable);
    }

    /**
     * User ids, each once, in order: callers hold them as a list or as a set (the platform's versions differ in
     * which they return).
     */
    public static class UserIds extends ArrayList<Long> implements java.util.Set<Long> {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean add(Long id) {
            return !contains(id) && super.add(id);
        }

        @Override
        public java.util.Spliterator<Long> spliterator() {
            return super.spliterator();
        }
    }
}
