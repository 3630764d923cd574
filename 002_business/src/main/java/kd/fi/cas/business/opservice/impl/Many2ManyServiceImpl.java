/*
 * Reconciles bank statement rows (cas_bankstatement) against bank journal rows (cas_bankjournal)
 * in groups that share the value of a match field chosen by the subclass, so one statement can
 * pair with several journals or the reverse. doCheck counts the candidates. It then either checks
 * them all at once, or walks the statements sorted by match value, cuts them into batches and
 * limits the journals to each batch's value range. doCheckMulti groups both sides by value and
 * keeps the groups whose credit and debit totals mirror each other. It collects header and entry
 * parameters for one updateTable call per batch.
 */
package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

/**
 * Subclasses only choose the field that carries the shared match value; batching, grouping and
 * amount comparison happen here.
 */
public abstract class Many2ManyServiceImpl extends AbstractBankVCCheckService {
	
	/**
	 * Name of the match field, used as select column, sort key and range filter column in every
	 * batch.
	 */
	protected String checkCondition;

	public Many2ManyServiceImpl() {
	}

	@Override
	public void doCheck(BankVCCheckInfo checkInfo)
	{
		// Resolved before the base initialisation and the count, so every later query in this run
		// uses the same field.
		checkCondition = getCheckCondition();
		super.doCheck(checkInfo);
		int totalCount = getTotalCount(checkCondition);// 满足日记账对账条件的总数据量
		
		if(totalCount > 0) {
			// When all candidates fit in one batch, the same filter selects statements and
			// journals, so no range splitting is needed.
			if(totalCount <= onceCount) {
				QFilter multiFilter = getMultiFilter(checkCondition);
				doCheckMulti(checkCondition, multiFilter, multiFilter);
			}
			else {
				// Statements come back sorted by match value, which keeps equal values next to
				// each other; the batching below depends on that order.
				try(DataSet stateSet = QueryServiceHelper.queryDataSet(getClass()+" checkMulti","cas_bankstatement","id,"+checkCondition,getMultiFilter(checkCondition).toArray(),checkCondition);){
					Iterator<Row> stateRows = stateSet.iterator();
					String tempCheckCondition = null;
					int dataCount = 0; 
					String beginCondition = null;
					String endCondition = null;
					List<Long> stateIdList = new ArrayList<>();
					Row stateRow = null;					
					while(stateRows.hasNext()) {
						stateRow = stateRows.next();
						String curCondition = stateRow.getString(checkCondition);
						// A batch is cut only when it already holds onceCount ids and the value
						// changes, so a batch can exceed onceCount but never splits equal values.
						// Example: with onceCount 2 and values A,A,B, the arrival of B cuts [A,A]
						// with journals A..A, and B then forms the last batch with journals A..B.
						if(stateIdList.size() >= onceCount && !Objects.equals(curCondition, tempCheckCondition)) {//每onceCount对账一次
							endCondition = tempCheckCondition;
							QFilter stateFilter = new QFilter("id","in",stateIdList);
							QFilter journalFilter = getMultiFilter(checkCondition).and(checkCondition,">=",beginCondition).and(checkCondition,"<=",endCondition);
							doCheckMulti(checkCondition, stateFilter, journalFilter);
							stateIdList = new ArrayList<>();// 清空缓存数据，重新累计
							// The next journal range starts at this batch's last value, so
							// consecutive ranges share that boundary value.
							beginCondition = endCondition;// 下次对账的开始条件值是本次结束条件值
						}
						stateIdList.add(stateRow.getLong("id"));
						if(++dataCount == 1) {
							beginCondition = curCondition;// 第一个条件值
						}
						tempCheckCondition = curCondition;// 最后一个条件值
					}
					// After at least one row this list is never empty, because a cut happens
					// before the current row is added.
					if(stateIdList.size() > 0) { // 最后不满onceCount的数据调用一次
						endCondition = tempCheckCondition;
						QFilter stateFilter = new QFilter("id","in",stateIdList);
						QFilter journalFilter = getMultiFilter(checkCondition).and(checkCondition,">=",beginCondition).and(checkCondition,"<=",endCondition);
						doCheckMulti(checkCondition, stateFilter, journalFilter);
					}
				}
			}
		}
	}
	
