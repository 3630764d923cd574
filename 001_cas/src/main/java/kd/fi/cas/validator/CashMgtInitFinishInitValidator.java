/*
 * Checks whether each submitted record may finish cash-management initialisation, and recomputes
 * the adjusted balances on its bank entry rows along the way. validateBatch first drops records
 * whose stored setup is incomplete or already finished, and validateGL then reports general-ledger
 * problems. For each remaining record, org-wide sums from bank statements and bank journals are
 * applied to every bank row. calcJournalBalanceAdj must run over all rows before
 * calcStatementBalanceAdj, because the latter reads the summed journal balance the former writes.
 * Rows whose account is not authorised for the record's org get zeroed results and a check against
 * the account's creating org.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.GLBusinessHelper;
import kd.fi.cas.util.NumberUtils;
import kd.fi.cas.util.StringUtils;

/**
 * @Description 结束初始化校验
 */
public class CashMgtInitFinishInitValidator extends AbstractValidator {
	/**
	 * Each error is attached to its own entity, and any error marks the whole validate result
	 * unsuccessful. Records that fail validateGL stay in the map, so their rows are still
	 * recalculated below and may collect more messages.
	 */
	@Override
	public void validate() {
		// 校验初始设置是否完整、是否已结束初始化
		Map<Long, ExtendedDataEntity> idExtendData = validateBatch();
		//校验总账是否已经结束初始化
		validateGL(idExtendData);

		for (ExtendedDataEntity e : idExtendData.values()) {
			DynamicObject dy = e.getDataEntity();
			Long orgId = dy.getDynamicObject("org").getLong("id");
			DynamicObjectCollection entry_bank = dy.getDynamicObjectCollection("entrybank");
			//获取所有银行对账单数据
			Map<String, Map<String, BigDecimal>> map = getBankStatement(orgId,0,0);
			int rowCount = entry_bank.size();
			for (int row = 0; row < rowCount; row++) {
				// Writes bank_journalbalanceadj, bank_journalsumbalanceadj and a provisional
				// bank_equal on each row. Until the second loop recomputes it, bank_equal compares
				// against the statement adjusted balance already on the row.
				calcJournalBalanceAdj(entry_bank, row, map,dy);
			}

			//获取所有银行日记账数据
			Map<String, Map<String, BigDecimal>> mapJournal = getBankJournal(orgId,0,0);
			int rowCount1 = entry_bank.size();
			// Unauthorised rows are skipped here, so their bank_statementbalanceadj keeps its
			// earlier value and their bank_equal stays "0" from the first loop.
			for (int row = 0; row < rowCount1; row++) {
				//只有授权的才能计算
				if (AccountBankHelper.isAuthorityAccount(entry_bank.get(row).getDynamicObject("bank_accountbank"),dy.getDynamicObject("org"))) {
					calcStatementBalanceAdj(entry_bank, row, mapJournal,dy);
				}
			}
			// 非授权账户：创建组织已结束初始化时，日记账金额应为0
			for (DynamicObject bank_row : entry_bank) {
				// The scaled copies are only compared with zero; the row values are not changed.
				BigDecimal journalBalance = bank_row.getBigDecimal("bank_journalbalance").setScale(10, BigDecimal.ROUND_HALF_UP);
				BigDecimal journaldebit = bank_row.getBigDecimal("bank_journaldebit").setScale(10, BigDecimal.ROUND_HALF_UP);
				BigDecimal journalcredit = bank_row.getBigDecimal("bank_journalcredit").setScale(10, BigDecimal.ROUND_HALF_UP);
				//判断如果不是授权，这些字段需要设置为0
				if(!AccountBankHelper.isAuthorityAccount(bank_row.getDynamicObject("bank_accountbank"),dy.getDynamicObject("org"))){
					//判断 日记账初始余额、本年累计借方、本年累计贷方 是否有数据，有数据就提示用户设置为0，没有的话就不提示了
					//获取创建组织已经初始化的数据
					List<QFilter> lstFilters = new ArrayList<QFilter>();
					// Runs one query per unauthorised row, looking for a finished initialisation
					// record of the account's creating org; if there is none, no zero check
					// applies.
					lstFilters.add(new QFilter("org","=",Long.valueOf(bank_row.getDynamicObject("bank_accountbank").getDynamicObject("createorg").getLong("id"))));
					lstFilters.add(new QFilter("isfinishinit","=","1"));
					DynamicObject[] cashmgtInitDy = BusinessDataServiceHelper.load("cas_cashmgtinit","id",lstFilters.toArray(new QFilter[0]));
					//判断是否有已初始化的数据
					if(null != cashmgtInitDy && cashmgtInitDy.length >0){
						// Example: journal balance 0, debit 0 and credit 5.00 fails, because all
						// three must be exactly zero to pass.
						if(journalBalance.compareTo(BigDecimal.ZERO) != 0 || journaldebit.compareTo(BigDecimal.ZERO) != 0 || journalcredit.compareTo(BigDecimal.ZERO) != 0){
							String msg = StringUtils.formatMessage(ResManager.loadKDString( "银行账户{0}{1}的创建组织已经结束初始化，日记账本年累计借方、日记账本年累计贷方、日记账初始余额都应设置为0！",
									"CashMgtInitFinishInitValidator_1", "fi-cas-opplugin",new Object[0]),new Object[]{bank_row.getDynamicObject("bank_accountbank").getString("name"),bank_row.getDynamicObject("bank_currency").getString("name")});
							addMessage(e, msg, ErrorLevel.Error);
							getValidateResult().setSuccess(false);
							continue;
						}
					}
				}
			}
		}
	}

