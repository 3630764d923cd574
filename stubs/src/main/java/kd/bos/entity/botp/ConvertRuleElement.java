package kd.bos.entity.botp;

/**
 * Stand-in for the Cosmic platform's conversion rule: the stand-in's rules are the stored botp_crlist objects.
 */
public class ConvertRuleElement {

    private final String id;
    private final String name;
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final boolean defRule;

    public ConvertRuleElement(String id, String name, String sourceEntityNumber, String targetEntityNumber,
            boolean defRule) {
        this.id = id;
        this.name = name;
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.defRule = defRule;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public boolean isDefRule() {
        return defRule;
    }
}