	protected void doCheckMulti(String checkCondition,QFilter stateFilter,QFilter journalFilter) {
		String selector = "id,org,accountbank,currency,bizdate,creditamount,debitamount,oppunit,description,"+checkCondition;
		// bankcheckflag is appended only when it is not already the match field, so the column is
		// not selected twice.
		if(!"bankcheckflag".equals(checkCondition)) {
			selector = selector + ",bankcheckflag";
		}
		DynamicObjectCollection stateColl = QueryServiceHelper.query("cas_bankstatement", selector, stateFilter.toArray(),checkCondition);
		DynamicObjectCollection journalColl = QueryServiceHelper.query("cas_bankjournal", selector+",bankcheckflag_tag,bookdate",journalFilter.toArray(),checkCondition);		// 获取日记帐
		// If either side has no rows there is nothing to pair, and updateTable is not called.
		if(stateColl.size() > 0 && journalColl.size() > 0) {
			// Groups statements by match value in their sorted order and drops rows whose value is
			// null. Capacity equals the row count with load factor 1, so the map does not resize.
			Map<String, List<DynamicObject>> stateMap = new HashMap<String, List<DynamicObject>>(stateColl.size(),1);
			// stateMap=》key=>银行流水的核对码，value=》key对应的分录结果
			int size = stateColl.size();
			for(int i=0; i<size; i++) {
				DynamicObject state = stateColl.get(i);
				String key = state.getString(checkCondition);
				if(key != null) {
					if(!stateMap.containsKey(key)) {
						List<DynamicObject> stateList = new ArrayList<DynamicObject>();
						stateList.add(state);
						stateMap.put(key, stateList);
					}
					else {
						stateMap.get(key).add(state);
					}
				}
			}
			Map<String, List<DynamicObject>> journalMap = new HashMap<String, List<DynamicObject>>(journalColl.size(),1);
			int size1 = journalColl.size();
			for(int i=0; i<size1; i++) {
				DynamicObject journal = journalColl.get(i);
				String key = journal.getString(checkCondition);
				if(key != null) {
					if(!journalMap.containsKey(key)) {
						List<DynamicObject> journalList = new ArrayList<DynamicObject>();
						journalList.add(journal);
						journalMap.put(key, journalList);
					}
					else {
						journalMap.get(key).add(journal);
					}
				}
			}
			List<Object[]> paramsList = new ArrayList<Object[]>();
			List<Object[]> entryParamsList = new ArrayList<Object[]>();
			Set<Long> stateIdset = new HashSet<Long>();
			Set<Long> journalIdset = new HashSet<Long>();
			List<DynamicObject> journalList = null;
			List<DynamicObject> stateList = null; 			
			// Only values present on both sides are compared, and each passing pair of groups
			// becomes one result with all of its rows as entries.
			for(Map.Entry<String, List<DynamicObject>> key : stateMap.entrySet()) {
				journalList = journalMap.get(key.getKey());
				if(journalList != null) {// 有核对码相同的日记账
					stateList = key.getValue();
					if(judgeAmtAndDirction(stateList, journalList)) {// 核对码相同的一对多或多对一金额相等且方向相反					
						addMultiVCResult(paramsList,entryParamsList,stateList,journalList,stateIdset,journalIdset);
					}
				}
			}
			updateTable(paramsList,entryParamsList,stateIdset,journalIdset);// 更新核对明细表并标识数据为已核对
		}
	}
	
	public abstract String getCheckCondition();// 获取过滤日记账的条件
	
	protected QFilter getMultiFilter(String checkCondition) {
		return getBaseFilter().and(new QFilter(checkCondition,"<>",""));	
	}
	