	/**
	 * 计算日记账调整后余额、日记账合计余额，以及与对账单调整后余额是否平
	 * @param entry_bank：分录银行信息
	 * @param row:第i行
	 * @param map：对账单金额数据集合
	 */
	private void calcJournalBalanceAdj(DynamicObjectCollection entry_bank,int row,Map<String, Map<String, BigDecimal>> map,DynamicObject dy) {
		// Adjusted journal balance = opening journal balance + statement credit sum - statement
		// debit sum for the row's account and currency; with no statement data both sums stay 0.
		// Example: 1000 + 50 - 200 = 850. The value is written to the row before
		// getUseOrgJournalAmount runs, because that method reads it back from the row.
		Long rowAcctbankId = entry_bank.get(row).getDynamicObject("bank_accountbank").getLong("id");
		Long rowCurrencyId = entry_bank.get(row).getDynamicObject("bank_currency").getLong("id");
		BigDecimal journalBalance = entry_bank.get(row).getBigDecimal("bank_journalbalance");
		BigDecimal debitAmount = new BigDecimal(0);
		BigDecimal creditAmount = new BigDecimal(0);
		// The key must match the "accountId-currencyId" format built in getBusData.
		if (map.get(rowAcctbankId + "-" + rowCurrencyId) != null) {
			debitAmount = map.get(rowAcctbankId + "-" + rowCurrencyId).get("debitamount");
			creditAmount = map.get(rowAcctbankId + "-" + rowCurrencyId).get("creditamount");
		}
		// 日记账本期调整余额
		BigDecimal journalBalanceAdj = journalBalance.add(creditAmount).subtract(debitAmount);
		// 设置日记账本期调整余额
		entry_bank.get(row).set("bank_journalbalanceadj", journalBalanceAdj);
		// 合计余额
		BigDecimal sumBalanceAdj = getUseOrgJournalAmount(row,entry_bank);
		// 对账单余额调整
		BigDecimal statementBalanceAdj = entry_bank.get(row).getBigDecimal("bank_statementbalanceadj");
		// 设置是否平
		if (AccountBankHelper.isAuthorityAccount(entry_bank.get(row).getDynamicObject("bank_accountbank"), dy.getDynamicObject("org"))) {
			// Only authorised rows compare the summed journal balance with the
			// bank_statementbalanceadj already on the row.
			entry_bank.get(row).set("bank_journalsumbalanceadj", sumBalanceAdj);
			entry_bank.get(row).set("bank_equal", NumberUtils.equals(sumBalanceAdj, statementBalanceAdj) ? "1" : "0");
		} else {
			entry_bank.get(row).set("bank_journalsumbalanceadj", BigDecimal.ZERO);
			entry_bank.get(row).set("bank_equal", "0");
		}
	}

