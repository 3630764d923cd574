package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the Cosmic platform's code rule helper: numbers from the stand-in's code rule (entity prefix and
 * counter).
 */
public class CodeRuleServiceHelper {

    private static final CodeRuleServiceImp SERVICE = new CodeRuleServiceImp();

    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        return SERVICE.getNumber(entityName, dataEntity, orgId);
    }

    public List<CodeRuleInfo> getAllCodeRuleByEntity(String entityName) {
        return SERVICE.getAllCodeRuleByEntity(entityName);
    }
}
