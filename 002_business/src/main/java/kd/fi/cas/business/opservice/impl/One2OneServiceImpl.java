/*
 * Reconciles bank statement rows against bank journal rows one to one: each statement pairs with
 * at most one unmatched journal whose credit equals the statement's debit and whose debit equals
 * its credit. doCheck counts the candidates. It then either checks them together, or walks the
 * statements sorted by credit plus debit, cuts a batch every onceCount rows and limits the
 * journals to that batch's amount range. doCheckSingle scans the amount-sorted journals for each
 * statement and applies the scheme's optional field rules unless noSelectedItem is set. It keeps
 * the candidate with the nearest business date and collects parameters for one updateTable call.
 */
package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.opservice.AbstractBankVCCheckService;
import kd.fi.cas.business.pojo.BankVCCheckInfo;
import kd.fi.cas.util.DateUtils;

public class One2OneServiceImpl extends AbstractBankVCCheckService{

	/**
	 * When true, only amounts and directions decide a match and the scheme's field rules are
	 * skipped.
	 */
	private boolean noSelectedItem;
	
	public One2OneServiceImpl(boolean noSelectedItem) {
		this.noSelectedItem = noSelectedItem;
	}
	
	@Override
	public void doCheck(BankVCCheckInfo checkInfo) {
		super.doCheck(checkInfo);// 初始化相关信息
		int totalCount = getTotalCount(null);// 满足对账条件的总数据量
		
		if(totalCount > 0) {
			if(totalCount <= onceCount) {
				QFilter singleFilter = getBaseFilter();
				doCheckSingle(singleFilter, singleFilter);
			}
			else {
				// Statements are read sorted by credit plus debit, so the amount ranges of
				// consecutive batches never decrease and may touch at their ends.
				try(DataSet stateSet = QueryServiceHelper.queryDataSet(getClass()+" checkSingle","cas_bankstatement","id,creditamount+debitamount as sumamount",getBaseFilter().toArray(),"creditamount+debitamount");){
					Iterator<Row> stateRows = stateSet.iterator();
					BigDecimal tempSumAmount = null;
					int dataCount = 0;
					List<Long> stateIdList = new ArrayList<>();
					Row stateRow = null;
					BigDecimal beginAmount = null;
					BigDecimal endAmount = null;
					while(stateRows.hasNext()) {
						stateRow = stateRows.next();
						stateIdList.add(stateRow.getLong("id"));
						if(++dataCount == 1) {
							beginAmount = stateRow.getBigDecimal("sumamount");// 第一个条件值
						}
						tempSumAmount = stateRow.getBigDecimal("sumamount");
						// Here a batch closes at every exact multiple of onceCount, even when the
						// next statement has the same sum. Example: onceCount 2 and sums
						// 10,20,20,30 give batch [10,20] with journals 10..20 and batch [20,30]
						// with journals 20..30.
						if(dataCount % onceCount== 0) {//每onceCount对账一次
							endAmount = tempSumAmount;// 最后一个条件值
							QFilter stateFilter = new QFilter("id","in",stateIdList);
							QFilter journalFilter = getBaseFilter().and("creditamount+debitamount",">=",beginAmount).and("creditamount+debitamount","<=",endAmount);
							doCheckSingle(stateFilter, journalFilter);
							stateIdList = new ArrayList<>();// 清空缓存数据，重新累计
							beginAmount = endAmount;// 下次对账的开始条件值是本次结束条件值
						}
					}
					// Checks the rows left after the last full batch; the list is empty when the
					// count is an exact multiple of onceCount.
					if(stateIdList.size() > 0) { // 最后不满onceCount的数据调用一次
						endAmount = tempSumAmount;
						QFilter stateFilter = new QFilter("id","in",stateIdList);
						QFilter journalFilter = getBaseFilter().and("creditamount+debitamount",">=",beginAmount).and("creditamount+debitamount","<=",endAmount);
						doCheckSingle(stateFilter, journalFilter);
					}				
				}				
			}
		}
	}
	