	/** 
	 * <p>获取其它使用组织的业务组织的日记账期初余额</p>
	 **/
	private BigDecimal getUseOrgJournalAmount(int row,DynamicObjectCollection entry_ds) {
		// 总金额
		BigDecimal totalAmount = new BigDecimal(0);
		// 当前单据对象
		DynamicObject dataEntity = (DynamicObject) entry_ds.getParent();
		// 当前组织
		DynamicObject org = dataEntity.getDynamicObject("org");
		// 当前组织启用期间
		DynamicObject createOegStartPeriod  = dataEntity.getDynamicObject("startperiod");
		// 账户
		long accountbankId = entry_ds.get(row).getDynamicObject("bank_accountbank").getLong("id");
		// 币别
		long currencyId = entry_ds.get(row).getDynamicObject("bank_currency").getLong("id");
		// Sums one account and currency's adjusted journal balance across organisations. The
		// current org contributes this row's in-memory value, and another org contributes only
		// once its initialisation is finished. Every initialisation record with an entry for the
		// account is loaded whatever its currency, and currency is matched in the loop.
		DynamicObject[] cashmgtInitDy = BusinessDataServiceHelper.load("cas_cashmgtinit"
				, "id,org,startperiod,currentperiod,isfinishinit,entrybank.bank_accountbank,entrybank.bank_currency,entrybank.bank_journalbalance,bank_journalbalanceadj"
				, new QFilter[] {new QFilter("entrybank.bank_accountbank", "=", Long.valueOf(accountbankId))});
		boolean isSave = false;
		for (DynamicObject dyObj : cashmgtInitDy) {
			// 当前组织的单据，取本行调整后余额
			if (dyObj.getDynamicObject("org").getLong("id") == org.getLong("id")) {
				// isSave records that a stored record of the current org exists; the amount added
				// still comes from the in-memory row, so unsaved edits count.
				isSave = true;
				totalAmount = totalAmount
						.add(entry_ds.get(row).getBigDecimal("bank_journalbalanceadj"));
			} else {
				// 其他组织已结束初始化后,才去计算金额
				if (dyObj.getBoolean("isfinishinit")) {
					DynamicObjectCollection bankCollection = dyObj.getDynamicObjectCollection("entrybank");
					for (DynamicObject dyObj1 : bankCollection) {
						long accountBankId1 = dyObj1.getDynamicObject("bank_accountbank").getLong("id");
						long currencyId10 = dyObj1.getDynamicObject("bank_currency").getLong("id");
						// An entry of another org counts only when both account and currency match
						// this row.
						if (accountBankId1 == accountbankId && currencyId10 == currencyId) {
							// 获取其它使用组织的启用期间
							DynamicObject useorgStartPeriod =  dyObj.getDynamicObject("startperiod");
							// 获取启用期间的起始时间
							Date useOrgBeginDate = useorgStartPeriod.getDate("begindate");
							// 获取组织的启用期间的起始时间
							Date createOrgBeginDate = createOegStartPeriod.getDate("begindate");
							
							// 如果其他组织的启用时间比当前组织的启用时间早，则取其他组织截至当前组织启用开始日期前一天的日记账余额
							if(useOrgBeginDate.compareTo(createOrgBeginDate) < 0) {
								// 获取创建组织启用开始时间
								Calendar calendar = Calendar.getInstance();
								// Example: the current org starts on the 1st of a month and the
								// other org started earlier, so the other org's journal balance is
								// computed up to the last day of the previous month.
								calendar.setTime(createOrgBeginDate);
								// 获取创建组织启用开始时间的前一天
								calendar.add(Calendar.DATE, -1);
								Date endDate = calendar.getTime();
								BalanceCountService balanceCountService = new BalanceCountService();
								BigDecimal accountBalance = balanceCountService.getJournalBalance(dyObj, dyObj.getDynamicObject("org").getLong("id"),
										 accountBankId1, currencyId10, endDate);
								totalAmount = totalAmount.add(accountBalance);
							} else {
								// 获取调整后余额
								BigDecimal journalbalance1 = dyObj1.getBigDecimal("bank_journalbalanceadj");
								// When the other org started on or after the current org's start
								// date, its stored adjusted balance is used as it is.
								totalAmount = totalAmount.add(journalbalance1);
							}
						}
					}
				}

			}
		}
		// 如果当前组织的单据尚未保存，则总金额累加上本行金额
		if (!isSave) {
			// Example: no stored record of the current org, another finished org contributes 30
			// and this row's adjusted balance is 100, giving 130.
			totalAmount = totalAmount.add(entry_ds.get(row).getBigDecimal("bank_journalbalanceadj"));
		}
		return totalAmount;
	}




