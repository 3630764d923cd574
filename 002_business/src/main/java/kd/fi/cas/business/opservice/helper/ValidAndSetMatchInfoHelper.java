/*
 * Resolves the counterparty named on a source bill to a base-data record, writes that record's id
 * into the business object's payer (receipt) or payee (payment) field, and throws a KDBizException
 * when no match can be settled. validAndSetMatchInfo loads the bank transaction detail named by
 * sourcebillid and looks the counterparty up as a customer, supplier, organisation or user, using
 * the counterparty bank account to break ties or as a fallback. validClaimNoticeInfo does the same
 * from a claim bill with name-only filters and takes the first hit. Both send results through
 * updatePayRecId and failures through throwException.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.util.EmptyUtil;

public class ValidAndSetMatchInfoHelper {
	/**
	 * 校验匹配类型与对方单位中的信息是否存在，并设置单据头付款单位/收款单位。
	 * @param bizDy 业务对象
	 * @param e_type 匹配类型
	 * @param thisType 标识，rec表示收款，pay表示付款
	 */
	public static void validAndSetMatchInfo(DynamicObject bizDy, String e_type, String thisType) {
		
		// bizDy must carry sourcebillid, and the transaction detail it points at supplies the
		// counterparty name, bank account and company used by every lookup below.
		Long sourcebillid = bizDy.getLong("sourcebillid");
		String sourceSelector = "id,billno,oppunit,description,company.id,company,creditamount,debitamount,oppbanknumber";
		QFilter sourceFilter = new QFilter("id", "=", sourcebillid);
		DynamicObject transDetailDy = BusinessDataServiceHelper.loadSingle("bei_transdetail_cas", sourceSelector, new QFilter[] { sourceFilter });
		String oppunitName = transDetailDy.getString("oppunit");
		String oppbankNumber = transDetailDy.getString("oppbanknumber");
		
		// companyId is passed as the organisation for the customer and supplier queries only; the
		// organisation and user lookups do not use it.
		Long companyId = transDetailDy.getLong("company.id");
		String basedataSelector = "id,name,number";
		// The name must equal oppunit exactly, and enable=1 with status=C narrows every lookup in
		// this method.
		QFilter filter = new QFilter("name", "=", oppunitName);
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter statusFilter = new QFilter("status", "=", "C");
		// An e_type matching none of the four enum values leaves bizDy unchanged and throws
		// nothing.
		if(AsstActTypeEnum.CUSTOMER.getValue().equals(e_type)) {
			DynamicObjectCollection customer = BaseDataServiceHelper.queryBaseData("bd_customer", companyId, filter.and(enableFilter).and(statusFilter)
					,String.join(",", basedataSelector,"entry_bank.bankaccount"));
			// Matches are counted by distinct id because selecting the bank-entry field can yield
			// several rows for one customer; for example, one customer with two bank accounts
			// gives two rows but an idSet of size 1, which counts as a unique match.
			Set<Object> idSet = customer.stream().map(a -> a.get("id")).collect(Collectors.toSet());
			if(customer.isEmpty()) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.CUSTOMER.getName());
			} else if(idSet.size() == 1){
				// 对方单位信息正确，更新到收款单位/付款单位中
				Object pkValue = customer.get(0).get("id");
				updatePayRecId(pkValue, bizDy, thisType);
			} else {
				// 客户不唯一，判断银行账号是否与交易明细中的对方账号一致
				Optional<DynamicObject> oppbank = customer.stream().filter(item -> Objects.equals(oppbankNumber, item.get("entry_bank.bankaccount"))).findFirst();
				// With several same-name customers, the first row whose bank account equals the
				// transaction's counterparty account wins; for example, customers 101 and 102 are
				// both named X and only 102 has the matching account, so 102 is written.
				if(oppbank.isPresent()) {
					Object pkValue = oppbank.get().get("id");
					updatePayRecId(pkValue, bizDy, thisType);
				} else {
					// No same-name customer holds the counterparty account, so the "no unique
					// value" message is thrown instead of "does not exist".
					throwException(transDetailDy, AsstActTypeEnum.CUSTOMER.getName());
				}
			}
		} else if(AsstActTypeEnum.SUPPLIER.getValue().equals(e_type)) {
			// Supplier matching mirrors the customer branch step for step, including deduplication
			// by id and the bank-account tie-break.
			DynamicObjectCollection supplier = BaseDataServiceHelper.queryBaseData("bd_supplier", companyId, filter.and(enableFilter).and(statusFilter),
					String.join(",", basedataSelector,"entry_bank.bankaccount"));
			Set<Object> idSet = supplier.stream().map(a -> a.get("id")).collect(Collectors.toSet());
			if(supplier.isEmpty()) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.SUPPLIER.getName());
			} else if(idSet.size() == 1){
				// 对方单位信息正确，更新到收款单位/付款单位中
				Object pkValue = supplier.get(0).get("id");
				updatePayRecId(pkValue, bizDy, thisType);
			} else {
				// 供应商不唯一，判断银行账号是否与交易明细中的对方账号一致
				Optional<DynamicObject> oppbank = supplier.stream().filter(item -> Objects.equals(oppbankNumber, item.get("entry_bank.bankaccount"))).findFirst();
				if(oppbank.isPresent()) {
					Object pkValue = oppbank.get().get("id");
					updatePayRecId(pkValue, bizDy, thisType);
				} else {
					throwException(transDetailDy, AsstActTypeEnum.SUPPLIER.getName());
				}
			}
		} else if(AsstActTypeEnum.COMPANY.getValue().equals(e_type)) {
			Object pkValue = null;
			// The organisation is first matched by exact name among enabled, status-C business
			// organisations, taking the first result; an empty name or no hit falls back to
			// resolving the counterparty bank account through getPayRecId.
			if (!EmptyUtil.isEmpty(oppunitName)) {
				QFilter isBizOrgFilter = new QFilter("isbizorg", "=", "1");
				DynamicObject[] org = BusinessDataServiceHelper.load("bos_org", basedataSelector, new QFilter[] { filter, isBizOrgFilter, enableFilter, statusFilter });
				if (org != null && org.length > 0) {
					pkValue = org[0].getPkValue();
				} else {
					pkValue = getPayRecId(oppbankNumber);
				}
			} else {
				pkValue = getPayRecId(oppbankNumber);
			}

			// Null here means neither the name nor the bank account produced an organisation.
			if (pkValue == null) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.COMPANY.getName());
			} else {
				updatePayRecId(pkValue, bizDy, thisType);
			}

		} else if(AsstActTypeEnum.EMPLOYEE.getValue().equals(e_type)) {
			// Users are matched by name only, and with several matches the first returned is used,
			// with no bank-account check.
			DynamicObject[] userobject = BusinessDataServiceHelper.load("bos_user", basedataSelector, new QFilter[] { filter.and(enableFilter).and(statusFilter) });
			if(userobject == null || userobject.length < 1) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.EMPLOYEE.getName());
			} else {
				Object pkValue = userobject[0].getPkValue();
				updatePayRecId(pkValue, bizDy, thisType);
			}
		}
	}
	
	/**
	 * 校验认领公告的匹配类型与对方单位中的信息
	 * @param bizDy 业务对象
	 * @param e_type 匹配类型
	 * @param thisType 标识，rec表示收款，pay表示付款
	 */
	public static void validClaimNoticeInfo(DynamicObject bizDy, String e_type, String thisType) {
		// The source is the claim bill, whose org supplies the organisation for the customer and
		// supplier queries.
		Long sourcebillid = bizDy.getLong("sourcebillid");
		String sourceSelector = "id,billno,oppunit,description,org.id,org";
		QFilter sourceFilter = new QFilter("id", "=", sourcebillid);
		DynamicObject transDetailDy = BusinessDataServiceHelper.loadSingle("cas_claimcenterbill", sourceSelector, new QFilter[] { sourceFilter });
		String oppunitName = transDetailDy.getString("oppunit");
		
		Long companyId = transDetailDy.getLong("org.id");
		String basedataSelector = "id,name,number";
		QFilter filter = new QFilter("name", "=", oppunitName);
		// Here e_type holds entity names rather than enum values, and the four checks are
		// independent ifs, so an unlisted value does nothing; only the name filter applies, and
		// the first match is taken even when several records share the name.
		if("bd_customer".equals(e_type)) {//客户
			DynamicObjectCollection customer = BaseDataServiceHelper.queryBaseData("bd_customer", companyId, filter,basedataSelector);
			if(customer == null || customer.isEmpty()) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.CUSTOMER.getName());
			} else {
				// 对方单位信息正确，更新到收款单位/付款单位中
				Object pkValue = customer.get(0).get("id");
				updatePayRecId(pkValue, bizDy, thisType);
			}
		}
		if("bd_supplier".equals(e_type)) {//供应商
			DynamicObjectCollection supplier = BaseDataServiceHelper.queryBaseData("bd_supplier", companyId, filter,basedataSelector);
			if(supplier == null || supplier.isEmpty()) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.SUPPLIER.getName());
			} else {
				// 对方单位信息正确，更新到收款单位/付款单位中
				Object pkValue = supplier.get(0).get("id");
				updatePayRecId(pkValue, bizDy, thisType);
			}
		}
		if("bos_org".equals(e_type)) {// 组织
			DynamicObject[] org = BusinessDataServiceHelper.load("bos_org", basedataSelector, new QFilter[] { filter});
			if(org == null || org.length < 1) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.COMPANY.getName());
			} else {
				// 对方单位信息正确，更新到收款单位/付款单位中
				Object pkValue = org[0].getPkValue();
				updatePayRecId(pkValue, bizDy, thisType);
			}
		}
		if("bos_user".equals(e_type)) {// 人员
			DynamicObject[] userobject = BusinessDataServiceHelper.load("bos_user", basedataSelector, new QFilter[] { filter});
			if(userobject == null || userobject.length < 1) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.EMPLOYEE.getName());
			} else {
				Object pkValue = userobject[0].getPkValue();
				updatePayRecId(pkValue, bizDy, thisType);
			}
		}
	}

	/**
	 * Writes the id only when it differs from the current value, comparing both as strings so
	 * that, for example, a Long 5 and a stored 5 count as equal; "rec" targets payer, "pay"
	 * targets payee, and any other thisType changes nothing.
	 */
	private static void updatePayRecId(Object pkValue, DynamicObject bizDy, String thisType) {
		String pkValueString = pkValue + "";
		if("rec".equals(thisType)) {
			long payer = bizDy.getLong("payer");
			if(!pkValueString.equals(payer + "")) {
				bizDy.set("payer", pkValue);
			}
		} else if("pay".equals(thisType)) {
			long payee = bizDy.getLong("payee");
			if(!pkValueString.equals(payee + "")) {
				bizDy.set("payee", pkValue);
			}
		}
	}
	/**
	 * Builds the "base data does not exist" message from the bill number, counterparty name and
	 * match-type name; the two resource keys share the same default text. For a thisType other
	 * than rec or pay the message stays empty, but the exception is still thrown.
	 */
	private static void throwException(DynamicObject transDetailDy, String thisType, String name) {
		String oppunitName = transDetailDy.getString("oppunit");
		String billno = transDetailDy.getString("billno");
		
		String errorMsg = "";
		if("rec".equals(thisType)) {
			errorMsg = String.format(ResManager.loadKDString("交易明细（编号：%1$s）入账失败，“%2$s”%3$s基础数据不存在。", "validatorMatchType_0", 
					"fi-cas-business", new Object[0]), billno, oppunitName, name);
		}
		if("pay".equals(thisType)) {
			errorMsg = String.format(ResManager.loadKDString("交易明细（编号：%1$s）入账失败，“%2$s”%3$s基础数据不存在。", "validatorMatchType_1", 
					"fi-cas-business", new Object[0]), billno, oppunitName, name);
		}
		throw new KDBizException(errorMsg);
	}

	/**
	 * Used when several same-name records exist and none holds the counterparty account, so the
	 * message reports that no unique value exists.
	 */
	private static void throwException(DynamicObject transDetailDy, String name) {
		String oppunitName = transDetailDy.getString("oppunit");
		String billno = transDetailDy.getString("billno");
		
		String errorMsg = String.format(ResManager.loadKDString("交易明细（编号：%1$s）入账失败，“%2$s”%3$s基础数据不存在唯一值。", "validatorMatchType_2", 
				"fi-cas-business", new Object[0]), billno, oppunitName, name);
		throw new KDBizException(errorMsg);
	}
	
	/**
	 * Finds bank accounts in normal status with this number, takes the first, and returns its
	 * company only when getUserAuthorityOrgs reports exactly one organisation for it; an empty
	 * number, no account, or zero or several organisations yield null.
	 */
	private static Object getPayRecId(String acctNum) {
		if (EmptyUtil.isEmpty(acctNum)) {
			return null;
		} else {
			DynamicObject[] banAcctList = BusinessDataServiceHelper.load("bd_accountbanks", "id,company", new QFilter[] { new QFilter("bankaccountnumber", "=", acctNum), new QFilter("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue()) });
			if (banAcctList != null && banAcctList.length != 0) {
				Set<Long> orgIds = AccountBankHelper.getUserAuthorityOrgs(banAcctList[0].getLong("id"));
				if (orgIds.size() == 1) {
					return banAcctList[0].getDynamicObject("company").getPkValue();
				}
			} 
			return null;
		
		}
	}

}
