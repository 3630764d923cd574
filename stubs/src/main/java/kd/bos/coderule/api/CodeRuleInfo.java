package kd.bos.coderule.api;

/**
 * Stand-in for the Cosmic platform's code rule: the entity it numbers and the prefix of its numbers.
 */
public class CodeRuleInfo {

    private String bizObjectId;
    private String prefix;

    public CodeRuleInfo() {
    }

    public CodeRuleInfo(String bizObjectId, String prefix) {
        this.bizObjectId = bizObjectId;
        this.prefix = prefix;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }

    public void setBizObjectId(String bizObjectId) {
        this.bizObjectId = bizObjectId;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
