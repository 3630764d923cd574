package kd.bos.servicehelper.botp;

import java.util.List;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.host.Conversions;

/**
 * Stand-in for the Cosmic platform's conversion metadata: the enabled stored rules between two entities.
 */
public class ConvertMetaServiceHelper {

    public static List<ConvertRuleElement> loadRules(String sourceEntity, String targetEntity) {
        return Conversions.ruleElements(sourceEntity, targetEntity);
    }
}