	protected void doCheckSingle(QFilter stateFilter,QFilter journalFilter) {
		// ischeck is loaded here and then used as an in-memory marker, so a journal paired earlier
		// in this batch is not paired again.
		String selector = "id,org,accountbank,currency,bizdate,creditamount,debitamount,settlementtype,settlementnumber,description,oppunit,bankcheckflag,ischeck";
		DynamicObjectCollection stateColl = QueryServiceHelper.query(getClass()+" checkSingle", "cas_bankstatement", selector, stateFilter.toArray(),"creditamount+debitamount");
		DynamicObjectCollection journalColl = QueryServiceHelper.query(getClass()+" checkSingle", "cas_bankjournal", selector+",bankcheckflag_tag,bookdate", journalFilter.toArray(),"creditamount+debitamount");		// 获取日记帐
		List<Object[]> paramsList = new ArrayList<Object[]>();
		List<Object[]> entryParamsList = new ArrayList<Object[]>();
		Set<Long> stateIdset = new HashSet<Long>();
		Set<Long> journalIdset = new HashSet<Long>();
		if(stateColl.size() > 0 && journalColl.size() > 0) {
			int size = stateColl.size();
			for(int i=0; i<size; i++) {
				DynamicObject state = stateColl.get(i);
				BigDecimal stateCredit = state.getBigDecimal("creditamount");
				BigDecimal stateDebit = state.getBigDecimal("debitamount");
				BigDecimal stateSum = stateCredit.add(stateDebit);
				List<DynamicObject> matchedJournalList = null;
				int jSize = journalColl.size();
				// Journals are sorted ascending by sum, so once a journal's sum exceeds the
				// statement's, no later journal can match and the scan stops.
				for(int j=0;j <jSize; j++) {
					DynamicObject journal = journalColl.get(j);
					if(!journal.getBoolean("ischeck")) {
						BigDecimal journalCredit = journal.getBigDecimal("creditamount");
						BigDecimal journalDebit = journal.getBigDecimal("debitamount");
						BigDecimal journalSum = journalCredit.add(journalDebit);
						if(journalSum.compareTo(stateSum) > 0) {
							break;
						}
						// Amounts must mirror exactly: a statement crediting 200 with debit 0
						// matches only a journal debiting 200 with credit 0.
						if(stateCredit.compareTo(journalDebit) == 0 && stateDebit.compareTo(journalCredit) == 0) {// 金额相同、方向相反
							if(matchedJournalList == null) {
								matchedJournalList = new ArrayList<DynamicObject>();
							}
							boolean isMatch = true;
							// Each enabled rule can only turn isMatch false, and a null or empty
							// value on either side fails that rule instead of counting as equal.
							if(!noSelectedItem) {// 匹配字段配置的规则字段
								if(checkScheme.getBoolean("isbizdate")) {// 业务日期相同
									isMatch = isMatch && (state.getDate("bizdate") != null && journal.getDate("bizdate") != null) && strEqual(DateUtils.formatString(state.getDate("bizdate"),"yyyy-MM-dd"),DateUtils.formatString(journal.getDate("bizdate"),"yyyy-MM-dd"));
								}
								// Applied only for a positive day count; dateDiff below shows how
								// the days are counted.
								if(checkScheme.getBoolean("isdatediff") && checkScheme.getInt("datediffcount") > 0) {// 业务日期之差不超过时间差，精确到天
									isMatch = isMatch && (state.getDate("bizdate") != null && journal.getDate("bizdate") != null) && dateDiff(state. getDate("bizdate"), journal.getDate("bizdate"), checkScheme.getInt("datediffcount"));
								}
								if(checkScheme.getBoolean("isdescription")) {// 摘要相同
									isMatch = isMatch && (state.getString("description") != null && journal.getString("description") != null) && strEqual(state.getString("description"), journal.getString("description"));
								}
								if(checkScheme.getBoolean("isoppunit")) {// 对方单位相同
									isMatch = isMatch && (state.getString("oppunit") != null && journal.getString("oppunit") != null) && strEqual(state.getString("oppunit"), journal.getString("oppunit"));
								}
								if(checkScheme.getBoolean("issettlenum4auto")) {// 结算号相同
									isMatch = isMatch && (state.getString("settlementnumber") != null && journal.getString("settlementnumber") != null) && strEqual(state.getString("settlementnumber"), journal.getString("settlementnumber"));
								}
								if(checkScheme.getBoolean("issettlementtype")) {// 结算方式相同
									// A settlement type id of 0 is treated as unset and fails the
									// rule.
									isMatch = isMatch && (state.getLong("settlementtype") != 0 && journal.getLong("settlementtype") != 0) && (state.getLong("settlementtype") == journal.getLong("settlementtype"));
								}
							}
							if(isMatch) {// 全部字段相同，或不选择匹配字段
								matchedJournalList.add(journal);
							}
						}
					}
				}
				// Among several candidates the closest business date wins. On equal distances the
				// first candidate in amount order is kept, because the comparison is strict.
				if(matchedJournalList != null && matchedJournalList.size() > 0 ) {// 有匹配的日记账
					// 多条金额方向相同的数据间，取业务日期之差最小的
					int minDiffIndex = -1;
					long dateDiff = Long.MAX_VALUE;
					for(int j=0; j< matchedJournalList.size();j++) {
						DynamicObject journal = matchedJournalList.get(j);
						long nextDateDiff = Math.abs(state.getDate("bizdate").getTime() - journal.getDate("bizdate").getTime());
						if(nextDateDiff < dateDiff) {
							dateDiff = nextDateDiff;
							minDiffIndex = j;
						}
					}
					// Marking both rows in memory removes this journal from the candidates of
					// later statements in the same batch.
					state.set("ischeck", true);
					matchedJournalList.get(minDiffIndex).set("ischeck", true);
					addSingleVCResult(paramsList,entryParamsList,state,matchedJournalList.get(minDiffIndex),stateIdset,journalIdset);
				}
			}
			// One updateTable call per batch writes every collected result; it also runs when
			// nothing matched, with empty lists.
			updateTable(paramsList,entryParamsList,stateIdset,journalIdset);// 更新核对明细表并标识数据为已核对
		}
	}
	