	/**
	 * 计算该银行对账单对应的调整后对账单余额、合计余额调整、和日记账调整后余额是否相等
	 *
	 * @param entry_bank：分录银行信息
	 * @param row：第i行
	 * @param map：日记账金额数据集合
	 */
	private void calcStatementBalanceAdj(DynamicObjectCollection entry_bank,int row,Map<String, Map<String, BigDecimal>> map,DynamicObject dy) {
		// Adjusted statement balance = statement balance + journal debit sum - journal credit sum.
		// Example: 500 + 120 - 20 = 600. It is compared with bank_journalsumbalanceadj, which
		// calcJournalBalanceAdj must already have written for this row.
		Long rowAcctbankId = entry_bank.get(row).getDynamicObject("bank_accountbank").getLong("id");
		Long rowCurrencyId = entry_bank.get(row).getDynamicObject("bank_currency").getLong("id");
		BigDecimal statementBalance = entry_bank.get(row).getBigDecimal("bank_statementbalance");
		BigDecimal debitAmount = new BigDecimal(0);
		BigDecimal creditAmount = new BigDecimal(0);
		if (map.get(rowAcctbankId + "-" + rowCurrencyId) != null) {
			debitAmount = map.get(rowAcctbankId + "-" + rowCurrencyId).get("debitamount");
			creditAmount = map.get(rowAcctbankId + "-" + rowCurrencyId).get("creditamount");
		}
		// 银行对账单本期调整余额
		BigDecimal statementBalanceAdj = statementBalance.add(debitAmount).subtract(creditAmount);
		// 设置银行对账单的调整后余额
		entry_bank.get(row).set("bank_statementbalanceadj", statementBalanceAdj);
		// 日记账合计余额
		BigDecimal journalBalanceAdj = entry_bank.get(row).getBigDecimal("bank_journalsumbalanceadj");
		// 设置是否平
		if (AccountBankHelper.isAuthorityAccount(entry_bank.get(row).getDynamicObject("bank_accountbank"), dy.getDynamicObject("org"))) {
			entry_bank.get(row).set("bank_statementbalanceadj", statementBalanceAdj);
			entry_bank.get(row).set("bank_equal", NumberUtils.equals(journalBalanceAdj, statementBalanceAdj) ? "1" : "0");
		} else {
			entry_bank.get(row).set("bank_statementbalanceadj", BigDecimal.ZERO);
			entry_bank.get(row).set("bank_equal", "0");
		}

	}

	/**
	 * 根据组织和账户从出纳日记账获取借贷方数据
	 *
	 * @param orgId
	 * @param bankacctId:银行账户id，为0时不过滤账户和币别
	 * @param currencyId:币种id
	 * @return map<银行账户id-币种id,map<借贷方,金额>
	 */
	private Map<String, Map<String, BigDecimal>> getBankJournal(long orgId, long bankacctId, long currencyId) {
		// 获取日记账数据
		return getBusData(orgId, bankacctId, currencyId, "cas_bankjournal");
	}

	/**
	 * 根据组织和账户从对账单中获取借贷方数据
	 *
	 * @param orgId
	 * @param bankacctId:银行账户id，为0时不过滤账户和币别
	 * @param currencyId:币种id
	 * @return map<银行账户id-币种id,map<借贷方,金额>
	 */
	private Map<String, Map<String, BigDecimal>> getBankStatement(long orgId, long bankacctId, long currencyId) {
		// 获取对账单数据
		return getBusData(orgId, bankacctId, currencyId, "cas_bankstatement");
	}

