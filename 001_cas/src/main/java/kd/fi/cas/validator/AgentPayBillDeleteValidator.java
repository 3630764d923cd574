/*
 * Blocks deleting agent-pay bills pushed down from a payroll agency bill, unless the byhr option
 * is "true". It also blocks bills pushed from an SHR bank agent-pay bill, and bills already
 * matched (matchflag not "0"). The first offending bill throws and stops the operation.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * 代发单删除校验
 */
public class AgentPayBillDeleteValidator extends AbstractValidator{

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
			String sourcebilltype = info.getString("sourcebilltype");
			// byhr defaults to "false", and only the exact string "true" lifts the payroll rule;
			// the SHR and matched rules have no such bypass.
			if (!"true".equals(getOption().getVariableValue("byhr", "false"))) {
				if ("hsas_agencypaybill".equals(sourcebilltype)) {// 薪酬代发下推
					throw new KDBizException(ResManager.loadKDString("薪酬代发下推的代发单，不允许删除。", "AgentPayBillDeleteValidator_0", "fi-cas-opplugin", new Object[0]));
				}
			}
			if ("CmpAgentPayBill".equals(sourcebilltype)) {// SHR银行代发下推
				throw new KDBizException(ResManager.loadKDString("SHR银行代发下推的代发单，不允许删除。", "AgentPayBillDeleteValidator_1", "fi-cas-opplugin", new Object[0]));
			}
			String matchFlag=info.getString("matchflag");
			if(!matchFlag.equalsIgnoreCase("0")) {
				throw new KDBizException(ResManager.loadKDString("已匹配的代发单，不允许删除。", "AgentPayBillDeleteValidator_2", "fi-cas-opplugin", new Object[0]));
			}
		}
	}

}
