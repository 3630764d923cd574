/*
 * Holds one group of bills together with the two candidate rule headers for that group; the
 * matching service uses the main-org rule whenever it is non-null and tries the common rule only
 * otherwise.
 */
package kd.fi.cas.business.recpayrule.bean;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class MatchBean {

    private List<DynamicObject> billList;

    private DynamicObject mainOrgRule;

    private DynamicObject commonRule;

    public List<DynamicObject> getBillList() {
        return billList;
    }

    public void setBillList(List<DynamicObject> billList) {
        this.billList = billList;
    }

    public DynamicObject getMainOrgRule() {
        return mainOrgRule;
    }

    public void setMainOrgRule(DynamicObject mainOrgRule) {
        this.mainOrgRule = mainOrgRule;
    }

    public DynamicObject getCommonRule() {
        return commonRule;
    }

    public void setCommonRule(DynamicObject commonRule) {
        this.commonRule = commonRule;
    }

    @Override
    public String toString() {
        // A null bill list prints as size 0, and only the count is printed, never the bills
        // themselves.
        int size = billList == null ? 0 : billList.size();
        return "MatchBean{" +
                "billList.size=" + size +
                ", mainOrgRule=" + mainOrgRule +
                ", commonRule=" + commonRule +
                '}';
    }
}
