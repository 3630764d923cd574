/*
 * Reads the per-organisation records in cas_rec_edc to tell whether opening balances have been
 * closed and in which reconciliation period. Three lookups return that record: as a yes/no, as the
 * single record, or as records for a set of orgs. validateRecInit chains these reads with a bank
 * account: the account's creating org picks the record, its reconciliation period picks finished
 * cas_rec_init rows, and the period's begin date bounds the caller's end date.
 */
package kd.fi.cas.helper;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class BalanceAccHelper {

	private BalanceAccHelper() {
	}
	/**
	 * 判断组织是否已经启用了期初结账 false:未启用 true:已启用
	 * 
	 * @param orgId
	 */
	public static Boolean isStartBalanceAcc(Long orgId) {
		QFilter orgFilter = new QFilter("org","=",orgId);
        // Only the existence of a record decides the answer; its recperiod is loaded but not
        // checked, so an org with a record and no period still counts as started.
        DynamicObject recEdc = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod", new QFilter[] {orgFilter});
        if(EmptyUtil.isEmpty(recEdc)) {
        	return false;
        }
		return true;
	}
	
	/**
	 * 查询期初结账信息
	 * 
	 * @param orgId
	 */
	public static DynamicObject balanceAcc(Long orgId) {
		QFilter orgFilter = new QFilter("org","=",orgId);
        // The loaded record is handed back unchecked, so callers must handle the case where the
        // org has none.
        DynamicObject recEdc = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod", new QFilter[] {orgFilter});
		return recEdc;
	}
	
	/**
	 * 批量查询期初结账信息
	 * 
	 * @param orgIds
	 */
	public static DynamicObject[] balanceAccByOrgIds(Set<Long> orgIds) {
		QFilter orgFilter = new QFilter("org","in",orgIds);
        // The org field is loaded here, unlike in the single lookups, so callers can match each
        // returned record back to the org it belongs to.
        DynamicObject[] recEdc = BusinessDataServiceHelper.load("cas_rec_edc", "id, org, recperiod", new QFilter[] {orgFilter});
		return recEdc;
	}
	
	/**
	 * 校验账户所属组织在对账期间已完成期初，且截止日期不早于对账期间开始日期
	 * 
	 * @param account
	 * @param endDate
	 */
	public static Boolean validateRecInit(Long account, Date endDate) {
		
		DynamicObject accountBank = AccountBankHelper.getAccountBankById(account);
		
		// The org comes from the account's creating org, not from the caller, so an account
		// created elsewhere is checked against that other org's closing record.
		DynamicObject inits = BusinessDataServiceHelper.loadSingleFromCache(
				"cas_rec_edc",
				"org,isfinishinit,startperiod,currentperiod,recperiod",
				new QFilter[] { 
						new QFilter("org", "in", accountBank.getDynamicObject("createorg").getPkValue()) });
		if (inits == null || EmptyUtil.isEmpty(inits))
			return false;
		
		DynamicObject recPeriod = inits.getDynamicObject("recperiod");
		if (recPeriod == null || EmptyUtil.isEmpty(recPeriod))
			return false;
		
		Object recPeriodId = null;
		if (recPeriod != null && EmptyUtil.isNoEmpty(recPeriod))
			recPeriodId = recPeriod.getPkValue();
		
		QFilter periodFilter = new QFilter("initperiod","=",recPeriodId);
		QFilter finishinitFilter = new QFilter("isfinishinit","=","1");
		QFilter orgFilter = new QFilter("org","=",accountBank.getDynamicObject("createorg").getPkValue());
		
		// Any one finished init row for the org in the reconciliation period is enough. The bank
		// entry fields are loaded, but no single account is matched here.
		Map<Object, DynamicObject> recInitObject = BusinessDataServiceHelper.loadFromCache("cas_rec_init", 
				"id, org, entrybank, entrybank.bank_currency, initperiod, entrybank.bank_accountbank , entrybank.bank_statementbalance",
				new QFilter[] {orgFilter, periodFilter, finishinitFilter});
		
		if(recInitObject == null || EmptyUtil.isEmpty(recInitObject) || recInitObject.size() == 0)
			return false;
		
		Date recPeriodBegin = recPeriod.getDate("begindate");
		// An end date equal to the period's begin date passes. For example, a period beginning on
		// 1 March rejects an end date of 28 February and accepts 1 March.
		if(endDate.before(recPeriodBegin))
			return false;
			
		return true;
	}

}