	/**
	 * Sums credits and debits separately on each side. A group matches when statement credits
	 * equal journal debits and statement debits equal journal credits. Example: statements
	 * crediting 100 and 50 against one journal debiting 150 give 150 = 150, and with the other
	 * amounts zero, 0 = 0, so the result is true. compareTo ignores scale, so 150.00 equals 150.
	 */
	private boolean judgeAmtAndDirction(List<DynamicObject> stateList,List<DynamicObject> journalList) {
		if(stateList.size() == 0 || journalList.size() == 0) {
			return false;
		}
		else {
			BigDecimal stateSumCredit = BigDecimal.ZERO;
			BigDecimal stateSumDebit = BigDecimal.ZERO;
			BigDecimal journalSumCredit = BigDecimal.ZERO;
			BigDecimal journalSumDebit = BigDecimal.ZERO;
			
			DynamicObject state = null;
			int stateSize = stateList.size();
			for(int i =0; i<stateSize;i++) {
				state = stateList.get(i);
				stateSumCredit = stateSumCredit.add(state.getBigDecimal("creditamount"));
				stateSumDebit = stateSumDebit.add(state.getBigDecimal("debitamount"));
			}
			DynamicObject journal = null;
			int journalSize = journalList.size();
			for(int i =0; i<journalSize;i++) {
				journal = journalList.get(i);
				journalSumCredit = journalSumCredit.add(journal.getBigDecimal("creditamount"));
				journalSumDebit = journalSumDebit.add(journal.getBigDecimal("debitamount"));
			}
			if(stateSumCredit.compareTo(journalSumDebit) == 0 && stateSumDebit.compareTo(journalSumCredit) == 0) {// 核对码相同的一对多或多对一对账成功
				return true;
			}					
		}
		return false;
	}

	
	/**
	 * Builds one result header per group under a newly generated id, adds one entry per statement
	 * and journal row under that id, and records the row ids for updateTable. The ten parameters
	 * follow the fixed order of the named placeholders.
	 */
	private void addMultiVCResult(List<Object[]> paramsList,List<Object[]> entryParamsList,
			List<DynamicObject> stateList, List<DynamicObject> journalList, Set<Long> stateIdset, Set<Long> journalIdset) {
		
			long id = DB.genLongId("t_cas_checkedresult");
			
			SqlParameter[] params = new SqlParameter[10];
			params[0] = new SqlParameter(":fid",java.sql.Types.BIGINT,id);
			params[1] = new SqlParameter(":faccountbankid",java.sql.Types.BIGINT,accountBankId);  
			params[2] = new SqlParameter(":fcurrencyid",java.sql.Types.BIGINT,currencyId);
			params[3] = new SqlParameter(":fchecktype",java.sql.Types.VARCHAR,checkType);
			
			long companyId = 0L;
			BigDecimal stateAmount = BigDecimal.ZERO;
			BigDecimal journalAmount = BigDecimal.ZERO;
			String stateDirection = null;
			String journalDirection = null;			
			DynamicObject obj = null;
			int stateSize = stateList.size();
			for (int i = 0; i < stateSize; i++) {
				obj = stateList.get(i);
				long bizObjectId = obj.getLong("id");
				long orgId = obj.getLong("org");
				addEntryResult(obj, "cas_bankstatement", bizObjectId, entryParamsList, id,orgId);
				stateIdset.add(bizObjectId);
				// 待核对银行交易流水总金额
				stateAmount = stateAmount.add(obj.getBigDecimal("debitamount").intValue() != 0 ? obj.getBigDecimal("debitamount"): obj.getBigDecimal("creditamount"));
				if(i == 0) {
					companyId = orgId;// 每次比对记录只存储一条组织信息，默认取第一条银行流水的组织信息
					stateDirection = obj.getBigDecimal("debitamount").intValue() != 0 ? "debit":"credit";// 默认取第一条银行流水的借贷方向
				}
			}
			int journalSize = journalList.size();
			for (int i = 0; i < journalSize; i++) {
				obj = journalList.get(i);
				long bizObjectId = obj.getLong("id");
				long orgId = obj.getLong("org");
				addEntryResult(obj, "cas_bankjournal", bizObjectId, entryParamsList, id,orgId);
				journalIdset.add(bizObjectId);
				// 待核对日记账总金额
				journalAmount = journalAmount.add(obj.getBigDecimal("debitamount").intValue() != 0 ? obj.getBigDecimal("debitamount"): obj.getBigDecimal("creditamount"));
				if(i == 0) {
					journalDirection = obj.getBigDecimal("debitamount").intValue() != 0 ? "debit":"credit";// 默认取第一条日记账的借贷方向
				}
			}
			// companyId could stay 0 only for an empty statement list, and judgeAmtAndDirction has
			// already rejected empty groups.
			params[4] =new SqlParameter(":fcompanyid",java.sql.Types.BIGINT,companyId);
			params[5] =new SqlParameter(":fstateAmount",java.sql.Types.DECIMAL,stateAmount);
			params[6] =new SqlParameter(":fjournalAmount",java.sql.Types.DECIMAL,journalAmount);
			params[7] =new SqlParameter(":fstateDirection",java.sql.Types.VARCHAR,stateDirection);
			params[8] =new SqlParameter(":fjournalDirection",java.sql.Types.VARCHAR,journalDirection);
			params[9] =new SqlParameter(":fcheckdate",java.sql.Types.DATE,checkDate);
			paramsList.add(params);
			
	}
	
	
}
