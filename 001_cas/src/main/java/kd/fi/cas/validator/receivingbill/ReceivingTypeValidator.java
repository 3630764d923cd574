/*
 * Checks the receiving types on each receiving bill's entries against its source bill type and an
 * organization parameter. The selectallpayertype parameter is loaded once for all orgs in the
 * batch. Each bill then goes through three independent checks. Each check stops at its first
 * offending entry, so it adds at most one message. Entries without a receiving type are skipped by
 * every check.
 */
package kd.fi.cas.validator.receivingbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class ReceivingTypeValidator extends AbstractValidator {

	public void validate() {
		// Every bill must carry an org, because its id is read here and again inside the loop.
		List<Long> orgIds = Arrays.stream(this.dataEntities).map(s ->s.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toList());

		//按组织获取系统参数 selectallpayertype
		Map<String, Object> selectallPayertypes = SystemParameterHelper.getSystemParamsByOrgIds(orgIds,"selectallpayertype");
		
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
			String sourceType = info.getString("sourcebilltype");
			Long orgId = info.getDynamicObject("org").getLong("id");
			boolean multipaymenttype = info.getBoolean("multireceivingtype");
			String payertype = info.getString("payertype");
			DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
			// When the source is a financial receivable or payable bill, every entry's receiving
			// type must have ispartreceivable set.
			if ( isApAr(sourceType) && EmptyUtil.isNoEmpty(entrys)) {

				for (DynamicObject entry : entrys) {
					DynamicObject e_receivingtype = entry.getDynamicObject("e_receivingtype");
					if (EmptyUtil.isNoEmpty(e_receivingtype)) {
						boolean ispartreceivable = e_receivingtype.getBoolean("ispartreceivable");
						if (!ispartreceivable) {
							addErrorMessage(dataEntity,
									ResManager.loadKDString("上游有财务应付单、财务应收单，收款类型必须是参与应收结算",
											"ReceivingTypeValidator_0", "fi-cas-opplugin"));
							break;
						}
					}
				}
			}
			if ("sm_salorder".equals(sourceType) && EmptyUtil.isNoEmpty(entrys)) {
				for (DynamicObject entry : entrys) {
					DynamicObject e_receivingtype = entry.getDynamicObject("e_receivingtype");
					if(EmptyUtil.isNoEmpty(e_receivingtype)) {
						boolean ispartpayment = e_receivingtype.getBoolean("ispartreceivable");
						String biztype = e_receivingtype.getString("biztype");
						// An entry fails when either condition is unmet; for example,
						// ispartreceivable true with biztype "102" still adds the error.
						if ( !ispartpayment || !"101".equals(biztype)) {
							addErrorMessage(dataEntity,
									ResManager.loadKDString("上游是销售订单，收款类型必须是参与结算且业务类型为预收款。",
											"ReceivingTypeValidator_2", "fi-cas-opplugin"));
							break;
						}
					}
				}
			}

			// The parameter map is keyed by the org id as a string. The value is cast to a
			// primitive boolean, so each org needs a Boolean entry in the map.
			boolean selectallPayertype = (boolean) selectallPayertypes.get(orgId+"");
			// This check applies only when multireceivingtype is set and the org's
			// selectallpayertype is false.
			if (multipaymenttype && !selectallPayertype && EmptyUtil.isNoEmpty(entrys)) {
				for (DynamicObject entry : entrys) {
					DynamicObject e_receivingtype = entry.getDynamicObject("e_receivingtype");
					if(e_receivingtype!=null) {
					boolean ispartreceivable = e_receivingtype.getBoolean("ispartreceivable");
					// It fails only for a settlement-participating receiving type whose payertype
					// equals the OTHER or COMPANY value; any other payer type passes.
					if (ispartreceivable && (AsstActTypeEnum.OTHER.getValue().equals(payertype) || AsstActTypeEnum.COMPANY.getValue().equals(payertype))) {
						addErrorMessage(dataEntity,ResManager.loadKDString("收款明细中存在参与结算的收款类型，匹配的付款人类型是【供应商/客户/职员】，请检查修改。", "ReceivingTypeValidator_1", "fi-cas-opplugin"));
						break;
					}
				}
				}
			}
		}
	}

	/**
	 * Returns true only for the ar_finarbill and ap_finapbill keys; a null source type gives
	 * false.
	 */
	private static boolean isApAr(String sourceType) {
		return "ar_finarbill".equals(sourceType) || "ap_finapbill".equals(sourceType);
	}

}
