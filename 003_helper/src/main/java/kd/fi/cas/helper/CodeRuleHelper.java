package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 按编码规则生成单据编号
 */
public class CodeRuleHelper {

    /**
     * @param entityName    单据实体
     * @param bill          单据数据
     * @param orgId         编码规则按组织区分时的组织，可为空
     * @param defaultNumber 编码规则没有生成编号时返回的编号
     */
    public static String generateNumber(String entityName, DynamicObject bill, String orgId, String defaultNumber) {
        // An empty number from the rule service falls back to defaultNumber, which may itself be
        // null.
        String number = CodeRuleServiceHelper.getNumber(entityName, bill, orgId);
        return CasHelper.isEmpty(number) ? defaultNumber : number;
    }
}
