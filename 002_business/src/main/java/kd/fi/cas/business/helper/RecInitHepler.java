/*
 * Rebuilds the balances shown on a cash management initialisation bill for one organisation and
 * start period. Cash rows get a cash balance looked up by org, account and currency. Bank rows get
 * the book balance, then a book balance adjusted by the bank statement totals and summed over the
 * other organisations using the same account, then a statement balance adjusted by the journal
 * totals, and a flag telling whether the two adjusted sides agree. Statement and journal totals
 * are fetched once per call and grouped into maps keyed "accountId-currencyId".
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.util.NumberUtils;

public class RecInitHepler {

	/**
	 * Needs "org" and "initperiod" to be set on the bill. Balances missing from the lookup maps
	 * are written as null.
	 */
	public static void reloadData(DynamicObject info) {
		DynamicObject org = info.getDynamicObject("org");
		Long orgId = org.getLong("id");
		DynamicObject initperiod = info.getDynamicObject("initperiod");
		Map<String, BigDecimal> cashBalance = BalanceCountHelper.getCashBalance(orgId, initperiod);
		DynamicObjectCollection entrycash = info.getDynamicObjectCollection("entrycash");
		for (DynamicObject row : entrycash) {
			DynamicObject accountCash = row.getDynamicObject("cash_accountcash");
			DynamicObject currency = row.getDynamicObject("cash_currency");
			String key = BalanceCountHelper.getMapKey(org, accountCash, currency);
			row.set("cash_balance", cashBalance.get(key));
		}
		// 账面余额
		Map<String, BigDecimal> journalBalance = BalanceCountHelper.getJournalBalance(orgId, initperiod);
		// 银行对账单
		Map<String, Map<String, BigDecimal>> statementMap = getBankStatement(orgId, initperiod);
		// 银行日记账
		Map<String, Map<String, BigDecimal>> journalMap = getBankJournal(orgId, initperiod);
		DynamicObjectCollection entrybank = info.getDynamicObjectCollection("entrybank");
		// For each bank row the journal adjustment must run before the statement adjustment,
		// because the latter reads the "bank_journalsumbalanceadj" written by the former and sets
		// the final "bank_equal".
		for (DynamicObject row : entrybank) {
			DynamicObject accountCash = row.getDynamicObject("bank_accountbank");
			DynamicObject currency = row.getDynamicObject("bank_currency");
			String key = BalanceCountHelper.getMapKey(org, accountCash, currency);
			row.set("bank_journalbalance", journalBalance.get(key));
			calcJournalBalanceAdj(orgId, initperiod, row, statementMap);// 账面金额=账面余额+对账单贷方-对账单借方
			calcStatementBalanceAdj(row, journalMap);// 银行对账单金额=银行对账单金额+日记账收款-日记账付款
		}
	}

	/**
	 * Statement side of the reconciliation: statement balance + journal receipts − journal
	 * payments.
	 */
	private static void calcStatementBalanceAdj(DynamicObject row, Map<String, Map<String, BigDecimal>> journalMap) {
		Long rowAcctbankId = (Long) row.getDynamicObject("bank_accountbank").getPkValue();
		Long rowCurrencyId = (Long) row.getDynamicObject("bank_currency").getPkValue();
		BigDecimal statementBalance = row.getBigDecimal("bank_statementbalance");// 银行对账单余额
		BigDecimal debitamount = new BigDecimal(0);// 日记账收款
		BigDecimal creditamount = new BigDecimal(0);// 日记账付款
		// With no journal totals for this account and currency, both amounts stay zero and the
		// statement balance passes through unchanged.
		if (journalMap.get(rowAcctbankId + "-" + rowCurrencyId) != null) {
			debitamount = journalMap.get(rowAcctbankId + "-" + rowCurrencyId).get("debitamount");
			creditamount = journalMap.get(rowAcctbankId + "-" + rowCurrencyId).get("creditamount");
		}
		// Example: statement balance 1000, journal receipts 200, payments 50 gives 1150.
		BigDecimal statementBalanceAdj = statementBalance.add(debitamount).subtract(creditamount);
		BigDecimal journalBalanceAdj = row.getBigDecimal("bank_journalsumbalanceadj");
		row.set("bank_statementbalanceadj", statementBalanceAdj);// 银行对账单金额
		// "1" when the summed adjusted book balance equals the adjusted statement balance,
		// otherwise "0".
		row.set("bank_equal", NumberUtils.equals(journalBalanceAdj, statementBalanceAdj) ? "1" : "0");// 是否相等
	}

	// 账面金额=账面余额+对账单贷方-对账单借方
	private static void calcJournalBalanceAdj(Long orgId, DynamicObject initperiod, DynamicObject row,
			Map<String, Map<String, BigDecimal>> statementMap) {
		// Book side of the reconciliation; the statement totals are looked up under the same
		// "accountId-currencyId" key that the map builders use.
		Long rowAcctbankId = (Long) row.getDynamicObject("bank_accountbank").getPkValue();
		Long rowCurrencyId = (Long) row.getDynamicObject("bank_currency").getPkValue();
		BigDecimal journalBalance = row.getBigDecimal("bank_journalbalance");// 账面余额
		BigDecimal debitamount = new BigDecimal(0);// 对账单借方
		BigDecimal creditamount = new BigDecimal(0);// 对账单贷方
		if (statementMap.get(rowAcctbankId + "-" + rowCurrencyId) != null) {
			debitamount = statementMap.get(rowAcctbankId + "-" + rowCurrencyId).get("debitamount");
			creditamount = statementMap.get(rowAcctbankId + "-" + rowCurrencyId).get("creditamount");
		}
		// Example: book balance 1000, statement credit 300, debit 100 gives 1200.
		BigDecimal journalBalanceAdj = journalBalance.add(creditamount).subtract(debitamount);// 账面金额=账面余额+对账单贷方-对账单借方
		row.set("bank_journalbalanceadj", journalBalanceAdj);
		BigDecimal sumBalanceAdj = getUseOrgJournalAmount(orgId, initperiod, row);// 汇总账面金额
		BigDecimal statementBalanceAdj = row.getBigDecimal("bank_statementbalanceadj");// 银行对账单金额
		row.set("bank_journalsumbalanceadj", sumBalanceAdj);
		// This flag uses the statement adjustment already stored on the row;
		// calcStatementBalanceAdj then recomputes both and resets it.
		row.set("bank_equal", NumberUtils.equals(sumBalanceAdj, statementBalanceAdj) ? "1" : "0");// 是否相等
	}

	/**
	 * Totals the book amount of a bank account over all organisations whose initialisation bills
	 * list it: this row's own adjusted value plus the balances of other organisations that have
	 * finished initialisation.
	 */
	private static BigDecimal getUseOrgJournalAmount(Long orgId, DynamicObject initperiod, DynamicObject row) {
		// 查询共享账户是否应用到别的组织，并且其他的使用组织是否已经完成了初始化工作，是的话需要加上其账面金额
		BigDecimal totalAmount = new BigDecimal(0);
		Long accountbankId = (Long) row.getDynamicObject("bank_accountbank").getPkValue();
		Long currencyId = (Long) row.getDynamicObject("bank_currency").getPkValue();
		// 查询使用该银行账户的初始化数据
		DynamicObject[] cashmgtInitDy = BusinessDataServiceHelper.load("cas_cashmgtinit",
				"id,org,startperiod,currentperiod,isfinishinit,entrybank.bank_accountbank,entrybank.bank_currency,entrybank.bank_journalbalance,entrybank.bank_journalbalanceadj",
				new QFilter[] { new QFilter("entrybank.bank_accountbank", "=", accountbankId) });
		// Records whether a saved initialisation of this organisation was found, so an unsaved
		// bill still counts its own row.
		boolean isSave = false;
		// 条件查询出来只分为两类一类自己本组织另一类是其他组织
		for (DynamicObject dyObj : cashmgtInitDy) {
			// The own organisation contributes the row's freshly computed adjusted value, not what
			// is stored in the database.
			if (dyObj.getDynamicObject("org").getLong("id") == orgId.longValue()) {
				isSave = true;
				totalAmount = totalAmount.add(row.getBigDecimal("bank_journalbalanceadj"));
			} else if (dyObj.getBoolean("isfinishinit")) {
				DynamicObjectCollection bankCollection = dyObj.getDynamicObjectCollection("entrybank");
				Iterator<DynamicObject> iterator = bankCollection.iterator();
				while (iterator.hasNext()) {
					DynamicObject dyObj1 = iterator.next();
					long accountBankId1 = dyObj1.getDynamicObject("bank_accountbank").getLong("id");
					long currencyId1 = dyObj1.getDynamicObject("bank_currency").getLong("id");
					if (accountBankId1 == accountbankId.longValue() && currencyId1 == currencyId.longValue()) {
						// 使用组织的启用期间早于当前初始化期间时，取日记账余额
						DynamicObject useorgStartPeriod = dyObj.getDynamicObject("startperiod");
						Date useOrgBeginDate = useorgStartPeriod.getDate("begindate");
						Date createOrgBeginDate = initperiod.getDate("begindate");
						// A user organisation that started earlier has posted entries since then,
						// so its journal balance is recomputed up to the day before this
						// initialisation period begins.
						if (useOrgBeginDate.compareTo(createOrgBeginDate) < 0) {
							// 取当前初始化期间开始日前一天的日记账余额
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(createOrgBeginDate);
							calendar.add(Calendar.DATE, -1);
							Date endDate = calendar.getTime();
							BalanceCountService balanceCountService = new BalanceCountService();
							BigDecimal accountBalance = balanceCountService.getJournalBalance(dyObj,
									dyObj.getDynamicObject("org").getLong("id"), accountBankId1,
									currencyId1, endDate);
							totalAmount = totalAmount.add(accountBalance);
						} else {
							// Otherwise its stored opening book balance is used, unadjusted.
							BigDecimal journalbalance1 = dyObj1.getBigDecimal("bank_journalbalance");
							totalAmount = totalAmount.add(journalbalance1);
						}
					}
				}
			}
		}
		// 查询数据库没有本组织的数据
		if (isSave == false) {
			// No saved bill for this organisation yet, so its own adjusted value is added here
			// instead.
			totalAmount = totalAmount.add(row.getBigDecimal("bank_journalbalanceadj"));
		}
		return totalAmount;
	}

	// 银行账户维度的借贷汇总行
	private static Map<String, Map<String, BigDecimal>> getBankStatement(long orgId, DynamicObject initperiod) {
		// Sums the bank statement lines of the organisation and initialisation period whose
		// "period" is 0, per account and currency.
		String selectors = "accountbank as faccountbankid,currency as fcurrencyid,debitamount,creditamount";
		QFilter orgFilter = new QFilter("org", "=", orgId); // 财务组织
		QFilter periodFilter = new QFilter("period", "=", 0L);// 会计期间
		QFilter recperiodFilter = new QFilter("recinitperiod", "=", initperiod.getPkValue());// 初始化期间
		Map<String, Map<String, BigDecimal>> mapStatement = new HashMap<String, Map<String, BigDecimal>>();
		try (DataSet bankStatementDataSet = QueryServiceHelper.queryDataSet("cas.recinit.bankstatement",
				"cas_bankstatement", selectors, new QFilter[] { orgFilter, periodFilter, recperiodFilter }, null);) {

			// Grouping by account and currency gives one row per pair, so each map key is written
			// once.
			try (DataSet groupByDataSet = bankStatementDataSet.groupBy(new String[] { "faccountbankid", "fcurrencyid" })
					.sum("debitamount").sum("creditamount").finish();) {
				groupByDataSet.forEach(row -> {
					Long rowAcctbankId = (Long) row.get("faccountbankid");
					Long rowCurrencyId = (Long) row.get("fcurrencyid");
					BigDecimal debitamount = (BigDecimal) row.get("debitamount");
					BigDecimal creditamount = (BigDecimal) row.get("creditamount");
					Map<String, BigDecimal> rowData = new HashMap<String, BigDecimal>();
					rowData.put("debitamount", debitamount);
					rowData.put("creditamount", creditamount);
					// Key example: account id 101 and currency id 7 give "101-7", the format the
					// adjustment methods look up.
					mapStatement.put(rowAcctbankId + "-" + rowCurrencyId, rowData);
				});
			}
		}

		return mapStatement;
	}

	// 银行账户维度的借贷汇总行
	private static Map<String, Map<String, BigDecimal>> getBankJournal(long orgId, DynamicObject initperiod) {
		// Same grouping as getBankStatement, but over the bank journal lines; the debit and credit
		// sums feed the statement-side adjustment.
		String selectors = "accountbank as faccountbankid,currency as fcurrencyid,debitamount,creditamount";
		QFilter orgFilter = new QFilter("org", "=", orgId); // 财务组织
		QFilter periodFilter = new QFilter("period", "=", 0L);// 会计期间
		QFilter recperiodFilter = new QFilter("recinitperiod", "=", initperiod.getPkValue());// 初始化期间
		Map<String, Map<String, BigDecimal>> mapJournal = new HashMap<String, Map<String, BigDecimal>>();
		try (DataSet bankStatementDataSet = QueryServiceHelper.queryDataSet("cas.recinit.bankjournal",
				"cas_bankjournal", selectors, new QFilter[] { orgFilter, periodFilter, recperiodFilter }, null);) {

			try (DataSet groupByDataSet = bankStatementDataSet.groupBy(new String[] { "faccountbankid", "fcurrencyid" })
					.sum("debitamount").sum("creditamount").finish();) {
				groupByDataSet.forEach(row -> {
					Long rowAcctbankId = (Long) row.get("faccountbankid");
					Long rowCurrencyId = (Long) row.get("fcurrencyid");
					BigDecimal debitamount = (BigDecimal) row.get("debitamount");
					BigDecimal creditamount = (BigDecimal) row.get("creditamount");
					Map<String, BigDecimal> rowData = new HashMap<String, BigDecimal>();
					rowData.put("debitamount", debitamount);
					rowData.put("creditamount", creditamount);
					mapJournal.put(rowAcctbankId + "-" + rowCurrencyId, rowData);
				});
			}
		}

		return mapJournal;
	}
}
