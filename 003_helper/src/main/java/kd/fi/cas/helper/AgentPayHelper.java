/*
 * Decides whether an agent-pay bill counts as matched: a header matchflag other than NONE, or any
 * entry row whose entrymatchflag is other than NONE, makes it matched.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.enums.AutoMatchFlagEnum;

/**
 * 代付相关帮助类
 * 
 */
public class AgentPayHelper {

    /**
     * 根据单据行自动关联银行流水匹配标志，判断代付单已匹配
     * @param agentPayBillObj 代付单
     */
	public static boolean isMatched(DynamicObject agentPayBillObj) {
		String result = agentPayBillObj.getString("matchflag");
		if (!AutoMatchFlagEnum.NONE.getValue().equals(result)) { // 自动关联匹配，无行
			return true;
		}
		// 其他条目匹配，有一个匹配即为已匹配
		DynamicObjectCollection entryColl = agentPayBillObj.getDynamicObjectCollection("entry");
		for (DynamicObject dynamicObject : entryColl) {
			String eResult = dynamicObject.getString("entrymatchflag");
			if (!AutoMatchFlagEnum.NONE.getValue().equals(eResult)) {
				return true;
			}
		}
		// Reached only when the header and every row carry NONE; a bill with no entry rows also
		// yields false here.
		return false;
	}

}
