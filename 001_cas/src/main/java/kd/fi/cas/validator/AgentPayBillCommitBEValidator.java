/*
 * Checks audited agent-pay bills before they are committed to the bank-enterprise channel.
 * preparePropertys names the fields to load, and validate checks each bill in this order: org
 * initialised, status audited, not a delegated agent pay, amount not negative, and the payer
 * account passing AccountBankHelper.commitBeiValidate. If that account check returns a message,
 * the message is recorded and the bill skips every later check. Otherwise the bill goes through
 * the settlement type, the "bei" channel, the closed-account test, the row fields, the optional
 * TM018 recheck and the amount check. Most failures throw KDBizException, which ends validation
 * for the whole batch at the first failing bill.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.errorcode.AgentPayErrorCode;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.CheckUtils;

import org.apache.commons.lang3.StringUtils;

public class AgentPayBillCommitBEValidator extends AbstractValidator {
	
	private static Log logger = LogFactory.getLog(PaymentBeiValidator.class);
	
	@Override
	public Set<String> preparePropertys() {
		// Adds to the base selection so the loaded bill carries these fields; entry-level names
		// such as payeebanknumber and e_remark are listed alongside header fields.
		Set<String> selectors = super.preparePropertys();
		selectors.add("billstatus");
		selectors.add("payamount");
		selectors.add("org");
		selectors.add("payeracctbank");
		selectors.add("settletype");
		selectors.add("paymentchannel");
        selectors.add("entry");
        selectors.add("iscrosspay");
        selectors.add("isencryption");
        selectors.add("delegorg");
        selectors.add("payeebanknumber");
        selectors.add("recprovince");
        selectors.add("reccity");
        selectors.add("e_remark");
        selectors.add("e_encryptamount");
        selectors.add("e_amount");
		return selectors;
	}
	
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		AgentPayErrorCode agentPayErrorCode = new AgentPayErrorCode();
		CasErrorCode casErrorCode = new CasErrorCode();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
			if (!SystemStatusCtrolHelper.isInitEnable(info.getDynamicObject("org").getLong("id"))) {
				throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(info.getDynamicObject("org"), "name")));
			}
			String billStatus = info.getString("billstatus");
			// Only bills whose status equals the audited value may be committed; any other status
			// throws.
			if(!billStatus.equals(BillStatusEnum.AUDIT.getValue())){
				throw new KDBizException(agentPayErrorCode.STATUS_CANNOT_COMMITBE(),new Object[0]);
			}
			if (AgentPayBillHelper.isDelegAgent(info)) {
				throw new KDBizException(agentPayErrorCode.DELEG_AGENTPAY(),new Object[0]);
			}
			// A zero amount passes; only a negative payamount is rejected.
			if(info.getBigDecimal("payamount").compareTo(BigDecimal.ZERO) < 0){
				throw new KDBizException(agentPayErrorCode.AMOUNT_MUST_MORETHANZERO(),new Object[0]);
			}
			String msg;
			DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
			DynamicObject settleType =info.getDynamicObject("settletype");
			msg = AccountBankHelper.commitBeiValidate(payerAcctBank.getLong("id"));
			// A non-blank message from the account check is recorded as a message, not thrown, and
			// the bill then skips every check in the else branch.
			if(StringUtils.isNotBlank(msg)){
				this.addMessage(dataEntity, msg);
			} else{
				if(CasHelper.isEmpty(settleType)){
					throw new KDBizException(agentPayErrorCode.EMPTYSETTLETYEP_CANNOT_COMMITBE(),new Object[0]);
				}
				if(!"bei".equalsIgnoreCase(info.getString("paymentchannel"))) {
					throw new KDBizException(agentPayErrorCode.SETTLETYEP_MUSTSUPPORT_PAYTHROUGHBE(),new Object[0]);
				}

				if (null != payerAcctBank && AccountBankHelper.isClosed(payerAcctBank.getLong("id"))) {

					throw new KDBizException(
							String.format(
									ResManager.loadKDString("账户%s当前状态为已销户，暂无法进行业务处理。",
											"PaymentErrorCode_47", "fi-cas-business", new Object[0]),
									payerAcctBank.getString("number")));

				}
				
				//校验分录中收款银行账号、省市和附言是否为空
				Boolean isCrossPay = info.getBoolean("iscrosspay");
				
				DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
		    	Map<String, Object> params = new HashMap<String, Object>();
		        // The app id comes from this validator's entity key and is stored in params for
		        // the per-row parameter lookup below.
		        String appIdName = EntityMetadataCache.getDataEntityType(this.entityKey).getAppId();
		        params.put("appId", AppMetadataCache.getAppInfo(appIdName).getId());
				for (int i = 0; i < entry.size(); i++) {
					DynamicObject row = entry.get(i);
					String bankNum = row.getString("payeebanknumber");
					// 是否不校验收款银行账号
					boolean isNotCheckBeBankNumb = false;
					DynamicObject company = info.getDynamicObject("org");
					// Reads app parameter cs125 for the bill's org; if the lookup or the unboxing
					// throws, the error is logged and the flag stays false, so the bank-number
					// check stays on.
					try {
						isNotCheckBeBankNumb = (Boolean) SystemParamServiceHelper.getAppParameter((String) params.get("appId"),
								"08", company.getLong("id"), "cs125");
					} catch (Exception e) {
						logger.error(e);
					}
					// A bank number is required only for bills that are not cross-border and only
					// when cs125 is off. Row numbers in messages are 1-based, so the first row
					// reports 1.
					if (!isCrossPay && (bankNum == null || bankNum.trim().isEmpty()) && !isNotCheckBeBankNumb) {
						throw new KDBizException(agentPayErrorCode.EMPTYBANKNUM_CANNOT_COMMITBE(), new Object[]{i+1});
					}
					// 跨境支付不校验省市
					if (!isCrossPay) {
						String province = row.getString("recprovince");
						if (province == null || province.trim().isEmpty()) {
							throw new KDBizException(agentPayErrorCode.EMPTYPROVINCE_CANNOT_COMMITBE(), new Object[]{i+1});
						}
						String city = row.getString("reccity");
						if (city == null || city.trim().isEmpty()) {
							throw new KDBizException(agentPayErrorCode.EMPTYCITY_CANNOT_COMMITBE(), new Object[]{i+1});
						}
					}
					// 附言不能为空
					String remark = row.getString("e_remark");
					// The remark is required for every row, cross-border bills included.
					if (remark == null || remark.trim().isEmpty()) {
						throw new KDBizException(agentPayErrorCode.EMPTYREMARK_CANNOT_COMMITBE(), new Object[]{i+1});
					}
				}
				//TM018：提交银企时重新校验付款账户的使用权限及状态
				boolean tm018 = SystemParameterHelper.isBizBillCommitBe(info.getDynamicObject("org").getLong("id"));
				// The TM018 recheck runs only when the org's parameter is enabled and a payer
				// account is set: first usage rights, then the account's current status.
				if(tm018 && payerAcctBank != null){
					if(!AccountBankHelper.canUseAccount(info.getDynamicObject("org").getLong("id"), payerAcctBank.getLong("id"))){
						throw new KDBizException(casErrorCode.ORG_NOT_ACCTAUTH(), new Object[0]);
					}
					// Reloads the account with acctstatus from cache, replacing the local value;
					// any status other than "normal" is rejected.
					payerAcctBank = BusinessDataServiceHelper.loadSingleFromCache(payerAcctBank.getPkValue(), "bd_accountbanks","id, acctstatus");
					if (!"normal".equals(payerAcctBank.getString("acctstatus"))) {
						throw new KDBizException(casErrorCode.ACCT_IS_CLOSE(), new Object[0]);
					}
				}
				// The entry amount field compared with payamount is e_encryptamount for encrypted
				// bills and e_amount otherwise.
				if (info.getBoolean("isencryption")) {
					CheckUtils.checkAmtEqualEAmt(info, "payamount", "e_encryptamount");//校验加密金额
				} else {
					CheckUtils.checkAmtEqualEAmt(info, "payamount", "e_amount");//校验金额
				}
			}
		}
	}
}