	/**
	 * 根据组织和账户从指定单据中获取借贷方数据
	 *
	 * @param orgId:业务组织id
	 * @param bankacctId:银行账户id，为0时不过滤账户和币别
	 * @param currencyId:币种id
	 * @param dataType:数据类型
	 * @return map<银行账户id-币种id,借贷方>
	 */
	private Map<String, Map<String, BigDecimal>> getBusData(long orgId, long bankacctId, long currencyId, String dataType) {
		// The account and currency filters are added only when bankacctId is non-zero; otherwise
		// currencyId is ignored.
		QFilter q1 = new QFilter("org", QCP.equals, orgId);
		QFilter q2 = new QFilter("period", QCP.equals, 0);
		QFilter q3 = new QFilter("accountbank", QCP.equals, bankacctId);
		QFilter q4 = new QFilter("currency", QCP.equals, currencyId);
		QFilter[] buFilters = null;
		if (bankacctId != 0) {
			buFilters = new QFilter[]{q1, q2, q3, q4};
		} else {
			buFilters = new QFilter[]{q1, q2};
		}
		Map<String, Map<String, BigDecimal>> mapStatement = new HashMap<>();
		// 查询业务数据
		DataSet bankStatementDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName()+"."+dataType, dataType, "accountbank as faccountbankid,currency as fcurrencyid,debitamount,creditamount", buFilters, null);
		// Both data sets are closed in finally blocks, the grouped one first, even if reading a
		// row throws.
		try {
			DataSet bankStatementGroupByDataSet = bankStatementDataSet.groupBy(new String[]{"faccountbankid", "fcurrencyid"}).sum("debitamount").sum("creditamount").finish();
			try {
				bankStatementGroupByDataSet.forEach(row -> {
					Long rowAcctbankId = row.getLong("faccountbankid");
					Long rowCurrencyId = row.getLong("fcurrencyid");
					BigDecimal debitamount = row.getBigDecimal("debitamount");
					BigDecimal creditamount = row.getBigDecimal("creditamount");
					Map<String, BigDecimal> rowData = new HashMap<>();
					rowData.put("debitamount", debitamount);
					rowData.put("creditamount", creditamount);
					mapStatement.put(rowAcctbankId + "-" + rowCurrencyId, rowData);
				});
			} finally {
				if (bankStatementGroupByDataSet != null) {
					bankStatementGroupByDataSet.close();
				}
			}
		} finally {
			if (bankStatementDataSet != null) {
				bankStatementDataSet.close();
			}
		}
		return mapStatement;
	}

	/**
	 * 校验初始设置是否完整、是否已结束初始化
	 *
	 * @return 通过校验的数据
	 */

	private Map<Long, ExtendedDataEntity> validateBatch() {
		// Indexes submitted entities by id, with duplicate ids keeping the last entity. A stored
		// record missing standard currency, period type, start period or exchange-rate table
		// counts as incomplete, and a complete record already marked finished is rejected. Both
		// kinds leave the returned map with an error, while an id with no stored record is not
		// checked and stays.
		Map<Long, ExtendedDataEntity> idExtendData = new HashMap<Long, ExtendedDataEntity>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			Long id = data.getLong("id");
			idExtendData.put(id, dataEntity);
		}
		Set<Long> removeId = new HashSet<Long>(dataEntities.length);
		Set<Long> isFinishIds = new HashSet<Long>(dataEntities.length);
		QFilter qfilter = new QFilter("id", QCP.in, idExtendData.keySet());
		DynamicObject[] infoArr = BusinessDataServiceHelper.load("cas_cashmgtinit",
				"id,org,standardcurrency,periodtype,startperiod,exratetable, isfinishinit", new QFilter[]{qfilter});

		for (DynamicObject info : infoArr) {
			Long id = info.getLong("id");
			// The check reads the stored record, not the submitted entity, so unsaved changes to
			// these fields are not seen.
			if (info != null && info.getDynamicObject("standardcurrency") != null && info.getDynamicObject("periodtype") != null  && info.getDynamicObject("startperiod") != null
					&& info.getDynamicObject("exratetable") != null) {
				if (info.getBoolean("isfinishinit")) {
					isFinishIds.add(id);
				}
			} else {
				removeId.add(id);
			}
		}

		// Org names in the messages come from the submitted entity.
		for (Long id : removeId) {
			ExtendedDataEntity extendedDataEntity = idExtendData.remove(id);
			DynamicObject data = extendedDataEntity.getDataEntity();
			DynamicObject org =  (DynamicObject) data.get("org");
			String orgName = org.getString("name");
			String message = String.format(
					ResManager.loadKDString("组织：【%1$s】请先进行初始设置，之后再进行初始化操作！", "CashMgtInitFinishInitValidator_3", "fi-cas-opplugin", new Object[0]),
					orgName);
			this.addErrorMessage(extendedDataEntity, message);
			this.getValidateResult().setSuccess(false);
		}

		// 已经结束初始化
		for (Long id : isFinishIds) {
			ExtendedDataEntity extendedDataEntity = idExtendData.remove(id);
			DynamicObject data = extendedDataEntity.getDataEntity();
			DynamicObject org =  (DynamicObject)data.get("org");
			String orgName = org.getString("name");
			String message = String.format(
					ResManager.loadKDString("组织：【%1$s】已结束初始化！", "CashMgtInitFinishInitValidator_4", "fi-cas-opplugin", new Object[0]),
					orgName);
			this.addErrorMessage(extendedDataEntity, message);
			this.getValidateResult().setSuccess(false);
		}


		return idExtendData;
	}

	//校验总账是否已经结束初始化
	private void validateGL(Map<Long, ExtendedDataEntity> idExtendData) {
		// For orgs where isCheckWithGl is true, asks for general-ledger problems at the record's
		// start period and reports only the first message. The entity stays in the map.
		for (ExtendedDataEntity dataEntity : idExtendData.values()) {
			DynamicObject cashMgtInit = dataEntity.getDataEntity();
			Long orgId = cashMgtInit.getDynamicObject("org").getLong("id");
			Long periodId = cashMgtInit.getDynamicObject("startperiod").getLong("id");
			//是否启用了总账
			if (GLBusinessHelper.isCheckWithGl(orgId)) {
				List<String> message = GLBusinessHelper.getCheckWithGL(orgId, periodId, Boolean.TRUE);
				if (message.size() > 0) {
					this.addErrorMessage(dataEntity, message.get(0));
					this.getValidateResult().setSuccess(Boolean.FALSE);
					continue;
				}
			}
		}
	}

}
