package kd.bos.coderule.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the Cosmic platform's code rule service.
 */
public interface ICodeRuleService {

    String getNumber(String entityName, DynamicObject dataEntity, String orgId);

    List<CodeRuleInfo> getAllCodeRuleByEntity(String entityName);
}
