package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cosmic platform's permitted-orgs result: all orgs, or a list of them.
 */
public class HasPermOrgResult {

    private final boolean allOrgs;
    private final List<Long> orgIds;

    public HasPermOrgResult(boolean allOrgs, List<Long> orgIds) {
        this.allOrgs = allOrgs;
        this.orgIds = orgIds == null ? new ArrayList<>() : orgIds;
    }

    public boolean hasAllOrgPerm() {
        return allOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return orgIds;
    }
}
