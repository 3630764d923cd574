/*
 * Carries one bill's matching outcome: the bill id, its previous rule name and, once a rule entry
 * matches, the header id, entry id and that entry's rule name.
 */
package kd.fi.cas.business.recpayrule.bean;

import java.io.Serializable;

public class MatchResultBean implements Serializable {
    private Object id;
    private Object ruleId;
    private Object entryRuleId;
    private String newRuleName;
    private String oldRuleName;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Object getRuleId() {
        return ruleId;
    }

    public void setRuleId(Object ruleId) {
        this.ruleId = ruleId;
    }

    public String getNewRuleName() {
        return newRuleName;
    }

    public void setNewRuleName(String newRuleName) {
        this.newRuleName = newRuleName;
    }

    public String getOldRuleName() {
        return oldRuleName;
    }

    public void setOldRuleName(String oldRuleName) {
        this.oldRuleName = oldRuleName;
    }

    public Object getEntryRuleId() {
        return entryRuleId;
    }

    public void setEntryRuleId(Object entryRuleId) {
        this.entryRuleId = entryRuleId;
    }

    /**
     * The matching service passes the bill's id and its rulename here, with a blank name already
     * replaced by a single space; ruleId and entryRuleId stay null until a match sets them.
     */
    public MatchResultBean(Object id, String oldRuleName) {
        this.id = id;
        this.oldRuleName = oldRuleName;
    }

    public MatchResultBean() {
    }

    @Override
    public String toString() {
        return "MatchResultBean{" +
                "id=" + id +
                ", ruleId=" + ruleId +
                ", entryRuleId=" + entryRuleId +
                ", newRuleName='" + newRuleName + '\'' +
                ", oldRuleName='" + oldRuleName + '\'' +
                '}';
    }
}