	/**
	 * Builds the same header and entry layout as the many-to-many result, but with exactly one row
	 * per side. The company is the statement's org, and each side's amount and direction come from
	 * its single row.
	 */
	private void addSingleVCResult(List<Object[]> paramsList,List<Object[]> entryParamsList,DynamicObject state,DynamicObject journal,Set<Long> stateSet,Set<Long> journalIdset) {
		long id = DB.genLongId("t_cas_checkedresult");
		
		SqlParameter[] params = new SqlParameter[10];
		params[0] = new SqlParameter(":fid",java.sql.Types.BIGINT,id);
		params[1] = new SqlParameter(":faccountbankid",java.sql.Types.BIGINT,accountBankId);  
		params[2] = new SqlParameter(":fcurrencyid",java.sql.Types.BIGINT,currencyId);
		params[3] = new SqlParameter(":fchecktype",java.sql.Types.VARCHAR,checkType);
		
		long stateId = state.getLong("id");
		long stateOrgId = state.getLong("org");
		// Takes the debit when it is non-zero as an int, otherwise the credit; the direction
		// follows the same test.
		BigDecimal stateAmount = state.getBigDecimal("debitamount").intValue() != 0 ? state.getBigDecimal("debitamount"): state.getBigDecimal("creditamount");
		String stateDirection = state.getBigDecimal("debitamount").intValue() != 0 ? "debit":"credit";
		addEntryResult(state, "cas_bankstatement", stateId, entryParamsList, id,stateOrgId);// 保存分录信息
		stateSet.add(stateId);
		
		long journalId = journal.getLong("id");
		long journalOrgId = journal.getLong("org");
		BigDecimal journalAmount = journal.getBigDecimal("debitamount").intValue() != 0 ? journal.getBigDecimal("debitamount"): journal.getBigDecimal("creditamount");
		String journalDirection = journal.getBigDecimal("debitamount").intValue() != 0 ? "debit":"credit";
		addEntryResult(journal, "cas_bankjournal", journalId, entryParamsList, id,journalOrgId);
		journalIdset.add(journalId);
		
		params[4] =new SqlParameter(":fcompanyid",java.sql.Types.BIGINT,stateOrgId);// 取银行交易流水的组织信息
		params[5] =new SqlParameter(":fstateAmount",java.sql.Types.DECIMAL,stateAmount);
		params[6] =new SqlParameter(":fjournalAmount",java.sql.Types.DECIMAL,journalAmount);
		params[7] =new SqlParameter(":fstateDirection",java.sql.Types.VARCHAR,stateDirection);
		params[8] =new SqlParameter(":fjournalDirection",java.sql.Types.VARCHAR,journalDirection);
		params[9] =new SqlParameter(":fcheckdate",java.sql.Types.DATE,checkDate);
		paramsList.add(params);
	}
	
	
	/**
	 * Counts whole days by truncating division of the millisecond gap by 86,400,000, then compares
	 * the absolute value. Example: dates 1.5 days apart give 1, which passes a limit of 1; dates
	 * 2.5 days apart give 2, which fails.
	 */
	private static boolean dateDiff(Date date1, Date date2, int dateDiff) {
		int diff = Math.abs((int)((date1.getTime() - date2.getTime()) / (1000 * 3600 * 24))) ;
		return diff <= dateDiff;
	}
	
	/**
	 * Nulls become empty strings, and an empty value on either side returns false, so two blank
	 * values never count as equal.
	 */
	private static boolean strEqual(String str1,String str2) {
		if(str1 == null)
			str1 = "";
		if(str2 == null)
			str2 = "";
		if(str1.equals("") || str2.equals(""))
			return false;
		return str1.equals(str2);
	}

}
